// Stands in for Play services' immutable list, its builder and state checks.
package com.google.android.gms.internal.common

class zzah<out E> internal constructor(items: List<E>) : List<E> by items {
    fun zzh(): List<E> = this

    companion object {
        @JvmField
        val zzd = zzah<Nothing>(emptyList())

        @JvmStatic
        fun <E> zzk(item: E): zzah<E> = zzah(listOf(item))

        @JvmStatic
        fun zzj(): zzah<Nothing> = zzd
    }
}

class zzad {
    private val items = ArrayList<Any?>()

    fun zzb(item: Any?) = apply { items.add(item) }

    fun zzd() = zzah(items.toList())
}

object zzr {
    @JvmStatic
    fun zza(state: Boolean) = check(state)
}
