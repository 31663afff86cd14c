/*
 * Stand-in for Google sign-in (Play services' account chooser and Google's token service), which
 * cannot run here. The account comes from stubs/google-sign-in.properties (or -Dgoogle.account;
 * "none" means the user closes the chooser). Tokens are HS256-signed JWTs with the secret of that
 * file, so the backend stand-in can verify them.
 */
package org.tallatia.standin

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.io.File
import java.util.Base64
import java.util.Properties
import java.util.concurrent.Executor
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object GoogleSignInStandIn {
    const val GOOGLE_ISSUER = "https://accounts.google.example"
    const val FIREBASE_ISSUER = "https://securetoken.google.com/stand-in"
    const val FIREBASE_AUDIENCE = "stand-in"

    private val settings: Properties by lazy {
        Properties().apply {
            val file = File(System.getProperty("google.signin.settings") ?: "stubs/google-sign-in.properties")
            if (file.isFile) file.inputStream().use(::load)
        }
    }

    /** The account the chooser returns, or null when none is set up or "none" is chosen. */
    val account: String?
        get() = (System.getProperty("google.account") ?: settings.getProperty("account"))
            ?.trim()?.takeIf { it.isNotEmpty() && it != "none" }

    val displayName: String get() = settings.getProperty("name", "Google user")

    private fun secret(): ByteArray =
        (settings.getProperty("secret") ?: error("Google sign-in stand-in has no secret")).toByteArray()

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun hmac(data: String) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret(), "HmacSHA256"))
        doFinal(data.toByteArray())
    }

    fun mint(issuer: String, audience: String, email: String, name: String): String {
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject()
            .put("iss", issuer).put("aud", audience).put("sub", b64(hmac("sub:$email")).take(21))
            .put("email", email).put("email_verified", true).put("name", name)
            .put("iat", now).put("exp", now + 3600)
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
        return head + "." + b64(hmac(head))
    }

    /** The claims of an unexpired token signed with the shared secret by this issuer, else null. */
    fun verify(token: String, issuer: String): JSONObject? {
        val parts = token.split('.')
        if (parts.size != 3 || b64(hmac(parts[0] + "." + parts[1])) != parts[2]) return null
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))) }.getOrNull() ?: return null
        val fresh = claims.optLong("exp") > System.currentTimeMillis() / 1000
        return claims.takeIf { fresh && it.optString("iss") == issuer }
    }
}

/**
 * The credential provider that androidx.credentials finds through the manifest (the place Play
 * services' provider would take): it answers a Sign in with Google option with an ID token for the
 * stand-in account, issued to the option's server client id.
 */
class StandInGoogleCredentialProvider(@Suppress("unused") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        val email = GoogleSignInStandIn.account
        executor.execute {
            when {
                option == null -> callback.onError(NoCredentialException("No Google sign-in option in the request"))
                email == null -> callback.onError(GetCredentialCancellationException("No Google account chosen"))
                else -> {
                    val name = GoogleSignInStandIn.displayName
                    val token = GoogleSignInStandIn.mint(GoogleSignInStandIn.GOOGLE_ISSUER, option.serverClientId, email, name)
                    callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).setDisplayName(name).build()))
                }
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("Not supported")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }
}
