/*
 * Supplies image decoding pieces: a request type passed along with the bytes, and a header
 * listener that sets the decoder's allocator once the header is read and before pixels are
 * decoded.
 */
package imaging

import android.graphics.ImageDecoder

// The decode request the engine passes along with the image bytes.
class DecodeRequest

// Decodes into a software bitmap, which can be read back on any thread.
class HeaderListener(@JvmField val owner: Any) : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(
        decoder: ImageDecoder,
        info: ImageDecoder.ImageInfo,
        source: ImageDecoder.Source
    ) {
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }
}
