/*
 * Loads the channel catalog for StartupCatalogWarmup and the app root: the signed GET of
 * /api/channels.php?catalog=4 (CatalogSecurity), read under the size cap into Channel rows with
 * duplicate ids filtered (uniqueCatalogRows), the premium count and the home slides. The owner is
 * the session token of a verified premium account, or "" for the free catalog.
 */
package org.tallatia.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadChannels(owner: String): CatalogPayload = withContext(Dispatchers.IO) {
    val connection = URL("${BuildConfig.CATALOG_BASE_URL}/api/channels.php?catalog=4").openConnection() as HttpURLConnection
    try {
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Accept", "application/json")
        CatalogSecurity.headers().forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (owner.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $owner")
        val code = connection.responseCode
        val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()?.use { it.readBoundedText() }.orEmpty()
        val json = runCatching { JSONObject(text) }.getOrNull()
        if (code !in 200..299 || json?.optBoolean("success") != true) {
            // A refused signature or token needs a fresh enrolment on the next load.
            if (code == 401 || code == 403) CatalogSecurity.invalidate()
            throw IllegalStateException(json?.optString("message")?.ifBlank { null } ?: "Unable to load channels ($code)")
        }
        val rows = json.getJSONArray("channels").objects().map(::catalogChannel)
        val channels = uniqueCatalogRows(rows, { it.id }, { it.premium })
        val byId = channels.associateBy { it.id }
        val slides = json.optJSONArray("homeSlides")?.let { ids -> (0 until ids.length()).mapNotNull { byId[ids.optInt(it)] } }
        CatalogPayload(channels, parsePremiumCount(json.opt("premiumCount")), slides)
    } finally {
        connection.disconnect()
    }
}

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

private fun JSONObject.stringMap(key: String): Map<String, String> =
    optJSONObject(key)?.let { map -> map.keys().asSequence().associateWith { map.optString(it) } } ?: emptyMap()

private fun catalogChannel(row: JSONObject) = Channel(
    id = row.getInt("id"),
    name = row.getString("name"),
    logo = row.getString("logo"),
    url = row.getString("url"),
    type = row.getString("type"),
    category = row.getString("category"),
    language = row.getString("language"),
    featured = row.getBoolean("featured"),
    drmLicense = row.getString("drmLicense"),
    banner = row.optString("banner"),
    description = row.optString("description"),
    homeSlider = row.optBoolean("homeSlider"),
    sliderOrder = row.optInt("sliderOrder"),
    sources = row.optJSONArray("sources")?.objects().orEmpty().map { source ->
        StreamSource(
            name = source.optString("name"),
            url = source.optString("url"),
            type = source.optString("type"),
            drmLicense = source.optString("drmLicense"),
            headers = source.stringMap("headers"),
            drmScheme = source.optString("drmScheme", "clearkey"),
            clearKeyPair = source.optString("clearKeyPair"),
            licenseHeaders = source.stringMap("licenseHeaders"),
        )
    },
    autoFailover = row.optBoolean("autoFailover", true),
    categoryLogo = row.optString("categoryLogo"),
    languageLogo = row.optString("languageLogo"),
    premium = row.optBoolean("premium"),
)

/** True when the device has no network with internet access. */
internal fun networkUnavailable(context: Context): Boolean {
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
    val network = manager.activeNetwork ?: return true
    return manager.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == false
}

/**
 * An account (the `account` reply or its nested "account" object) has premium while the server
 * marks it active and it is lifetime or its expiry (epoch seconds) is still ahead.
 */
internal fun hasActivePremium(account: JSONObject?): Boolean =
    account != null && account.optBoolean("active") &&
        (account.optBoolean("lifetime") || account.optLong("expires_at") * 1000 > System.currentTimeMillis())
