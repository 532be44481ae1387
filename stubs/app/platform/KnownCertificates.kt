// Stands in for Play services' store of Google's certificates. It holds no keys, so every
// package is answered "not Google-signed".
package app.platform

import com.google.android.gms.internal.common.zzah

object KnownCertificates {
    @JvmField
    val defaultDigests: zzah<ByteArray> = zzah.zzj()

    @JvmField
    val extendedDigests: zzah<ByteArray> = zzah.zzj()

    // No package's certificate is empty, so this matches none.
    @JvmField
    val certificates: Array<CertificateData> = arrayOf(RawCertificate(ByteArray(0)))
}
