/*
 * A latitude and longitude pair, both starting at 0.0, created through MessageBuilder and filled
 * by static setters that write its fields directly.
 */
package geo

import v5.MessageBuilder

class LatLngProto {
    @JvmField
    var latitude = 0.0

    @JvmField
    var longitude = 0.0

    companion object {
        @JvmStatic
        fun newBuilder() = MessageBuilder(LatLngProto())

        @JvmStatic
        fun setLatitude(message: LatLngProto, value: Double) {
            message.latitude = value
        }

        @JvmStatic
        fun setLongitude(message: LatLngProto, value: Double) {
            message.longitude = value
        }
    }
}
