/*
 * Checks AppLinks.parse on JSON share settings: the share text it builds and the inputs it must
 * throw on. Each case copies the valid base, applies one change (null removes the key) and parses,
 * so a refusal comes from that change alone.
 */
package org.tallatia.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The share settings' checks (AppLinks.parse) and the share text. */
@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    private val base = JSONObject()
        .put("website_url", "https://app.example/").put("download_url", "https://app.example/get").put("share_message", " Watch with me ")
        .apply { listOf("website", "sharing", "whatsapp", "telegram", "facebook", "copy", "native").forEach { put("${it}_enabled", true) } }

    /**
     * Going through the string form copies base, so changes never reach the shared object.
     */
    private fun parse(vararg change: Pair<String, Any?>) =
        AppLinks.parse(JSONObject(base.toString()).apply { change.forEach { (key, value) -> if (value == null) remove(key) else put(key, value) } }.toString())

    @Test
    fun appLinksParseChecks() {
        // The message is trimmed and joined to download_url by a blank line. An all-blank message
        // leaves only the URL.
        assertEquals("Watch with me\n\nhttps://app.example/get", parse().shareText)
        assertEquals("https://app.example/get", parse("share_message" to "   ").shareText)
        // 1000 'é' are 2000 UTF-8 bytes, exactly the limit, and kept whole; the limit counts
        // bytes, not characters.
        assertEquals(1000, parse("share_message" to "é".repeat(1000)).message.length)
        val refused = listOf(
            "website_url" to "http://app.example/",
            "download_url" to "https://user@app.example/get",
            "download_url" to "https:///get",
            "download_url" to "https://app.example/a b",
            "download_url" to "https://app.example/" + "a".repeat(2030),
            // 1001 two-byte characters: 2002 bytes, over the 2000-byte limit.
            "share_message" to "é".repeat(1001),
            "telegram_enabled" to null,
            "copy_enabled" to "maybe",
        )
        // The change is the failure message, naming a case that parsed without throwing.
        refused.forEach { change -> assertThrows(change.toString(), Exception::class.java) { parse(change) } }
    }
}
