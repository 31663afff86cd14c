/*
 * Stand-in for Firebase Auth (not served), with only the members the app calls: it exchanges a
 * Google ID token from the sign-in stand-in for a Firebase user and issues that user's ID token,
 * which the backend stand-in verifies.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.tallatia.standin.GoogleSignInStandIn

abstract class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = object : AuthCredential(idToken) {}
}

class GetTokenResult internal constructor(val token: String?)

class FirebaseUser internal constructor(val email: String?, private val name: String) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(
        GetTokenResult(GoogleSignInStandIn.mint(GoogleSignInStandIn.FIREBASE_ISSUER, GoogleSignInStandIn.FIREBASE_AUDIENCE, email.orEmpty(), name))
    )
}

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    /** Accepts only a Google ID token signed by the sign-in stand-in and still valid. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val claims = GoogleSignInStandIn.verify(credential.idToken.orEmpty(), GoogleSignInStandIn.GOOGLE_ISSUER)
            ?: return Tasks.forException(IllegalStateException("Invalid Google credential"))
        return Tasks.forResult(AuthResult(FirebaseUser(claims.optString("email"), claims.optString("name"))))
    }

    fun signOut() {}

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
