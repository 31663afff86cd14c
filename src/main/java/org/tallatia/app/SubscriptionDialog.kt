/*
 * The account and subscription dialog. A guest sees the sign-in page (GuestIntro, then
 * GuestEmailSection or the registration code form) and its sub-pages (email code sign-in,
 * password reset, premium code claim, TV QR); a signed-in user sees the account page (membership,
 * SubscriptionDialogContent's actions, account deletion) and the pages its actions open: email
 * verification, Google link/unlink, payment, activation, TV link, devices and payment history.
 * The page is a plain string; every page shares the busy, message and job holders, and server
 * calls run through runSubscription. The dialog follows the session: a new token opens the
 * account page, a lost one (sign-out, revocation, deletion) the sign-in page.
 */
package org.tallatia.app

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The guest's pages; every other page needs a session. */
private val guestPages = setOf("login", "emailotp", "emailreset", "claim", "tvqr")

/** The page a guest lands on: the sign-in page. */
internal fun defaultSubscriptionDialogPage(): String = "login"

/**
 * Runs one server call at a time for the dialog: it does nothing while busy, clears the message,
 * and shows a failure's message when the block throws. busy and googleBusy are cleared when the
 * block ends, however it ends.
 */
internal fun runSubscription(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    googleBusy: MutableState<Boolean>,
    job: MutableState<Job?>,
    block: suspend () -> Unit,
) {
    // A second call while one is running is dropped, not queued: the busy flag is checked and set
    // here, before the coroutine starts, and only the finally block below clears it.
    if (busy.value) return
    busy.value = true
    message.value = ""
    // The launched job is kept in job so other code can reach the running call; finally sets it
    // back to null when the block ends.
    job.value = scope.launch {
        try {
            block()
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than shown, so a cancelled call ends with no
            // message, while finally still clears the flags.
            throw error
        } catch (error: Exception) {
            // A failure whose message is null falls back to a fixed line, so a failed call always
            // leaves some text for the user.
            message.value = error.message ?: "Request failed. Try again."
        } finally {
            busy.value = false
            // googleBusy is not set here but is cleared along with busy, so the Google chooser
            // label cannot outlive the call that started it.
            googleBusy.value = false
            job.value = null
        }
    }
}

/**
 * Resets the four holders that GuestEmailSection's error box reads, so no stale mark or message
 * stays when the guest switches between sign-in and registration or a new check begins.
 */
internal fun clearSubscriptionDialogAuthError(
    loginFailed: MutableState<Boolean>,
    emailInvalid: MutableState<Boolean>,
    passwordError: MutableState<String?>,
    message: MutableState<String>,
) {
    loginFailed.value = false
    emailInvalid.value = false
    passwordError.value = null
    message.value = ""
}

/**
 * Marks the email and the password (8 to 72 UTF-8 bytes) the way GuestEmailSection's error box
 * reads them; true when both are fine.
 */
internal fun subscriptionDialogValidateAuth(
    loginFailed: MutableState<Boolean>,
    emailInvalid: MutableState<Boolean>,
    passwordError: MutableState<String?>,
    message: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
): Boolean {
    // Clearing first removes the mark from a field fixed since the last attempt, and the text of a
    // previous server refusal too.
    clearSubscriptionDialogAuthError(loginFailed, emailInvalid, passwordError, message)
    emailInvalid.value = !emailInputValid(email.value)
    // The limit counts UTF-8 bytes, not characters. A seven-letter ASCII password gives 7 bytes
    // and is too short. Nineteen four-byte emoji give 76 bytes and are too long, although they are
    // only 19 symbols.
    val bytes = password.value.toByteArray().size
    passwordError.value = if (bytes < 8) "Password is too short!" else if (bytes > 72) "Password is too long!" else null
    // Both checks run before returning, so the email and the password can be marked in the same
    // attempt.
    return !emailInvalid.value && passwordError.value == null
}

/** Takes a login reply: its session and account open the account page; a refusal marks the fields and is shown. */
internal fun subscriptionDialogLogin(
    result: Result<JSONObject>,
    account: MutableState<JSONObject?>,
    client: SubscriptionClient,
    page: MutableState<String>,
    password: MutableState<String>,
    loginFailed: MutableState<Boolean>,
) {
    // A failed result marks the fields as refused and rethrows the same error for the caller's
    // error handling, such as runSubscription's catch, to show. Nothing below runs, so the token,
    // account and page stay as they were.
    val reply = result.getOrElse { error ->
        loginFailed.value = true
        throw error
    }
    // getString throws when the reply has no token, which stops here before the account or the
    // page change.
    client.saveToken(reply.getString("token"))
    account.value = reply.optJSONObject("account")
    // The password is cleared once the session is saved, while the email is kept.
    password.value = ""
    page.value = "account"
}

/** Reloads the account (the nested "account" object of the reply; null while signed out). */
internal suspend fun refresh(client: SubscriptionClient, account: MutableState<JSONObject?>) {
    // A null reply and a reply without an account object both leave account null.
    account.value = client.currentAccount()?.optJSONObject("account")
}

/** Notes where the account page was left (a row's tag and the scroll offset) so the way back returns there. */
internal fun rememberAccountOrigin(scroll: ScrollState, target: MutableState<String>, offset: MutableIntState, tag: String) {
    // SubscriptionDialog's page effect reads both values back. It scrolls to the offset and, on
    // TV, focuses the device or history row named by the target, then clears the target.
    target.value = tag
    offset.intValue = scroll.value
}

/** The paid period's end (expires_at, epoch seconds) as a date in the device's zone, "—" when there is none. */
internal fun JSONObject.expiryLabel(): String {
    // optLong gives 0 when expires_at is missing or not a number, so such accounts get the dash
    // just as a zero or negative value does.
    val seconds = optLong("expires_at")
    if (seconds <= 0) return "—"
    // Locale.US keeps the month abbreviation in English on every device. The zone is the device's
    // own, so an instant near midnight can show as different days in different zones.
    return DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US).format(Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()))
}

/**
 * Shows the account and sign-in dialog, holding every page's state in remembered holders that
 * reset only when the dialog leaves composition. The token effect moves between guest and account
 * pages and reloads the account, the page effect restores scroll and focus after a page change,
 * and back() walks the pages. tv chooses the wider TV layout, the D-pad fields and the focus
 * handling. forPlayback and onReady go to the account page's content. onDeleted goes to the delete
 * button. onDismiss closes the dialog.
 */
@Composable
internal fun SubscriptionDialog(
    client: SubscriptionClient,
    tv: Boolean,
    forPlayback: Boolean,
    onReady: () -> Unit,
    onDismiss: () -> Unit,
    onDeleted: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = MaterialTheme.colorScheme
    val screenHeight = LocalConfiguration.current.screenHeightDp
    // The compact layouts depend on the screen height in dp: a phone under 700 dp tall or a TV
    // under 600 dp tall. The height is read again at each recomposition.
    val compactMobileGuest = !tv && screenHeight < 700
    val compactTvGuest = tv && screenHeight < 600
    // signedIn is recomputed from the token at each recomposition, but it only sets the title and
    // the first page. The page itself is remembered, so later token changes move it through the
    // effect below.
    val signedIn = client.token.isNotBlank()
    val page = remember { mutableStateOf(if (signedIn) "account" else defaultSubscriptionDialogPage()) }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val googleBusy = remember { mutableStateOf(false) }
    val job = remember { mutableStateOf<Job?>(null) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    val loginFailed = remember { mutableStateOf(false) }
    val emailInvalid = remember { mutableStateOf(false) }
    val passwordError = remember { mutableStateOf<String?>(null) }
    val registering = remember { mutableStateOf(false) }
    val registrationChallenge = remember { mutableStateOf<JSONObject?>(null) }
    // The account starts from the client's cached snapshot, so the account page can draw before
    // the refresh returns. A snapshot without an account object gives null.
    val account = remember { mutableStateOf(client.accountSnapshot?.optJSONObject("account")) }
    // Every page reads and writes these shared holders, so a value typed on one page, such as the
    // email, password or activation code, is still there when another page opens.
    val purchaseKind = remember { mutableStateOf("renew") }
    val linkPassword = remember { mutableStateOf("") }
    val activationCode = remember { mutableStateOf("") }
    val pendingActivation = remember { mutableStateOf(false) }
    val tvCode = remember { mutableStateOf("") }
    val tvConfirmed = remember { mutableStateOf(false) }
    // rememberAccountOrigin fills these when a row on the account page opens another page. An
    // empty target means there is nothing to restore.
    val accountReturnTarget = remember { mutableStateOf("") }
    val accountReturnOffset = remember { mutableIntStateOf(0) }
    val cancelReason = remember { mutableStateOf("") }
    val cancelConfirm = remember { mutableStateOf(false) }
    val devices = remember { mutableStateOf<JSONObject?>(null) }
    val history = remember { mutableStateOf<JSONObject?>(null) }
    // guestReturn names the guest page last left; the page effect acts on it only for emailotp.
    val guestReturn = remember { mutableStateOf("") }
    val bodyScroll = rememberScrollState()
    val plansScroll = rememberScrollState()
    // authEntry is attached to the first field of the email code and claim pages. otpOrigin is
    // handed to GuestEmailSection, and deviceRow and historyRow to the account content.
    val authEntry = remember { FocusRequester() }
    val otpOrigin = remember { FocusRequester() }
    val deviceRow = remember { FocusRequester() }
    val historyRow = remember { FocusRequester() }
    val errorRequester = remember { BringIntoViewRequester() }
    val authShape = RoundedCornerShape(12.dp)
    // Google sign-in counts as available only when googleAvailability is exactly true, so a null
    // value hides it.
    val googleEnabled = client.googleAvailability == true

    // Keyed on the token, this effect runs on first composition and again whenever the token
    // changes value.
    LaunchedEffect(client.token) {
        if (client.token.isBlank()) {
            account.value = null
            // Only session pages are replaced. A guest already on a sub-page such as claim or tvqr
            // stays there when the token is cleared.
            if (page.value !in guestPages) page.value = defaultSubscriptionDialogPage()
            loadEmailAvailabilityIfNoToken(client)
            loadGoogleAvailabilityIfNoToken(client)
        } else {
            // Any guest page gives way to the account page once a token is present, so a finished
            // sign-in on any of them lands on the account.
            if (page.value in guestPages) page.value = "account"
            // runSubscription launches the refresh and returns at once, so loadActivationOptions
            // starts without waiting for it. If another call is busy at that moment, the refresh
            // is not started.
            runSubscription(scope, busy, message, googleBusy, job) { refreshAccount(client, account) }
            client.loadActivationOptions()
        }
    }
    // Coming back to the account page restores its scroll and, on TV, the row that was left;
    // coming back from the OTP page on TV focuses its button again.
    LaunchedEffect(page.value) {
        // Waiting one frame lets the new page compose and attach its focus requesters before
        // scrolling or focusing. requestFocus on a requester that is not attached throws, which
        // runCatching absorbs.
        withFrameNanos {}
        // Example: leaving the account page from the devices row at scroll 420 stores target
        // devices and offset 420. Coming back scrolls to 420, focuses deviceRow on TV and clears
        // the target, so the next visit does not jump again.
        if (page.value == "account" && accountReturnTarget.value.isNotBlank()) {
            bodyScroll.scrollTo(accountReturnOffset.intValue)
            // Any target other than devices restores focus to historyRow.
            if (tv) runCatching { (if (accountReturnTarget.value == "devices") deviceRow else historyRow).requestFocus() }
            accountReturnTarget.value = ""
        }
        if (page.value == defaultSubscriptionDialogPage() && tv && guestReturn.value == "emailotp") {
            runCatching { otpOrigin.requestFocus() }
            guestReturn.value = ""
        }
        // The focus request runs last, after any restore, on every page change.
        subscriptionDialogFocusRequest(tv, client, page, authEntry)
    }
    // Keyed on both page and message, so a new error text on the same page also reruns the body
    // scroll step.
    LaunchedEffect(page.value, message.value) { subscriptionDialogBodyScroll(bodyScroll, page, message) }

    // back() serves the Back button and the dialog's dismiss request, so both walk the pages the
    // same way.
    fun back() {
        message.value = ""
        // The order of branches matters: login is itself in guestPages, so without the first
        // branch, back from it would only reload the sign-in page instead of closing. Example:
        // claim goes to login and clears pendingActivation, payment goes to account, and account
        // closes the dialog.
        when (page.value) {
            "account", defaultSubscriptionDialogPage() -> onDismiss()
            in guestPages -> { page.value = defaultSubscriptionDialogPage(); pendingActivation.value = false }
            else -> page.value = "account"
        }
    }

    // Taps outside do not close the dialog. On TV the platform default width is turned off, so the
    // Surface can grow to 640 dp.
    Dialog(onDismissRequest = ::back, properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = !tv)) {
        Surface(
            modifier = Modifier.widthIn(max = if (tv) 640.dp else 480.dp).fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = colors.surface,
        ) {
            Column {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = ::back, modifier = Modifier.tvAccountFocus(tv, 50)) { BackButtonContent(compactMobileGuest, page)(this) }
                    // The title follows the token, not the page, so a guest on the claim or TV QR
                    // page still sees Sign in.
                    Text(
                        if (signedIn) "Account" else "Sign in",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    // The close icon calls onDismiss directly, skipping the page steps of back().
                    IconButton(onClick = onDismiss) { CloseIconContent(colors)() }
                }
                // The bar shows during every call made through runSubscription and whenever a form
                // sets busy through its onBusy callback.
                if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                Column(
                    Modifier.verticalScroll(bodyScroll).padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The sign-in page shows its message in GuestEmailSection's error box.
                    if (page.value != defaultSubscriptionDialogPage() && message.value.isNotBlank()) {
                        // On every other page the message sits at the top of the scrolling body,
                        // above that page's content.
                        Text(message.value, style = MaterialTheme.typography.bodyMedium, color = colors.primary)
                    }
                    when (page.value) {
                        "login" -> {
                            GuestIntro(
                                compactMobileGuest, PremiumGold, authShape, compactTvGuest, tv, googleEnabled, scope, context, client,
                                errorRequester, colors, busy, page, loginFailed, emailInvalid, passwordError, message, googleBusy,
                                password, account, job,
                            )(this)
                            // A pending registration challenge replaces the email section with the
                            // code form. onChangeEmail drops the challenge and brings the email
                            // section back with the typed email kept.
                            val challenge = registrationChallenge.value
                            if (challenge != null) {
                                // This form drives busy itself through onBusy rather than through
                                // runSubscription. On success it clears the challenge and the
                                // password before saving the token.
                                RegistrationCodeForm(
                                    client, email.value, challenge,
                                    onDone = { token -> registrationChallenge.value = null; password.value = ""; client.saveToken(token) },
                                    onChangeEmail = { registrationChallenge.value = null },
                                    onBusy = { busy.value = it },
                                )
                            } else {
                                GuestEmailSection(
                                    compactTvGuest, colors, compactMobileGuest, tv, registering.value, googleEnabled, errorRequester,
                                    authShape, client.emailAvailability, scope, client, otpOrigin, email, loginFailed, emailInvalid,
                                    passwordError, message, busy, password, showPassword, page, registrationChallenge, account,
                                    googleBusy, job, guestReturn,
                                )
                                // The toggle appears only when the email availability reply has
                                // registration_ready set to true; a null availability hides it.
                                // Switching modes clears the error marks, so a sign-in refusal
                                // does not carry over to registration.
                                if (client.emailAvailability?.optBoolean("registration_ready") == true) TextButton(
                                    onClick = {
                                        registering.value = !registering.value
                                        clearSubscriptionDialogAuthError(loginFailed, emailInvalid, passwordError, message)
                                    },
                                    enabled = !busy.value,
                                    modifier = Modifier.align(Alignment.CenterHorizontally).tvAccountFocus(tv, 50),
                                ) { Text(if (registering.value) "Have an account? Sign in" else "New here? Create an account") }
                            }
                            // pendingActivation is set on the way to claim, and back() clears it
                            // when the guest leaves a sub-page.
                            OutlinedButton(
                                onClick = { pendingActivation.value = true; page.value = "claim"; message.value = "" },
                                enabled = !busy.value,
                                modifier = Modifier.fillMaxWidth().tvAccountFocus(tv, 12),
                            ) { PremiumCodeButtonContent(colors) }
                            // The retry appears when either availability load failed, and it
                            // reloads both in turn, Google first.
                            if (client.googleAvailabilityFailed || client.emailAvailabilityFailed) TextButton(
                                onClick = { scope.launch { client.loadGoogleAvailability(true); client.loadEmailAvailability(true) } },
                                modifier = Modifier.fillMaxWidth().tvAccountFocus(tv, 12),
                            ) { with(RefreshSignInLabel) { invoke() } }
                            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth().tvAccountFocus(tv, 12)) { GuestButtonContent(colors) }
                        }
                        "emailotp", "emailreset" -> key(page.value) {
                            // key(page.value) gives the two modes separate form state, so moving
                            // between emailotp and emailreset starts a fresh form. A login reply's
                            // token is saved, and a finished reset returns to the sign-in page.
                            EmailCodeForm(
                                client, if (page.value == "emailotp") "login" else "reset", email.value, { email.value = it },
                                { reply -> if (page.value == "emailotp") client.saveToken(reply.getString("token")) else page.value = defaultSubscriptionDialogPage() },
                                { busy.value = it }, tv, Modifier.focusRequester(authEntry),
                            )
                        }
                        "claim" -> {
                            Text("Enter the activation code from your receipt to sign in with it.", style = MaterialTheme.typography.bodyMedium)
                            DialogField(email, "Registered email", tv, !busy.value, keyboardType = KeyboardType.Email, modifier = Modifier.focusRequester(authEntry))
                            // The filter trims, uppercases and caps the code at 31 characters.
                            // That is exactly the length of BTV plus four groups of a dash and six
                            // digits: 3 + 4 × 7 = 31.
                            DialogField(activationCode, "Activation code", tv, !busy.value) { it.trim().uppercase().take(31) }
                            DialogField(password, "Password", tv, !busy.value, secret = true)
                            // The code's form: "BTV" and four groups of six hex digits.
                            Button(
                                onClick = {
                                    runSubscription(scope, busy, message, googleBusy, job) {
                                        // The button runs this only when the email is valid, the
                                        // password has no length error and the code matches the
                                        // full pattern below.
                                        subscriptionDialogClaimActivation(client, email, activationCode, password, pendingActivation, page, account, message)
                                    }
                                },
                                enabled = !busy.value && emailInputValid(email.value) && passwordInputError(password.value) == null &&
                                    Regex("BTV(-[A-F0-9]{6}){4}").matches(activationCode.value),
                                modifier = Modifier.fillMaxWidth().tvAccountFocus(tv, 12),
                            ) { with(ActivateSignInLabel) { invoke() } }
                        }
                        "tvqr" -> TvQrLogin(client, { token -> client.completeTvLink(token) }, { page.value = defaultSubscriptionDialogPage() }, compactTvGuest)
                        "account" -> {
                            // MembershipSummary draws nothing until the account has loaded.
                            MembershipSummary(account.value)
                            SubscriptionDialogContent(
                                account.value, forPlayback, onReady, client.emailAvailability, tv, googleEnabled, scope, client,
                                deviceRow, bodyScroll, historyRow, message, busy, page, linkPassword, account, purchaseKind,
                                googleBusy, job, activationCode, tvCode, tvConfirmed, accountReturnTarget, accountReturnOffset,
                                cancelReason, cancelConfirm,
                            ).invoke()
                            // Deletion is offered only once an account object is present, and the
                            // button learns from it whether Google is linked.
                            account.value?.let { DeleteAccountButton(client, scope, it.optBoolean("google_linked"), busy, message, onDeleted) }
                        }
                        "emailverify" -> EmailCodeForm(
                            client, "verify", account.value?.optString("email").orEmpty(), {},
                            { reply ->
                                reply.optJSONObject("account")?.let { account.value = it }
                                // The account is replaced only when the reply carries one;
                                // otherwise the old one stays. The message then shows at the top
                                // of the account page, since only the sign-in page hides it there.
                                page.value = "account"
                                // optString's fallback gives Email verified. when the reply has no
                                // message.
                                message.value = reply.optString("message", "Email verified.")
                            },
                            { busy.value = it }, tv,
                        )
                        "googlelink", "googleunlink" -> {
                            // One page body serves both directions; the page name alone decides
                            // whether Google is linked or unlinked.
                            val linking = page.value == "googlelink"
                            Text(
                                if (linking) "Confirm your password, then choose the Google account with your BHOOM email."
                                else "Confirm your password to unlink Google sign-in.",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            DialogField(linkPassword, "Account password", tv, !busy.value, secret = true)
                            // Enabled once any password is typed. The label switches while
                            // googleBusy is set, and runSubscription clears googleBusy when the
                            // call ends.
                            Button(
                                onClick = {
                                    runSubscription(scope, busy, message, googleBusy, job) {
                                        if (linking) linkGoogle(context, account.value?.optString("email").orEmpty(), client, linkPassword, googleBusy, page, account, message)
                                        else unlinkGoogle(client, linkPassword, page, account, message)
                                    }
                                },
                                enabled = !busy.value && linkPassword.value.isNotEmpty(),
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(if (googleBusy.value) "Choosing Google account…" else if (linking) "Link Google Account" else "Unlink Google Account") }
                        }
                        "payment" -> ManualPremiumRequest(
                            client, scope, purchaseKind.value, compactMobileGuest, plansScroll, account, page, busy,
                            message, googleBusy, job,
                        )
                        "activation" -> {
                            // The activation options' message is shown only when it is non-blank.
                            client.activationOptions?.optString("message")?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                            DialogField(activationCode, "Activation code", tv, !busy.value)
                            // Unlike the claim page, this button checks only that the code is
                            // non-blank. This field has no filter, so it keeps the code exactly as
                            // typed.
                            Button(
                                onClick = { runSubscription(scope, busy, message, googleBusy, job) { redeemActivation(client, activationCode, page, account, message) } },
                                enabled = !busy.value && activationCode.value.isNotBlank(),
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("Redeem code") }
                        }
                        "tvlink" -> {
                            Text("On your TV choose \"Scan QR to login\", then enter the code it shows.", style = MaterialTheme.typography.bodyMedium)
                            // The field locks once the code is confirmed, so the code approved is
                            // the one named in the question below.
                            DialogField(tvCode, "TV code", tv, !busy.value && !tvConfirmed.value)
                            // The TV gets a session of this account, so it is confirmed first.
                            if (!tvConfirmed.value) Button(
                                onClick = { tvConfirmed.value = true },
                                enabled = tvCode.value.isNotBlank(),
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("Continue") } else {
                                Text("Sign in the TV showing ${tvCode.value}? It takes one of your devices.", style = MaterialTheme.typography.bodyMedium)
                                // Approval needs a second tap after Continue. approveTv receives
                                // tvConfirmed along with the code.
                                Button(
                                    onClick = { runSubscription(scope, busy, message, googleBusy, job) { approveTv(client, tvCode, tvConfirmed, page, message) } },
                                    enabled = !busy.value,
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text("Approve TV login") }
                            }
                        }
                        "devices" -> {
                            // LaunchedEffect(Unit) loads the list each time the devices page
                            // enters composition. If another call is busy then, runSubscription
                            // skips the load.
                            LaunchedEffect(Unit) { runSubscription(scope, busy, message, googleBusy, job) { loadDevices(client, devices) } }
                            DeviceList(devices.value, !busy.value) { id ->
                                runSubscription(scope, busy, message, googleBusy, job) {
                                    // The reply's message is shown either way. When the reply
                                    // marks the removed device as current, the token is cleared;
                                    // otherwise the list is loaded again to drop the removed row.
                                    val removed = client.removeDevice(id)
                                    message.value = removed.optString("message")
                                    // Removing this device ends the session here as well.
                                    if (removed.optBoolean("current")) client.saveToken("") else DevicesLoader(client, devices)()
                                }
                            }
                        }
                        "history" -> {
                            // History is fetched on each entry to the page in the same way. Until
                            // it arrives, history is null and nothing is listed.
                            LaunchedEffect(Unit) { runSubscription(scope, busy, message, googleBusy, job) { history.value = client.paymentHistory() } }
                            val payments = history.value?.optJSONArray("payments")
                            // Only a loaded, empty payments array gives the empty line; a missing
                            // array shows nothing.
                            if (payments != null && payments.length() == 0) Text("No payments yet.", style = MaterialTheme.typography.bodyMedium)
                            for (i in 0 until (payments?.length() ?: 0)) {
                                // Entries that are not objects are skipped.
                                val payment = payments?.optJSONObject(i) ?: continue
                                // Blank fields are left out of the line. Example: amount 4.99,
                                // currency EUR, status paid and no date give 4.99 · EUR · paid.
                                Text(
                                    listOf("date", "amount", "currency", "status").mapNotNull { payment.optString(it).takeIf(String::isNotBlank) }.joinToString(" · "),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The membership lines of the account page: email, premium status with its expiry, devices. */
@Composable
private fun MembershipSummary(account: JSONObject?) {
    if (account == null) return
    // hasActivePremium decides the colour and the first two cases. The expired case needs a
    // positive expires_at, so an account with no period reads No active premium membership.
    val premium = hasActivePremium(account)
    Text(account.optString("email"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    Text(
        when {
            // Lifetime is checked first, so a lifetime account is never shown with an end date.
            premium && account.optBoolean("lifetime") -> "Lifetime premium"
            premium -> "Premium active until ${account.expiryLabel()}"
            account.optLong("expires_at") > 0 -> "Premium expired on ${account.expiryLabel()}"
            else -> "No active premium membership"
        },
        color = if (premium) PremiumGold else MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
    )
    // Missing fields give 0 used and a limit of 1, so an account object without them reads
    // Devices: 0 of 1.
    Text("Devices: ${account.optInt("devices_used")} of ${account.optInt("device_limit", 1)}", style = MaterialTheme.typography.bodyMedium)
}

/** The account's signed-in devices, each with its sign-out / remove action. */
@Composable
private fun DeviceList(devices: JSONObject?, enabled: Boolean, onRemove: (String) -> Unit) {
    // A null reply, or one without a devices array, draws nothing.
    val list = devices?.optJSONArray("devices") ?: return
    for (i in 0 until list.length()) {
        val device = list.optJSONObject(i) ?: continue
        val current = device.optBoolean("current")
        Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(10.dp)) {
                // current marks the device this app runs on, and it also picks the action label
                // below.
                Text(device.optString("name") + if (current) " (this device)" else "", fontWeight = FontWeight.SemiBold)
                Text(device.optString("type"), style = MaterialTheme.typography.bodySmall)
                // A device without an id passes an empty string to onRemove.
                TextButton(onClick = { onRemove(device.optString("id")) }, enabled = enabled) {
                    with(SubscriptionDeviceAccessCardsLabel(current)) { invoke() }
                }
            }
        }
    }
}

/** A text field of the dialog: the D-pad entry on TV, an outlined field elsewhere; filter shapes the typed text. */
@Composable
private fun DialogField(
    value: MutableState<String>,
    label: String,
    tv: Boolean,
    enabled: Boolean,
    secret: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    modifier: Modifier = Modifier,
    filter: (String) -> String = { it },
) {
    // The filter runs on both paths, so a field shaped by it, such as the claim code, behaves the
    // same on TV and phone. On the phone path the caller's modifier comes first, then full width
    // and a 56 dp minimum height.
    if (tv) TvTextEntry(value.value, { value.value = filter(it) }, label, enabled, secret, keyboardType, modifier)
    else OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = filter(it) },
        modifier = modifier.fillMaxWidth().heightIn(min = 56.dp),
        enabled = enabled,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}
