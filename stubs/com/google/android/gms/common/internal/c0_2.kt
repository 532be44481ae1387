// Stands in for Play services' argument checks.
package com.google.android.gms.common.internal

object c0_2 {
    @JvmStatic
    fun <T> h(value: T?): T = value ?: throw NullPointerException("null reference")
}
