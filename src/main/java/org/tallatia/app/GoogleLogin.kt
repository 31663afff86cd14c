/*
 * Turns an interactive Google account pick into a Firebase ID token without leaving a Firebase
 * session behind. It finds the hosting Activity, checks Play services, gets a Google ID token from
 * Credential Manager, exchanges it for a Firebase user, optionally checks the email, then fetches
 * a fresh Firebase token.
 */
package org.tallatia.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout

/** Signs in with Google through Credential Manager and returns a fresh Firebase ID token; the Firebase session is always signed out afterwards. */
suspend fun googleFirebaseToken(context: Context, expectedEmail: String? = null): String {
    var current: Context? = context
    // Unwraps context wrappers until an Activity is reached, because Credential Manager shows its
    // UI on an Activity; an application context yields no Activity and fails on the next line.
    while (current is ContextWrapper && current !is Activity) current = current.baseContext
    val activity = current as? Activity ?: throw IllegalStateException("Google sign-in requires an active screen.")
    val availability = GoogleApiAvailability.getInstance()
    val status = availability.isGooglePlayServicesAvailable(activity)
    if (status != ConnectionResult.SUCCESS) throw IllegalStateException("Google Play services unavailable or outdated. Update it or use email sign-in.")
    val credentialManager = CredentialManager.create(activity)
    val auth = FirebaseAuth.getInstance()
    // Clears any earlier Firebase user so the sign-in below starts from none.
    auth.signOut()
    try {
        val option = GetSignInWithGoogleOption.Builder(activity.getString(R.string.default_web_client_id)).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        // The 60-second limit covers the user picking an account; the Firebase steps get shorter
        // limits, and any of them maps to the timeout message below.
        val response = withTimeout(60_000) { credentialManager.getCredential(activity, request).credential }
        if (response !is CustomCredential || response.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            throw IllegalStateException("Unsupported Google credential")
        }
        val googleToken = GoogleIdTokenCredential.createFrom(response.data).idToken
        val firebaseResult = withTimeout(25_000) { auth.signInWithCredential(GoogleAuthProvider.getCredential(googleToken, null)).await() }
        val user = firebaseResult.user ?: throw IllegalStateException("Google authentication failed")
        // Only the expected email is trimmed and case is ignored; a user with no email never
        // matches.
        if (expectedEmail != null && !user.email.equals(expectedEmail.trim(), ignoreCase = true)) {
            throw IllegalStateException("Choose the Google account matching your BHOOM email.")
        }
        // Passing true forces a new token instead of a cached one.
        val result = withTimeout(20_000) { user.getIdToken(true).await() }
        return result.token ?: throw IllegalStateException("Firebase token unavailable")
    } catch (_: TimeoutCancellationException) {
        throw IllegalStateException("Google sign-in timed out. Try again or use email sign-in.")
    } catch (_: GetCredentialCancellationException) {
        throw IllegalStateException("Google sign-in cancelled. Try again when ready.")
    } finally {
        auth.signOut()
    }
}
