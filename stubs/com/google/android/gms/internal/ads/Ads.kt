// Stands in for the ad SDK's internal callbacks and flags.
package com.google.android.gms.internal.ads

interface zzhcc<T> {
    fun zza(error: Throwable)

    fun zzb(result: T)
}

interface zzcmx {
    fun zza(flag: Boolean, code: Int, first: String?, second: String?)
}

class zzbio(@JvmField val defaultValue: Any)

object zzbix {
    // Retry webview set-up on failure, up to zzlq times.
    @JvmField
    val zzlp = zzbio(true)

    @JvmField
    val zzlq = zzbio(3)
}
