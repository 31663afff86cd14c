/*
 * Checks embedded-player headers as one group. Each value must be non-blank printable ASCII, and
 * only a Referer from the approved set or a User-Agent of at most 1024 characters passes. If any
 * single header fails, requestHeaders returns no Referer and userAgent returns null.
 */
package org.tallatia.app

/** Request-header policy for embedded playback. */
internal object EmbedHeaderPolicy {
    /** @return whether every supplied header is safe and credential-free. */
    fun valid(headers: Map<String, String>): Boolean = headers.all { (key, value) ->
        value.isNotBlank() && value.all { it.code in 32..126 } &&
            when (key) {
                "Referer" -> value in approvedReferers
                "User-Agent" -> value.length <= 1024
                else -> false
            }
    }

    /** @return the only header forwarded to a playback media request. */
    fun requestHeaders(headers: Map<String, String>): MutableMap<String, String> = if (valid(headers)) {
        // Only the Referer is forwarded here. The User-Agent is read separately through userAgent.
        headers.filterKeys { it == "Referer" }.toMutableMap()
    } else {
        // A new empty mutable map is returned, so callers can add entries to it.
        mutableMapOf()
    }

    /** @return the approved player identity used for remote stream requests. */
    fun userAgent(headers: Map<String, String>): String? = headers.takeIf(::valid)?.get("User-Agent")

    /** @return a user-facing message that distinguishes WAF blocking from source errors. */
    fun httpError(status: Int): String = if (status == 403) {
        "Access blocked (HTTP 403). Check player server / WAF settings."
    } else {
        "Embedded player unavailable (HTTP $status)"
    }

    /**
     * Matching is exact, including the scheme and the trailing slash.
     */
    private val approvedReferers = setOf(
        "https://streamsite.example/",
        "https://mirrorsite.example/",
        "https://sportsfeed.example/",
        "https://app.portal.example/",
    )
}
