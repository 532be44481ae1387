/*
 * Holds the ScribeHost this channel answers through.
 */
package scribe

import embedding.ScribeHost

class ScribeChannel {
    // The host that answers the channel's calls; null until one is attached.
    @JvmField
    var host: ScribeHost? = null
}
