/*
 * Holds the channel list plus an optional premium count and home slides.
 */
package org.tallatia.app

internal data class CatalogPayload(
    val channels: List<Channel>,
    val premiumCount: Int?,
    val homeSlides: List<Channel>?,
)
