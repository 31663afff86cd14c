/*
 * Test and start helpers: the backend stand-in on the port the build points the app at
 * (BuildConfig.API_BASE_URL) and its state, another device that reaches it directly, the launcher
 * start of MainActivity as a phone or a TV, and the user actions (click, type, keys, back) on the
 * Compose semantics tree.
 */
package org.tallatia.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.KeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import android.media.MediaFormat
import androidx.media3.common.MimeTypes
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager

object Backend {
    val port: Int get() = URL(BuildConfig.API_BASE_URL).port
    val state = File("target/backend-state")
    private var process: Process? = null

    private fun listening() = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300) } }.isSuccess

    /** Starts the stand-in (fresh state) unless one already answers on the port. */
    fun ensureRunning() {
        check(BuildConfig.API_BASE_URL.startsWith("http://127.0.0.1")) { "Build with -Plocal to point the app at the backend stand-in" }
        if (listening()) return
        val jar = File("stubs/backend/target/backend.jar")
        if (!jar.isFile) check(ProcessBuilder("mvn", "-q", "-f", "stubs/backend/pom.xml", "package").inheritIO().start().waitFor() == 0)
        state.deleteRecursively()
        process = ProcessBuilder("java", "-jar", jar.path, "--port", "$port", "--state", state.path)
            .redirectErrorStream(true).redirectOutput(File("target/backend.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        repeat(100) { if (listening()) return; Thread.sleep(100) }
        error("backend stand-in did not start")
    }

    /** Stops the stand-in on the port (an unreachable backend); ensureRunning starts it afresh. */
    fun stop() {
        ProcessHandle.allProcesses().filter { p -> p.info().commandLine().orElse("").let { it.contains("backend.jar") && it.contains("--port $port ") } }
            .forEach { it.destroy(); it.onExit().get() }
        check(!listening()) { "the stand-in on port $port is still running" }
    }

    /** The latest code the stand-in "mailed" to this address (its outbox). */
    fun latestCode(email: String): String = File(state, "outbox.txt").readLines()
        .map { it.split('\t') }.last { it.size >= 4 && it[1].equals(email, true) }[3]

    fun requests(): List<String> = File(state, "requests.log").takeIf { it.isFile }?.readLines().orEmpty()

    /** The account with this email in the stand-in's state (null when there is none). */
    fun account(state: JSONObject, email: String): JSONObject? = state.getJSONArray("accounts").let { accounts ->
        (0 until accounts.length()).map { accounts.getJSONObject(it) }.firstOrNull { it.optString("email").equals(email, true) }
    }

    /**
     * Test-only: changes the stand-in's state file. The stand-in may save its own state at the same
     * moment, so the change is made again until, a moment later, making it once more alters nothing
     * (a change must therefore give the same state when made twice).
     */
    fun editState(change: (JSONObject) -> Unit) {
        val file = File(state, "state.json")
        fun held() = JSONObject(file.readText()).toString().let { now -> JSONObject(now).also(change).toString() == now }
        repeat(20) {
            file.writeText(JSONObject(file.readText()).also(change).toString())
            Thread.sleep(250)
            if (held()) return
        }
        error("the stand-in's state did not keep the change")
    }

    /** Test-only: marks an account paid for a day. */
    fun markPaid(email: String) {
        val until = System.currentTimeMillis() / 1000 + 86_400
        editState { account(it, email)!!.put("paid_until", until) }
    }

    /** Ends every session, so the accounts' device limits start empty. */
    fun endSessions() = editState { it.put("sessions", JSONArray()) }

    /** The password of every freshAccount. */
    const val freshPassword = "test-pass-1"

    /** A new verified account (registered by a helper device, which then signs out). */
    fun freshAccount(name: String): String {
        ensureRunning()
        val email = "$name-${System.nanoTime()}@example.com"
        val start = Phone.post("registration_start", "email" to email, "password" to freshPassword, device = "helper-device-1")
        val done = Phone.post("registration_finish", "email" to email, "challenge" to start.getString("challenge"), "code" to latestCode(email), device = "helper-device-1")
        Phone.post("sign_out", token = done.getString("token"), device = "helper-device-1")
        return email
    }
}

/** Another device of the tests (a phone, or a TV when the id starts with "tv"), reaching premium.php directly. */
object Phone {
    /** One premium.php action sent by this device. */
    fun post(action: String, vararg params: Pair<String, Any>, token: String = "", device: String = "phone-test"): JSONObject {
        val c = URL("${BuildConfig.API_BASE_URL}/api/premium.php").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("X-BTV-Device-Type", if (device.startsWith("tv")) "tv" else "phone")
        if (token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
        val body = JSONObject().put("action", action).put("device", device)
        params.forEach { (k, v) -> body.put(k, v) }
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject((if (c.responseCode in 200..299) c.inputStream else c.errorStream).bufferedReader().readText())
    }

    fun login(email: String, password: String, device: String = "phone-test") =
        post("login", "email" to email, "password" to password, device = device).getString("token")
}

/** Gives the device a network that reaches the internet (Robolectric's default one has no capabilities). */
fun online(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
}

class App(val rule: ComposeTestRule) {
    lateinit var scenario: ActivityScenario<MainActivity>

    /** Starts MainActivity as the launcher does; tv adds the leanback feature and television mode. */
    fun launch(tv: Boolean = false): App {
        AndroidKeyStoreStandIn.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        online(context)
        // Robolectric's framework credential service never answers; without it androidx.credentials
        // takes the provider the manifest declares (the Google sign-in stand-in), as on Android 13.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        if (tv) {
            RuntimeEnvironment.setQualifiers("+television")
            shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
            // A TV is driven by its remote, not in touch mode.
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        }
        passThroughDecoders()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(context, MainActivity::class.java.name)
        scenario = ActivityScenario.launch(intent)
        return this
    }

    /**
     * Resizes the running app's screen, e.g. "w960dp-h540dp-land" for a TV after the narrow sign-in
     * page let a guest in (MainActivity handles the size change itself).
     */
    fun screen(qualifiers: String): App {
        RuntimeEnvironment.setQualifiers("+$qualifiers")
        scenario.onActivity { it.onConfigurationChanged(it.resources.configuration); it.window.decorView.requestLayout() }
        rule.waitForIdle()
        return this
    }

    /**
     * Robolectric has no media decoders: a pass-through decoder for the stand-in's MP3 audio (HLS
     * and DASH) lets ExoPlayer reach its ready and playing states. Test code only.
     */
    private fun passThroughDecoders() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_MPEG) }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder").setCapabilities(capabilities).build())
        ShadowMediaCodec.addDecoder("test.mp3.decoder", ShadowMediaCodec.CodecConfig(150_000, 150_000) { input, output -> output.put(input) })
    }

    fun activity(): MainActivity { var found: MainActivity? = null; scenario.onActivity { found = it }; return found!! }

    private fun labelled(text: String, substring: Boolean = false) = hasText(text, substring) or hasContentDescription(text, substring)

    /** Waits until the text shows (a part of a text when substring is set). */
    fun waitFor(text: String, timeout: Long = 20_000, substring: Boolean = false): App {
        try {
            rule.waitUntil(timeout) { rule.onAllNodes(labelled(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
            throw AssertionError("\"$text\" did not show; the screen:\n" + screen(), e)
        }
        return this
    }

    fun shows(text: String) = rule.onAllNodes(labelled(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits until the control is enabled, scrolls it into view and clicks it (the last match when last is set: an alert's button). */
    fun click(text: String, last: Boolean = false): App {
        waitFor(text)
        val control = labelled(text) and hasClickAction() and isEnabled()
        try {
            rule.waitUntil(20_000) { rule.onAllNodes(control).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
            throw AssertionError("\"$text\" shows but is no enabled control; the screen:\n" + screen(), e)
        }
        val nodes = rule.onAllNodes(control)
        val node = if (last) nodes.onLast() else nodes[0]
        // A control below the fold is scrolled into view first, as a user would.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
        return this
    }

    fun type(label: String, value: String): App {
        waitFor(label)
        rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].performTextReplacement(value)
        rule.waitForIdle()
        return this
    }

    fun key(code: Int): App {
        val activity = activity()
        // As on a device: a D-pad key while nothing has focus leaves touch mode and gives the
        // screen its first focus.
        if (code in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_CENTER && activity.window.decorView.findFocus() == null) {
            activity.window.decorView.requestFocusFromTouch()
            rule.waitForIdle()
            return this
        }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        rule.waitForIdle()
        return this
    }

    fun back(): App {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        return this
    }

    /** Lets time pass (the main clock and real time for network replies). */
    fun settle(millis: Long = 1_500): App {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            rule.mainClock.advanceTimeBy(100)
            // The system clock moves too, so the player's delayed work (on its own looper) runs.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(40)
        }
        rule.waitForIdle()
        return this
    }

    /** Lets time pass until check holds (40 s at most), e.g. for the player or the stand-in. */
    fun until(timeout: Long = 40_000, check: () -> Boolean): App {
        val end = System.currentTimeMillis() + timeout
        while (!check()) {
            check(System.currentTimeMillis() < end) { "condition not met in time\n" + screen() }
            settle(300)
        }
        return this
    }

    /** The next activity the app started, once it has (Robolectric records it instead of opening another app). */
    fun started(): Intent {
        rule.waitUntil(20_000) { shadowOf(activity()).peekNextStartedActivity() != null }
        return shadowOf(activity()).nextStartedActivity
    }

    /** Opens a channel through the search. */
    fun open(name: String): App = click("Search").type("Search channels", name.substringBefore(' ')).click(name)

    /** Starts the app on the stand-in as a guest who opens a channel. */
    fun guestWatching(name: String): App {
        Backend.ensureRunning()
        return launch().click("Continue as guest").waitFor("Quick Watch").open(name)
    }

    /** Taps the video when the player's overlay is hidden, so its buttons show. */
    fun controls(): App {
        if (!shows("Mute") && !shows("Unmute")) rule.onAllNodes(isRoot())[0].performTouchInput { click(Offset(width * 0.2f, width * 0.25f)) }
        return settle(500)
    }

    /** The semantics tree of every window (the screen and any dialog) as text. */
    fun screen(): String {
        val roots = rule.onAllNodes(isRoot()).fetchSemanticsNodes().size
        return (0 until roots).joinToString("\n") { rule.onAllNodes(isRoot())[it].printToString(Int.MAX_VALUE) }
    }
}

