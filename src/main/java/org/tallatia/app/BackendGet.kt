/*
 * Blocking GET of a small JSON document from the app's backend (share settings, release record):
 * no redirects, a 2xx status or an exception, the body read with readBoundedText.
 */
package org.tallatia.app

import java.net.HttpURLConnection
import java.net.URL

internal fun backendGet(path: String): String {
    val connection = URL("${BuildConfig.API_BASE_URL}$path").openConnection() as HttpURLConnection
    try {
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        check(connection.responseCode in 200..299) { "Service unavailable (${connection.responseCode})" }
        return connection.inputStream.bufferedReader().use { it.readBoundedText() }
    } finally {
        connection.disconnect()
    }
}
