/*
 * Plain value holder for a release's code, name, minimum, url, hash and notes.
 */
package org.tallatia.app

internal data class Release(
    val code: Long,
    val name: String,
    val minimum: Long,
    val url: String,
    val hash: String,
    val notes: String,
)

/** Blocking: the backend's record of the latest release, with the APK's published SHA-256. */
internal fun readRelease(): Release = org.json.JSONObject(backendGet("/api/release.php")).run {
    Release(getLong("code"), getString("name"), getLong("minimum"), getString("url"), getString("hash"), optString("notes"))
}
