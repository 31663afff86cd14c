/*
 * Drives an email sign-in and registration screen whose state lives in Compose state holders.
 * navigate resets the per-page inputs before switching page, and back chooses where that switch
 * goes. submit checks the inputs locally, then passes the network call to runRequest, which
 * launches it on the given scope, guards it with one busy flag and turns failures into error text.
 * Registration either stores a returned challenge and moves on to verification, or, like login,
 * ends in finish, which saves the session token.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun currentPage(state: MutableState<String>): String = state.value

private fun textValue15(state: MutableState<String>): String = state.value

private fun emailValue(state: MutableState<String>): String = state.value

private fun passwordValue(state: MutableState<String>): String = state.value

private fun confirmPasswordValue(state: MutableState<String>): String = state.value

private fun flagValue28(state: MutableState<Boolean>): Boolean = state.value

private fun setTermsAccepted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flagValue31(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag32(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isTermsAccepted(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag35(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errorValue(state: MutableState<String>): String = state.value

private fun textValue43(state: MutableState<String>): String = state.value

private fun intValue46(state: MutableIntState): Int = state.intValue

private fun textValue50(state: MutableState<String>): String = state.value

private fun registrationChallenge(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun textValue61(state: MutableState<String>): String = state.value

private fun navigate(
    authenticated: Boolean,
    page: MutableState<String>,
    nextPage: MutableState<String>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    termsAccepted: MutableState<Boolean>,
    showPassword: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    showConfirmPassword: MutableState<Boolean>,
    registrationChallenge: MutableState<JSONObject?>,
    next: String,
) {
    // Remember the requested page when one of these flows is opened from the login page.
    if (authenticated && currentPage(page) == "login" && next in setOf("tvqr", "otp", "claim")) {
        setNextPage(nextPage, next)
    }
    // Passwords, flags, messages and any stored challenge are cleared on every page change, so
    // nothing from one flow carries into the next.
    setPassword(password, "")
    setConfirmPassword(confirmPassword, "")
    setTermsAccepted(termsAccepted, false)
    setFlag32(showPassword, false)
    setError(error, "")
    setNotice(notice, "")
    setFlag35(showConfirmPassword, false)
    setRegistrationChallenge(registrationChallenge, null)
    setPage(page, next)
}

private fun back(
    busy: MutableState<Boolean>,
    page: MutableState<String>,
    authenticated: Boolean,
    nextPage: MutableState<String>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    termsAccepted: MutableState<Boolean>,
    showPassword: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    showConfirmPassword: MutableState<Boolean>,
    registrationChallenge: MutableState<JSONObject?>,
) {
    // Nothing happens while a request is in flight, so the page cannot change under a pending
    // response. Nothing happens on login either, since back never goes further.
    if (isBusy(busy) || currentPage(page) == "login") return
    // From registration_verify, back goes to register, and navigate drops the stored challenge.
    // From any other page it goes to login.
    navigate(
        authenticated,
        page,
        nextPage,
        password,
        confirmPassword,
        termsAccepted,
        showPassword,
        error,
        notice,
        showConfirmPassword,
        registrationChallenge,
        if (currentPage(page) == "registration_verify") "register" else "login",
    )
}

private fun runRequest(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    block: suspend () -> Unit,
) {
    // The early return stops a second tap from starting a parallel request. The flag is released
    // only in the finally block.
    if (isBusy(busy)) return
    setBusy(busy, true)
    setError(error, "")
    setNotice(notice, "")
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of showing it as
            // a sign-in error.
            throw e
        } catch (e: Exception) {
            // Any other exception's message becomes the error. A null message falls back to the
            // generic text.
            setError(error, e.message ?: "Unable to sign in. Please try again.")
        } finally {
            // This runs on success, failure and cancellation alike, so busy is never left set.
            setBusy(busy, false)
        }
    }
}

private fun finish(client: SubscriptionClient, password: MutableState<String>, confirmPassword: MutableState<String>, token: String) {
    // A blank token throws IllegalStateException before anything is cleared or saved. runRequest
    // then shows this message as the error.
    check(token.isNotBlank()) { "Sign-in returned an empty session. Please try again." }
    setPassword(password, "")
    setConfirmPassword(confirmPassword, "")
    client.saveToken(token)
}

private fun submit(
    busy: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    termsAccepted: MutableState<Boolean>,
    error: MutableState<String>,
    client: SubscriptionClient,
    registrationChallenge: MutableState<JSONObject?>,
    page: MutableState<String>,
    scope: CoroutineScope,
    notice: MutableState<String>,
    registration: Boolean,
) {
    if (isBusy(busy)) return
    // The checks run in order and the first one that fails supplies the message. For example, an
    // invalid email is reported even when the passwords also differ. Confirmation and terms apply
    // only when registering.
    val messageValue = when {
        !emailInputValid(emailValue(email)) -> "Enter a valid email address."
        passwordInputError(passwordValue(password)) != null -> passwordInputError(passwordValue(password)).orEmpty()
        registration && passwordValue(password) != confirmPasswordValue(confirmPassword) -> "Passwords do not match."
        registration && !isTermsAccepted(termsAccepted) -> "Please accept the Terms & Conditions and Privacy Policy."
        else -> ""
    }
    setError(error, messageValue)
    // A nonempty message ends the call without any request. An empty one lets runRequest proceed,
    // and it clears the error again anyway.
    if (errorValue(error).isNotBlank()) return
    runRequest(scope, busy, error, notice) {
        // The email is trimmed, but the password is sent exactly as typed.
        val response = client.request(
            if (registration) "registration_start" else "login",
            "email" to emailValue(email).trim(),
            "password" to passwordValue(password),
        )
        // A registration response with a challenge is stored whole, the passwords are wiped, and
        // the page moves to verification. Any other response must carry a token, because getString
        // throws without one and that surfaces as the error.
        if (registration && response.has("challenge")) {
            setRegistrationChallenge(registrationChallenge, response)
            setPassword(password, "")
            setConfirmPassword(confirmPassword, "")
            setPage(page, "registration_verify")
        } else {
            finish(client, password, confirmPassword, response.getString("token"))
        }
    }
}
