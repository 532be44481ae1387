// Stands in for the Google Mobile Ads SDK's paid-event and response types.
package com.google.android.gms.ads

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

// What an impression earned, in micros of the currency.
class AdValue(val valueMicros: Long, val precision: Int, val currencyCode: String)

/**
 * Empty, unlike the SDK's, which reports the response id.
 */
class ResponseInfo
