/*
 * Compares signing certificates by the content of their bytes, and keeps an application context in
 * a global field that stays null until something sets it.
 */
package app.platform

import android.content.Context

// A signing certificate; two are equal when their bytes are.
abstract class CertificateData(@JvmField val bytes: ByteArray) {
    override fun equals(other: Any?) = other is CertificateData && bytes.contentEquals(other.bytes)

    override fun hashCode() = bytes.contentHashCode()
}

class RawCertificate(bytes: ByteArray) : CertificateData(bytes)

// Its class is the lock getInstance takes.
object CertificateRegistry {
    @JvmField
    var appContext: Context? = null
}
