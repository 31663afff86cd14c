/*
 * Produces signed headers for the catalog request using an EC key pair kept in the Android key
 * store. headers() creates the key on first use and enrolls its public key with the token endpoint
 * to get a short-lived session. It caches that session and signs each request with the token, a
 * server-derived timestamp and a fresh nonce. invalidate() drops the cached session so the next
 * headers() call enrolls again, and both run under the object lock.
 */
package org.tallatia.app

import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.net.HttpURLConnection
import org.json.JSONObject

internal object CatalogSecurity {
    private const val endpoint = "${BuildConfig.CATALOG_BASE_URL}/api/catalog-token.php"
    private const val alias = "bhoom_catalog_installation_v1"
    private val random = SecureRandom()
    /**
     * The cached token session shared by headers() and invalidate(). It is read and written only
     * under the object lock.
     */
    private var session: Session? = null

    @Synchronized
    fun headers(): Map<String, String> {
        // Without a usable key store the request goes out without signed headers.
        val store = try { keyStore() } catch (_: Exception) { return emptyMap() }
        var current = session
        // Expires the session 20 s before its ttl: a ttl of 900 refreshes after 880 000 ms. A ttl
        // of 20 or less gives a zero threshold and reissues on every call.
        if (current != null && SystemClock.elapsedRealtime() - current.started >= (current.ttl - 20).coerceAtLeast(0) * 1000) {
            current = null
        }
        if (current == null) {
            // A null from issue (404 or 503) means no headers are sent. Any other failure in issue
            // throws out of this method.
            current = issue(store) ?: return emptyMap()
            session = current
        }
        // Advances the server time by monotonic elapsed seconds, so the device wall clock is never
        // used: a server_time of 1000 read 45 s ago gives 1045.
        val measuredServerTimestamp = current.serverTime + (SystemClock.elapsedRealtime() - current.started) / 1000L
        // Turns 16 random bytes into 32 lowercase hex characters.
        val nonce = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val method = "GET"
        val pathAndQuery = "/api/channels.php?catalog=4"
        // The signed text fixes the method and path, so these headers describe only this one
        // catalog request.
        val message = "BHOOM-CATALOG-V1\n$method\n$pathAndQuery\n${current.token}\n$measuredServerTimestamp\n$nonce"
        return mapOf(
            "X-Bhoom-Token" to current.token,
            "X-Bhoom-Time" to measuredServerTimestamp.toString(),
            "X-Bhoom-Nonce" to nonce,
            "X-Bhoom-Signature" to sign(store, message)
        )
    }

    @Synchronized
    fun invalidate() { session = null }

    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply {
        load(null)
        // The key pair is generated once under this alias and reused on later calls.
        if (!containsAlias(alias)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build())
                generateKeyPair()
            }
        }
    }

    // An absent or unavailable endpoint (404/503) is non-fatal and yields no session.
    private fun issue(store: KeyStore): Session? {
        val publicKey = Base64.encodeToString(store.getCertificate(alias).publicKey.encoded, Base64.NO_WRAP)
        val nonce = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        // Signing the public key together with a nonce shows the endpoint that the caller holds
        // the matching private key.
        val signature = sign(store, "BHOOM-ENROLL-V1\n$publicKey\n$nonce")
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            // With redirects off, any 3xx reply falls into the non-2xx branch below and throws.
            instanceFollowRedirects = false
            connectTimeout = 10_000
            readTimeout = 12_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        return try {
            val body = JSONObject()
                .put("public_key", publicKey)
                .put("nonce", nonce)
                .put("signature", signature)
            val bytes = body.toString().toByteArray()
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            when (connection.responseCode) {
                404, 503 -> return null
                403 -> throw IllegalStateException("This installation is blocked")
                429 -> throw IllegalStateException("Too many requests. Try again shortly.")
                !in 200..299 -> throw IllegalStateException("Catalog authorization unavailable (${connection.responseCode})")
            }
            val payload = connection.inputStream.bufferedReader().use { it.readBoundedText() }
            val json = JSONObject(payload)
            if (!json.optBoolean("success")) throw IllegalStateException("Catalog authorization failed")
            val token = json.getString("token")
            if (!token.matches(Regex("[a-f0-9]{64}"))) throw IllegalStateException("Invalid catalog token")
            // expires_in is clamped to 1..900 seconds, so 3600 becomes 900. started is taken when
            // the reply is parsed.
            Session(token, json.getLong("server_time"), SystemClock.elapsedRealtime(), json.getLong("expires_in").coerceIn(1, 900))
        } finally {
            // Runs on every exit, including the null return and thrown errors.
            connection.disconnect()
        }
    }

    private fun sign(store: KeyStore, message: String): String {
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(store.getKey(alias, null) as PrivateKey)
        signature.update(message.toByteArray())
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    private data class Session(val token: String, val serverTime: Long, val started: Long, val ttl: Long)
}
