/*
 * Tests PlatformHandler's singleton and signature checks under Robolectric; reset clears both
 * static fields before each test so no instance or context carries over from one test to the next.
 */
package app.platform

import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.content.pm.Signature
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SignatureTest {
    private val s = byteArrayOf(1, 2, 3)
    private val other = byteArrayOf(4, 5)

    // signingInfo stays null, so isGoogleSigned takes the findCertificate fallback.
    private fun info(vararg certs: ByteArray) = PackageInfo().apply {
        signatures = certs.map { Signature(it) }.toTypedArray()
    }

    @Before
    fun reset() {
        PlatformHandler.instance = null
        CertificateRegistry.appContext = null
    }

    @Test
    fun getInstanceKeepsOneInstanceAndRecordsContextOnce() {
        val app = RuntimeEnvironment.getApplication()
        val first = PlatformHandler.getInstance(ContextWrapper(app))
        assertSame(first, PlatformHandler.getInstance(app))
        // The handler keeps the application context behind the wrapper it was given, not the
        // wrapper itself.
        assertSame(app, first!!.target)
        assertSame(app, CertificateRegistry.appContext)
        // After clearing the instance, a context whose application context is itself still leaves
        // appContext at app, so the registry keeps the first context it got.
        PlatformHandler.instance = null
        PlatformHandler.getInstance(object : ContextWrapper(app) {
            override fun getApplicationContext() = this
        })
        assertSame(app, CertificateRegistry.appContext)
    }

    @Test
    fun isGoogleSignedAnswersNoForEveryPackage() {
        assertFalse(PlatformHandler.isGoogleSigned(null, false))
        // Every answer is false: one signature, either flag value, and two signatures, where the
        // check also logs the message asserted below.
        assertFalse(PlatformHandler.isGoogleSigned(info(s), false))
        assertFalse(PlatformHandler.isGoogleSigned(info(s), true))
        assertFalse(PlatformHandler.isGoogleSigned(info(s, other), true))
        assertTrue(ShadowLog.getLogs().any { it.msg == "Package has more than one signature." })
    }

    @Test
    fun findCertificateReturnsTheCallersMatchingEntry() {
        // This is a copy of s, so the lookup has to compare bytes; assertSame then shows that the
        // caller's own entry comes back.
        val match = RawCertificate(s.copyOf())
        assertSame(match, PlatformHandler.findCertificate(info(s), RawCertificate(other), match))
        assertNull(PlatformHandler.findCertificate(info(s), RawCertificate(other)))
        // Two package signatures give null even though one of them matches.
        assertNull(PlatformHandler.findCertificate(info(s, other), match))
    }
}
