/*
 * Holds one playable stream's address, type, request headers and optional DRM settings (scheme,
 * license, clear key pair, license headers).
 */
package org.tallatia.app

internal data class StreamSource(
    val name: String,
    val url: String,
    val type: String,
    val drmLicense: String,
    val headers: Map<String, String> = emptyMap(),
    val drmScheme: String = "clearkey",
    val clearKeyPair: String = "",
    val licenseHeaders: Map<String, String> = emptyMap(),
) {
    /**
     * DRM counts as present when either a license or a clear key pair is non-blank.
     */
    val hasDrm: Boolean get() = drmLicense.isNotBlank() || clearKeyPair.isNotBlank()

    /**
     * The text never includes the URL, headers or key material.
     */
    override fun toString(): String = "StreamSource(redacted)"
}
