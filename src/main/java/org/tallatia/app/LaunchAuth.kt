/*
 * Gates the app behind sign-in, showing the auth screen until the client holds a non-blank token
 * or the user picks guest mode, and overlays a TV link success dialog on signed-in sessions.
 */
package org.tallatia.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Shows the auth screen while no token is stored and the user has not chosen guest mode,
// the content otherwise, and the TV link success dialog.
@Composable
internal fun LaunchAuthGate(client: SubscriptionClient, tv: Boolean, content: @Composable () -> Unit) {
    // Saveable, so guest mode survives configuration changes.
    var guestMode by rememberSaveable { mutableStateOf(false) }
    // Clears guest mode once a token appears, so a later sign-out returns to the auth screen
    // instead of guest content.
    LaunchedEffect(client.token) {
        if (client.token.isNotBlank()) guestMode = false
    }
    if (client.token.isNotBlank() || guestMode) {
        content()
    } else {
        LaunchAuthScreen(
            client,
            tv,
            { guestMode = true },
        )
    }
    // Show a confirmation when the user just linked a TV from their phone,
    // and refresh the account once while it is shown.
    if (client.tvLinkSuccess && client.token.isNotBlank()) {
        // Keyed on Unit, the refresh runs once each time the dialog enters composition.
        LaunchedEffect(Unit) {
            try {
                client.refreshAccount()
            } catch (e: CancellationException) {
                // Rethrown so the coroutine stops when the dialog leaves composition.
                throw e
            } catch (e: Exception) {
                // A failed refresh is ignored; the dialog is still shown.
            }
        }
        TvLinkSuccessDialog(
            { client.dismissTvLinkSuccess() },
        )
    }
}

/*
 * Draws the launch sign-in screen and switches among a password login form, email-code sign-in,
 * password reset, registration verification, activation-code claim and a QR sign-in flow. All of
 * these live in one composable whose current page is a plain string held in state. Page changes go
 * through navigate and back, which are handed the individual state holders rather than their
 * values. Sign-in work is routed through run, submit and finish together with the
 * SubscriptionClient. Google and email availability is loaded from the client on entry and on
 * Retry, and it decides which buttons appear and whether they are enabled. The layout has three
 * branches: a wide TV login page showing only the QR flow, a centred card for TV QR, OTP and claim
 * pages, and a scrolling column for everything else.
 */

/**
 * Page key of the main sign-in form. Other pages are compared as literal strings throughout the
 * screen: "tvqr", "otp", "claim", "reset", "register" and "registration_verify".
 */
private const val AUTH_PAGE_LOGIN = "login"

/**
 * Renders whichever auth page is current. tv selects the D-pad-oriented layouts and controls, and
 * onGuest is invoked directly by the guest button without touching any local state. Every other
 * exit from the screen goes through finish with the client and a sign-in result.
 */
@Composable
private fun LaunchAuthScreen(client: SubscriptionClient, tv: Boolean, onGuest: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val shape = RoundedCornerShape(12.dp)
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.55f),
        unfocusedContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.38f),
        focusedBorderColor = MaterialTheme.colorScheme.primary,
        unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.55f)
    )
    val secondaryBorder = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.45f))
    val primaryFormButtonColors = ButtonDefaults.outlinedButtonColors(
        contentColor = MaterialTheme.colorScheme.onSurface
    )
    val formCardButtonColors = ButtonDefaults.outlinedButtonColors(
        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.30f),
        contentColor = MaterialTheme.colorScheme.onSurface
    )
    // Held with remember rather than rememberSaveable, so a configuration change returns the
    // screen to the login page. The email (saveable) survives that change, while the password and
    // confirm fields are reset.
    val pageState = remember { mutableStateOf(AUTH_PAGE_LOGIN) }
    var page by pageState
    // Activation code as entered on the claim pages, already normalised by its onValueChange.
    val activationCodeState = remember { mutableStateOf("") }
    var activationCode by activationCodeState
    val emailState = rememberSaveable { mutableStateOf("") }
    var email by emailState
    // Several of these are exposed both as a State object and as a delegated var. The State
    // objects are what back, navigate, run and submit receive, so those helpers can read and write
    // the same values the UI draws.
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val confirmState = remember { mutableStateOf("") }
    val showPasswordState = remember { mutableStateOf(false) }
    var showPassword by showPasswordState
    val showConfirmState = remember { mutableStateOf(false) }
    val acceptedState = remember { mutableStateOf(false) }
    // While true, nearly every input and button is disabled. It also enables the BackHandler, so
    // back presses during work reach back() instead of leaving the screen.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val noticeState = remember { mutableStateOf("") }
    var notice by noticeState
    // Read fresh on each recomposition. Null means email availability is not known yet. Otherwise
    // the keys "reset" and "otp" are read with optBoolean, which yields false for a missing key.
    val emailAuthState = client.emailAvailability
    // Counter whose change restarts both availability effects below. Zero on first entry and
    // incremented only by the Retry button.
    var googleAvailabilityAttempt by remember { mutableIntStateOf(0) }
    // Non-blank value names the policy dialog to show ("privacy" or "terms"). Saveable, so an open
    // dialog survives recreation. The holder goes to the TV card, whose policy buttons set it.
    val launchPolicyPageState = rememberSaveable { mutableStateOf("") }
    var launchPolicyPage by launchPolicyPageState
    // Set through submit, which receives this holder. The registration_verify page needs it
    // non-null to show its code form.
    val registrationOptionsState = remember { mutableStateOf<JSONObject?>(null) }
    val registrationOptions by registrationOptionsState

    // A retry forces a fresh availability check instead of the cached one.
    LaunchedEffect(googleAvailabilityAttempt) {
        client.loadGoogleAvailability(googleAvailabilityAttempt > 0)
    }
    // A second effect keyed on the same counter runs in its own coroutine, so the email
    // availability load does not wait for the Google one to finish.
    LaunchedEffect(googleAvailabilityAttempt) {
        client.loadEmailAvailability(googleAvailabilityAttempt > 0)
    }

    // Attached to the QR, OTP and claim buttons of the narrow login column when tv is true. The
    // effect below uses them to put focus back on the option the user returned from.
    val tvQrFocus = remember { FocusRequester() }
    val tvOtpFocus = remember { FocusRequester() }
    val tvClaimFocus = remember { FocusRequester() }
    // Holds "tvqr", "otp" or another page name until the focus effect consumes it. The holder is
    // passed to navigate and back, which may set it.
    val pendingTvFocusTargetState = remember { mutableStateOf("") }
    var pendingTvFocusTarget by pendingTvFocusTargetState

    // On TV, give focus back to the option the user returned from.
    LaunchedEffect(page, busy) {
        // Runs only on TV, on the login page, while not busy, and with a pending target. Because
        // it is keyed on page and busy, it re-runs both when the user lands back on login and when
        // a busy period ends.
        if (!tv || page != AUTH_PAGE_LOGIN || busy || pendingTvFocusTarget.isBlank()) return@LaunchedEffect
        // Waits one frame so the login controls are composed and their FocusRequesters attached
        // before focus is requested.
        withFrameNanos { }
        // Any target other than "tvqr" or "otp" falls back to the claim button. For example,
        // "claim" and "reset" both map to tvClaimFocus.
        val target = when (pendingTvFocusTarget) {
            "tvqr" -> tvQrFocus
            "otp" -> tvOtpFocus
            else -> tvClaimFocus
        }
        // requestFocus throws if the requester is not attached to a composed node. The wide TV
        // login layout attaches none of these, so a failure there is absorbed here.
        runCatching { target.requestFocus() }
        // Cleared after one attempt so focus is restored only once per return, not on every later
        // busy change.
        pendingTvFocusTarget = ""
    }

    // && binds tighter than ||, so this reads busy || (not on login && (not TV || page is not
    // tvqr)). Example: a TV on "tvqr" and not busy gives false, and the back press goes to the
    // enclosing handler. A phone on "reset" gives true, and so does any page while busy.
    BackHandler(enabled = busy || page != AUTH_PAGE_LOGIN && (!tv || page != "tvqr"), onBack = {
        back(
            busyState, pageState, tv, pendingTvFocusTargetState, passwordState, confirmState,
            showPasswordState, showConfirmState, errorState, noticeState, acceptedState, registrationOptionsState
        )
    })

    // Each page starts scrolled to the top.
    val scrollState = key(page) { rememberScrollState() }
    // Used by the D-pad key handler of the login column to move focus between fields and buttons.
    val focusManager = LocalFocusManager.current
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        MaterialTheme.colorScheme.background,
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.045f),
                        MaterialTheme.colorScheme.background
                    )
                )
            )
            .imePadding(),
        contentAlignment = Alignment.TopCenter
    ) {
        // Compact mode applies only to the login page. For example, a 640dp-tall window shrinks
        // the logo to 48dp, while at 720dp the login logo is 64dp. Non-login pages always use
        // 96dp.
        val isLogin = page == AUTH_PAGE_LOGIN
        val compact = isLogin && maxHeight < 680.dp
        // A TV login page at least 640dp wide shows only the QR flow inside a card, replacing the
        // email form entirely. Narrower TV login pages fall through to the generic column.
        if (tv && isLogin && maxWidth >= 640.dp) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .heightIn(min = maxHeight)
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Surface(
                    modifier = Modifier.widthIn(max = 980.dp).fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.40f))
                ) {
                    // The second lambda navigates to the login page, which is already the current
                    // page in this branch. TvQrLogin draws a list of rows, so a column holds them.
                    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        TvQrLogin(
                            client,
                            { client.completeTvLink(it) },
                            {
                                navigate(
                                    tv, pageState, pendingTvFocusTargetState, passwordState, confirmState,
                                    showPasswordState, showConfirmState, errorState, noticeState, acceptedState,
                                    registrationOptionsState, AUTH_PAGE_LOGIN
                                )
                            }
                        )
                    }
                }
            }
        } else if (tv && page in listOf("tvqr", "otp", "claim")) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .heightIn(min = maxHeight)
                    .padding(horizontal = 28.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Card width is capped at 900dp and fills narrower screens.
                Surface(
                    modifier = Modifier.widthIn(max = 900.dp).fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = secondaryBorder
                ) {
                    // The TV card of these pages (LaunchAuthContent.kt) gets the screen's own state
                    // holders, so its back, navigate and submit work on the same values.
                    LaunchAuthContent(
                        MaterialTheme.colorScheme, client, tv, emailState, scope, shape, pageState, busyState,
                        pendingTvFocusTargetState, passwordState, confirmState, showPasswordState, showConfirmState,
                        errorState, noticeState, acceptedState, registrationOptionsState, activationCodeState,
                        launchPolicyPageState, formCardButtonColors, secondaryBorder
                    )
                }
            }
        } else {
            // Generic column for phones and for TV pages not handled above. Its width is capped at
            // 680dp on TV and 460dp otherwise.
            Column(
                modifier = Modifier
                    .widthIn(max = if (tv) 680.dp else 460.dp)
                    .fillMaxWidth()
                    .then(
                        if (tv && isLogin) Modifier.onPreviewKeyEvent { event ->
                            // Move between the login controls with the D-pad.
                            when {
                                event.type != KeyEventType.KeyDown -> false
                                // moveFocus reports whether focus actually moved. At the first or
                                // last control it returns false, and the key event is left
                                // unconsumed.
                                event.key == Key.DirectionDown -> focusManager.moveFocus(FocusDirection.Down)
                                event.key == Key.DirectionUp -> focusManager.moveFocus(FocusDirection.Up)
                                else -> false
                            }
                        } else Modifier
                    )
                    .verticalScroll(scrollState)
                    .heightIn(min = maxHeight)
                    .padding(horizontal = if (isLogin) 22.dp else 24.dp, vertical = if (isLogin) 8.dp else 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(if (isLogin) 3.dp else 12.dp, Alignment.CenterVertically)
            ) {
                // Non-login pages get a top back arrow. "tvqr" is excluded because TvQrLogin
                // receives its own callback to return to login.
                if (!isLogin && page != "tvqr") {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        IconButton(
                            onClick = {
                                back(
                                    busyState, pageState, tv, pendingTvFocusTargetState, passwordState, confirmState,
                                    showPasswordState, showConfirmState, errorState, noticeState, acceptedState,
                                    registrationOptionsState
                                )
                            },
                            modifier = Modifier.tvAccountFocus(tv, 50),
                            enabled = !busy
                        ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                        Spacer(Modifier.weight(1f))
                    }
                }
                Image(
                    painter = painterResource(id = R.drawable.bhoom_brand_logo),
                    contentDescription = "BHOOM TV",
                    modifier = Modifier.size(if (compact) 48.dp else if (isLogin) 64.dp else 96.dp),
                    contentScale = ContentScale.Fit
                )
                // QR flow shown in the column layout. With tv true, "tvqr" is handled by the card
                // branch, so only non-TV screens reach this.
                if (page == "tvqr") {
                    TvQrLogin(
                        client,
                        { client.completeTvLink(it) },
                        {
                            navigate(
                                tv, pageState, pendingTvFocusTargetState, passwordState, confirmState,
                                showPasswordState, showConfirmState, errorState, noticeState, acceptedState,
                                registrationOptionsState, AUTH_PAGE_LOGIN
                            )
                        }
                    )
                } else if (page == "claim") {
                    Text("Activate Premium Code", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text("Use the email and code sent by BHOOM TV Support.")
                    OutlinedTextField(email, { email = it }, label = { Text("Email") }, modifier = Modifier.fillMaxWidth(), singleLine = true, enabled = !busy)
                    OutlinedTextField(
                        activationCode,
                        { activationCode = it.trim().uppercase(Locale.ROOT).take(31) },
                        label = { Text("Activation code") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        enabled = !busy
                    )
                    OutlinedTextField(password, { password = it }, label = { Text("Account password") }, modifier = Modifier.fillMaxWidth(), singleLine = true, visualTransformation = PasswordVisualTransformation(), enabled = !busy)
                    val passwordValid = passwordInputError(password) == null
                    val codeValid = Regex("BTV(-[A-F0-9]{6}){4}").matches(activationCode)
                    val activateEnabled = !busy && emailInputValid(email) && passwordValid && codeValid
                    Button(
                        onClick = {
                            runRequest(scope, busyState, errorState, noticeState) {
                                claimManualActivation(client, emailState, activationCodeState, passwordState, confirmState)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = activateEnabled
                    ) { Text("Activate") }
                    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                    if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                } else if (page == "registration_verify") {
                    // Copied into a local because a delegated property cannot be smart-cast. The
                    // null check then lets options be passed as non-null.
                    val options = registrationOptions
                    if (options != null) {
                        // Sent the trimmed email and the options stored by submit. Success goes
                        // straight to finish, and going back returns to the "register" page.
                        RegistrationCodeForm(
                            client,
                            email.trim(),
                            options,
                            { finish(client, passwordState, confirmState, it) },
                            {
                                navigate(
                                    tv, pageState, pendingTvFocusTargetState, passwordState, confirmState,
                                    showPasswordState, showConfirmState, errorState, noticeState, acceptedState,
                                    registrationOptionsState, "register"
                                )
                            },
                            { busy = it }
                        )
                    } else {
                        Text("Registration interrupted. Please start again.")
                        Button(onClick = {
                            navigate(
                                tv, pageState, pendingTvFocusTargetState, passwordState, confirmState,
                                showPasswordState, showConfirmState, errorState, noticeState, acceptedState,
                                registrationOptionsState, "register"
                            )
                        }) { Text("Start again") }
                    }
                } else if (page != "otp" && page != "reset") {
                    // The "register" page is this form too: it adds the confirmation and the
                    // terms, labels the button by the server's options and submits a registration.
                    val registering = page == "register"
                    Text(if (registering) "Create Account" else "Welcome Back", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Text("Sign in to access your premium account", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(5.dp))
                    // Typing in either field clears the current error, so a stale failure message
                    // disappears as soon as the user edits.
                    if (tv) TvTextEntry(email, { email = it; error = "" }, "Email address", !busy, keyboardType = KeyboardType.Email)
                    else OutlinedTextField(
                        email,
                        { email = it; error = "" },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("Email") },
                        leadingIcon = { Icon(Icons.Filled.Email, contentDescription = null) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                        shape = shape,
                        colors = fieldColors
                    )
                    if (tv) TvTextEntry(
                        password,
                        { password = it; error = "" },
                        "Password",
                        !busy,
                        true,
                        KeyboardType.Password
                    )
                    else OutlinedTextField(
                        password,
                        { password = it; error = "" },
                        label = { Text("Password") },
                        leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        enabled = !busy,
                        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        trailingIcon = {
                            IconButton(onClick = { showPassword = !showPassword }) {
                                Icon(if (showPassword) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, contentDescription = if (showPassword) "Hide password" else "Show password")
                            }
                        },
                        shape = shape,
                        colors = fieldColors
                    )
                    if (registering) {
                        if (tv) TvTextEntry(confirmState.value, { confirmState.value = it; error = "" }, "Confirm password", !busy, true, KeyboardType.Password)
                        else OutlinedTextField(
                            confirmState.value,
                            { confirmState.value = it; error = "" },
                            label = { Text("Confirm password") },
                            leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            enabled = !busy,
                            visualTransformation = if (showConfirmState.value) VisualTransformation.None else PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            trailingIcon = { PasswordVisibilityToggle(showConfirmState) },
                            shape = shape,
                            colors = fieldColors
                        )
                        // submit refuses a registration until this is ticked.
                        Row(
                            Modifier.fillMaxWidth()
                                .toggleable(acceptedState.value, enabled = !busy, role = Role.Checkbox) { setTermsAccepted(acceptedState, it) }
                                .tvAccountFocus(tv, 12),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(acceptedState.value, null, enabled = !busy)
                            Text("I accept the Terms & Conditions and Privacy Policy", style = MaterialTheme.typography.bodySmall)
                        }
                        Row(Modifier.fillMaxWidth()) {
                            TextButton({ launchPolicyPage = "terms" }, Modifier.weight(1f).tvAccountFocus(tv, 50), enabled = !busy) { with(TermsConditionsLabel) { invoke() } }
                            TextButton({ launchPolicyPage = "privacy" }, Modifier.weight(1f).tvAccountFocus(tv, 50), enabled = !busy) { with(PrivacyPolicyLabel) { invoke() } }
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The login page offers registration by the same rule as the reset link,
                        // on the server's "registration_ready" flag.
                        if (!registering && (emailAuthState == null || emailAuthState.optBoolean("registration_ready"))) {
                            val registerEnabled = !busy && emailAuthState != null && emailAuthState.optBoolean("registration_ready")
                            val toRegister = {
                                navigate(
                                    tv, pageState, pendingTvFocusTargetState, passwordState, confirmState,
                                    showPasswordState, showConfirmState, errorState, noticeState, acceptedState,
                                    registrationOptionsState, "register"
                                )
                            }
                            if (tv) TvPlainAuthLink("Create account", registerEnabled, Modifier.weight(1f), Alignment.CenterStart, toRegister)
                            else TextButton(toRegister, Modifier.weight(1f).heightIn(min = 48.dp), enabled = registerEnabled, contentPadding = PaddingValues(0.dp)) {
                                Text("Create account", fontWeight = FontWeight.SemiBold)
                            }
                        }
                        // Without availability data the link is shown but disabled.
                        if (emailAuthState == null || emailAuthState.optBoolean("reset")) {
                            // The link is hidden only when availability is known and "reset" is
                            // false. With null data it is shown but disabled. With {"reset": true}
                            // it is enabled unless busy.
                            val resetEnabled = !busy && emailAuthState != null && emailAuthState.optBoolean("reset")
                            if (tv) {
                                TvPlainAuthLink("Forgot password?", resetEnabled, Modifier.weight(1f), Alignment.CenterEnd) {
                                    navigate(
                                        tv, pageState, pendingTvFocusTargetState, passwordState, confirmState,
                                        showPasswordState, showConfirmState, errorState, noticeState, acceptedState,
                                        registrationOptionsState, "reset"
                                    )
                                }
                            } else {
                                TextButton(
                                    onClick = {
                                        navigate(
                                            tv, pageState, pendingTvFocusTargetState, passwordState, confirmState,
                                            showPasswordState, showConfirmState, errorState, noticeState, acceptedState,
                                            registrationOptionsState, "reset"
                                        )
                                    },
                                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                                    enabled = resetEnabled,
                                    contentPadding = PaddingValues(0.dp)
                                ) { Text("Forgot password?", fontWeight = FontWeight.SemiBold) }
                            }
                        }
                    }
                    // The unlinked-Google notice is kept out of this error line whenever the
                    // Google button is shown, that is, when availability is true or still null.
                    // There it appears as CompactGoogleLinkNotice under the button instead. When
                    // Google is known to be unavailable, the notice falls back to plain error text
                    // here.
                    if (error.isNotBlank() && (client.googleAvailability == false || !isUnlinkedGoogleNotice(error))) {
                        Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.fillMaxWidth())
                    }
                    // Notices, such as the message after a password reset, are drawn in the
                    // primary colour to set them apart from errors.
                    if (notice.isNotBlank()) {
                        Text(notice, color = MaterialTheme.colorScheme.primary, modifier = Modifier.fillMaxWidth())
                    }
                    Button(
                        onClick = {
                            submit(
                                busyState, emailState, passwordState, confirmState, acceptedState, errorState,
                                client, registrationOptionsState, pageState, scope, noticeState, registering
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = if (isLogin) 48.dp else 52.dp)
                            .tvAccountFocus(tv, 12),
                        enabled = !busy,
                        shape = shape
                    ) { if (registering) RegisterButtonLabel(true, emailAuthState) else Text("Sign in") }
                    if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    // The OR divider appears whenever at least one alternative may follow it.
                    // Examples are Google not known to be unavailable, email availability still
                    // loading or OTP allowed, or any TV, which always shows the QR button.
                    if (client.googleAvailability != false || emailAuthState == null || emailAuthState.optBoolean("otp") || tv) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            HorizontalDivider(Modifier.weight(1f))
                            Text("OR", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            HorizontalDivider(Modifier.weight(1f))
                        }
                    }
                    // googleAvailability is tri-state. Null shows the button but keeps it
                    // disabled, true enables it, and false hides it along with the link notice.
                    if (client.googleAvailability != false) {
                        OutlinedButton(
                            onClick = {
                                runRequest(scope, busyState, errorState, noticeState) {
                                    // submitGoogleLogin is given the composition's LocalContext.
                                    // Its result goes to finish inside runRequest, so busy and
                                    // error handling match the other sign-in paths.
                                    submitGoogleLogin(client, context, passwordState, confirmState)
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .tvAccountFocus(tv, 12),
                            enabled = !busy && client.googleAvailability == true,
                            shape = shape,
                            colors = primaryFormButtonColors,
                            border = secondaryBorder
                        ) { Text("Continue with Google") }
                        if (isUnlinkedGoogleNotice(error)) {
                            CompactGoogleLinkNotice()
                        }
                    }
                    // Same rule as the reset link. The button is visible while email availability
                    // is unknown or "otp" is true, and it is enabled only when "otp" is known to
                    // be true.
                    if (emailAuthState == null || emailAuthState.optBoolean("otp")) {
                        OutlinedButton(
                            onClick = {
                                navigate(
                                    tv, pageState, pendingTvFocusTargetState, passwordState, confirmState,
                                    showPasswordState, showConfirmState, errorState, noticeState, acceptedState,
                                    registrationOptionsState, "otp"
                                )
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(if (tv) Modifier.focusRequester(tvOtpFocus) else Modifier)
                                .heightIn(min = 48.dp)
                                .tvAccountFocus(tv, 12),
                            enabled = !busy && emailAuthState != null && emailAuthState.optBoolean("otp"),
                            shape = shape,
                            colors = primaryFormButtonColors,
                            border = secondaryBorder
                        ) { Text("Login with Email OTP", fontWeight = FontWeight.SemiBold) }
                    }
                    // Only TV gets a QR entry in this form. Its focus requester lets focus return
                    // here after backing out of the QR page.
                    if (tv) {
                        OutlinedButton(
                            onClick = {
                                navigate(
                                    tv, pageState, pendingTvFocusTargetState, passwordState, confirmState,
                                    showPasswordState, showConfirmState, errorState, noticeState, acceptedState,
                                    registrationOptionsState, "tvqr"
                                )
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(if (tv) Modifier.focusRequester(tvQrFocus) else Modifier)
                                .tvAccountFocus(tv, 50),
                            enabled = !busy
                        ) { Text("Sign in with QR code") }
                    }
                    // Offered when either availability load failed. Incrementing the counter from
                    // 0 to 1 restarts both effects with a forced refresh, since the counter is
                    // then greater than zero.
                    if (client.googleAvailabilityFailed || client.emailAvailabilityFailed) {
                        TextButton(
                            onClick = { googleAvailabilityAttempt++ },
                            modifier = Modifier.tvAccountFocus(tv, 50),
                            enabled = !busy
                        ) { Text("Retry") }
                    }
                    Spacer(Modifier.height(5.dp))
                    // The claim button carries tvClaimFocus, which is also the fallback focus
                    // target for any page other than "tvqr" and "otp".
                    OutlinedButton(
                        onClick = {
                            navigate(
                                tv, pageState, pendingTvFocusTargetState, passwordState, confirmState,
                                showPasswordState, showConfirmState, errorState, noticeState, acceptedState,
                                registrationOptionsState, "claim"
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(if (tv) Modifier.focusRequester(tvClaimFocus) else Modifier)
                            .heightIn(min = 48.dp)
                            .tvAccountFocus(tv, 12),
                        enabled = !busy,
                        shape = shape,
                        colors = primaryFormButtonColors,
                        border = secondaryBorder
                    ) { Text("Activate Premium Code", color = MaterialTheme.colorScheme.onSurface) }
                    // Guest access skips every auth call and is disabled only while a request is
                    // in flight.
                    OutlinedButton(
                        onClick = onGuest,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .tvAccountFocus(tv, 12),
                        enabled = !busy,
                        shape = shape,
                        colors = formCardButtonColors,
                        border = secondaryBorder
                    ) { Text("Continue as guest", color = MaterialTheme.colorScheme.onSurface) }
                } else {
                    // OTP sign-in and password reset share EmailCodeForm. The page decides the
                    // flow name and what happens on success.
                    val isReset = page == "reset"
                    Text(if (isReset) "Reset password" else "Email OTP sign-in", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    // Keying on page discards the form's remembered state when switching between
                    // "otp" and "reset", so one flow's entered code or step does not carry into
                    // the other.
                    key(page) {
                        EmailCodeForm(
                            client,
                            if (isReset) "reset" else AUTH_PAGE_LOGIN,
                            email,
                            { email = it },
                            { result ->
                                if (isReset) {
                                    navigate(
                                        tv, pageState, pendingTvFocusTargetState, passwordState, confirmState,
                                        showPasswordState, showConfirmState, errorState, noticeState, acceptedState,
                                        registrationOptionsState, AUTH_PAGE_LOGIN
                                    )
                                    // Assigned after navigate returns, so this is the last write
                                    // to noticeState whatever navigate does with it. The message
                                    // then shows on the login page.
                                    notice = "Password reset. Sign in with your new password."
                                } else {
                                    // An OTP sign-in success needs a "token" string in the result,
                                    // and getString throws if it is missing.
                                    finish(client, passwordState, confirmState, result.getString("token"))
                                }
                            },
                            { busy = it }
                        )
                    }
                }
                // The policy links sit at the bottom of every page drawn by the generic column,
                // including the code forms.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Center
                ) {
                    TextButton(
                        onClick = { launchPolicyPage = "privacy" },
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp).tvAccountFocus(tv, 50),
                        enabled = !busy,
                        contentPadding = PaddingValues(horizontal = 4.dp)
                    ) { Text("Privacy") }
                    TextButton(
                        onClick = { launchPolicyPage = "terms" },
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp).tvAccountFocus(tv, 50),
                        enabled = !busy,
                        contentPadding = PaddingValues(horizontal = 4.dp)
                    ) { Text("Terms") }
                }
            }
        }
    }

    // Drawn after BoxWithConstraints, so the dialog overlays whichever layout branch is active.
    // Its dismiss callback clears launchPolicyPage to close it.
    if (launchPolicyPage.isNotBlank()) {
        LaunchPolicyDialog(launchPolicyPage, tv) { launchPolicyPage = "" }
    }
}

/*
 * Drives an email sign-in and registration screen whose state lives in Compose state holders.
 * navigate resets the per-page inputs before switching page, and back chooses where that switch
 * goes. submit checks the inputs locally, then passes the network call to runRequest, which
 * launches it on the given scope, guards it with one busy flag and turns failures into error text.
 * Registration either stores a returned challenge and moves on to verification, or, like login,
 * ends in finish, which saves the session token.
 */

private fun currentPage(state: MutableState<String>): String = state.value

private fun textValue15(state: MutableState<String>): String = state.value

private fun emailValue(state: MutableState<String>): String = state.value

private fun passwordValue(state: MutableState<String>): String = state.value

private fun confirmPasswordValue(state: MutableState<String>): String = state.value

private fun flagValue28(state: MutableState<Boolean>): Boolean = state.value

private fun setTermsAccepted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setPendingTvFocusTarget(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setConfirmPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setNotice(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRegistrationChallenge(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun setPage(state: MutableState<String>, value: String) {
    state.value = value
}

/** An address with one "@", a non-empty name and a dotted domain, without spaces. */
internal fun emailInputValid(email: String): Boolean =
    Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email.trim())

/** The field error for a password, or null when it is 8 to 72 UTF-8 bytes long. */
internal fun passwordInputError(password: String): String? = when {
    password.isEmpty() -> "Enter your password."
    password.toByteArray().size < 8 -> "Password must be at least 8 characters."
    password.toByteArray().size > 72 -> "Password must be at most 72 bytes."
    else -> null
}

private fun flagValue31(state: MutableState<Boolean>): Boolean = state.value

private fun setShowPassword(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isTermsAccepted(state: MutableState<Boolean>): Boolean = state.value

private fun setShowConfirmPassword(state: MutableState<Boolean>, value: Boolean) {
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

internal fun navigate(
    tv: Boolean,
    page: MutableState<String>,
    pendingTvFocusTarget: MutableState<String>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    showPassword: MutableState<Boolean>,
    showConfirmPassword: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    termsAccepted: MutableState<Boolean>,
    registrationChallenge: MutableState<JSONObject?>,
    next: String,
) {
    // Remember the requested page when one of these flows is opened from the login page.
    if (tv && currentPage(page) == "login" && next in setOf("tvqr", "otp", "claim")) {
        setPendingTvFocusTarget(pendingTvFocusTarget, next)
    }
    // Passwords, flags, messages and any stored challenge are cleared on every page change, so
    // nothing from one flow carries into the next.
    setPassword(password, "")
    setConfirmPassword(confirmPassword, "")
    setTermsAccepted(termsAccepted, false)
    setShowPassword(showPassword, false)
    setError(error, "")
    setNotice(notice, "")
    setShowConfirmPassword(showConfirmPassword, false)
    setRegistrationChallenge(registrationChallenge, null)
    setPage(page, next)
}

internal fun back(
    busy: MutableState<Boolean>,
    page: MutableState<String>,
    tv: Boolean,
    pendingTvFocusTarget: MutableState<String>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    showPassword: MutableState<Boolean>,
    showConfirmPassword: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    termsAccepted: MutableState<Boolean>,
    registrationChallenge: MutableState<JSONObject?>,
) {
    // Nothing happens while a request is in flight, so the page cannot change under a pending
    // response. Nothing happens on login either, since back never goes further.
    if (isBusy(busy) || currentPage(page) == "login") return
    // From registration_verify, back goes to register, and navigate drops the stored challenge.
    // From any other page it goes to login.
    navigate(
        tv,
        page,
        pendingTvFocusTarget,
        password,
        confirmPassword,
        showPassword,
        showConfirmPassword,
        error,
        notice,
        termsAccepted,
        registrationChallenge,
        if (currentPage(page) == "registration_verify") "register" else "login",
    )
}

internal fun runRequest(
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

internal fun finish(client: SubscriptionClient, password: MutableState<String>, confirmPassword: MutableState<String>, token: String) {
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

/*
 * Draws two sign-in screen pieces in Compose: a focus-aware text link for TV remotes and a compact
 * notice for an account that has no link. The link keeps its own focus flag, set by the focus
 * modifier on its container, and restyles its text from that flag and the enabled flag. A plain
 * string check, isUnlinkedGoogleNotice, lets callers decide when to show the notice.
 */

// Text-only link; styling follows focus so it stays readable with a TV remote.
@Composable
private fun TvPlainAuthLink(
    text: String,
    enabled: Boolean,
    modifier: Modifier,
    horizontalAlignment: Alignment,
    onPress: () -> Unit,
) {
    // Starts false and survives recomposition; onFocusChanged below is its only writer, and it
    // drives color, weight and underline.
    var isFocused by remember { mutableStateOf(false) }
    val colorScheme = MaterialTheme.colorScheme
    // With indication set to null there is no ripple or highlight, so the text styling is the only
    // sign of focus.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .onFocusChanged { s -> isFocused = s.isFocused }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onPress,
            ),
        contentAlignment = horizontalAlignment,
    ) {
        // Disabled is checked first, so a focused but disabled link still dims to 38% alpha
        // instead of full onSurface.
        val textColor = when {
            !enabled -> colorScheme.onSurface.copy(alpha = 0.38f)
            isFocused -> colorScheme.onSurface
            else -> colorScheme.primary
        }
        // Underline needs both focus and enabled, so a disabled link is never underlined even
        // while focused.
        val textDecoration = if (isFocused && enabled) {
            TextDecoration.Underline
        } else {
            TextDecoration.None
        }

        Text(
            text = text,
            color = textColor,
            fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Medium,
            textDecoration = textDecoration,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Trims outer whitespace, then does a case-insensitive prefix match; for example "  no linked
 * account found. Retry" gives true, while an empty or blank message gives false.
 */
fun isUnlinkedGoogleNotice(message: String): Boolean =
    message.trim().startsWith("No linked account found.", ignoreCase = true)

@Composable
fun CompactGoogleLinkNotice(modifier: Modifier = Modifier) {
    val colorScheme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(8.dp)
    // Fill (8% primary) and border (35% primary) share one 8dp shape, so the tint and outline
    // corners line up.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorScheme.primary.copy(alpha = 0.08f), shape)
            .border(1.dp, colorScheme.primary.copy(alpha = 0.35f), shape)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the texts beside it carry the meaning.
        Icon(
            imageVector = Icons.Rounded.Info,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colorScheme.primary,
        )
        // weight(1f) gives the texts the width left after the 18dp icon and 8dp gap, so long text
        // wraps inside the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(
                text = "Google account not linked",
                color = colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                text = "Use your BHOOM email to sign in.",
                color = colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
