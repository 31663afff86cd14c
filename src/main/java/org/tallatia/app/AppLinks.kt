/*
 * Turns a JSON string into checked share settings: parse requires every key, passes both URLs
 * through url and caps the message, throwing on any missing key or failed check. shareText then
 * builds the text to share.
 */
package org.tallatia.app

import java.net.URI
import org.json.JSONObject

data class AppLinks(
    val website: String,
    val download: String,
    val message: String,
    val websiteEnabled: Boolean,
    val sharing: Boolean,
    val whatsapp: Boolean,
    val telegram: Boolean,
    val facebook: Boolean,
    val copy: Boolean,
    val native: Boolean,
) {
    /**
     * A blank message is dropped after trimming, e.g. " Hi " with download d gives Hi, a blank
     * line, then d, while an empty message leaves only d.
     */
    val shareText get() = listOf(message.trim(), download).filter(String::isNotEmpty).joinToString("\n\n")

    companion object {
        private fun url(raw: String): String {
            val uri = URI(raw)
            // Passes only https URLs of at most 2048 chars that have a host and no user info; a
            // null scheme fails the ignore-case compare.
            require(raw.length <= 2048 && uri.scheme.equals("https", true) && !uri.host.isNullOrBlank() && uri.rawUserInfo == null)
            require(raw.none { it.isWhitespace() || it.isISOControl() || it == '\\' })
            return raw
        }
        fun parse(raw: String) = JSONObject(raw).let {
            val website = url(it.getString("website_url"))
            val download = url(it.getString("download_url"))
            val message = it.getString("share_message")
            // The 2000 limit counts encoded bytes rather than characters.
            require(message.toByteArray().size <= 2000)
            AppLinks(
                website,
                download,
                message,
                it.getBoolean("website_enabled"),
                it.getBoolean("sharing_enabled"),
                it.getBoolean("whatsapp_enabled"),
                it.getBoolean("telegram_enabled"),
                it.getBoolean("facebook_enabled"),
                it.getBoolean("copy_enabled"),
                it.getBoolean("native_enabled"),
            )
        }
    }
}
