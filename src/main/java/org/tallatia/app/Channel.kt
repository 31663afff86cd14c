/*
 * Holds one channel's display and playback data. Only id through drmLicense are required; the
 * remaining fields default to empty, false, zero, an empty source list, or autoFailover on.
 */
package org.tallatia.app

internal data class Channel(
	val id: Int,
	val name: String,
	val logo: String,
	val url: String,
	val type: String,
	val category: String,
	val language: String,
	val featured: Boolean,
	val drmLicense: String,
	val banner: String = "",
	val description: String = "",
	val homeSlider: Boolean = false,
	val sliderOrder: Int = 0,
	val sources: List<StreamSource> = emptyList(),
	val autoFailover: Boolean = true,
	val categoryLogo: String = "",
	val languageLogo: String = "",
	val premium: Boolean = false
)
