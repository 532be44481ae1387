// Stands in for the ad SDK's client settings, which give flag values.
package adsclient

import com.google.android.gms.internal.ads.zzbio

class ClientSettings {
    @JvmField
    val flags = Flags()

    companion object {
        @JvmField
        val instance = ClientSettings()
    }
}

class Flags {
    @JvmField
    val overrides = mutableMapOf<zzbio, Any>()

    fun zzd(flag: zzbio) = overrides[flag] ?: flag.defaultValue
}
