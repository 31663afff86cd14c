/*
 * Test and start helpers: the backend stand-in on the port the build points the app at
 * (BuildConfig.API_BASE_URL), the launcher start of MainActivity as a phone or a TV, and the user
 * actions (click, type, keys, back) on the Compose semantics tree.
 */
package org.tallatia.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.KeyEvent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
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

    /** Test-only: marks an account paid for a day by editing the stand-in's state file. */
    fun markPaid(email: String) {
        val file = File(state, "state.json")
        fun account(json: JSONObject) = json.getJSONArray("accounts").let { accounts ->
            (0 until accounts.length()).map { accounts.getJSONObject(it) }.first { it.optString("email").equals(email, true) }
        }
        // The stand-in may save its own state at the same moment, so the edit is repeated until it holds.
        repeat(20) {
            val json = JSONObject(file.readText())
            account(json).put("paid_until", System.currentTimeMillis() / 1000 + 86_400)
            file.writeText(json.toString())
            Thread.sleep(250)
            if (account(JSONObject(file.readText())).optLong("paid_until") > 0) return
        }
        error("could not mark $email paid")
    }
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

    private fun labelled(text: String) = hasText(text) or hasContentDescription(text)

    fun waitFor(text: String, timeout: Long = 20_000): App {
        try {
            rule.waitUntil(timeout) { rule.onAllNodes(labelled(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
            throw AssertionError("\"$text\" did not show; the screen:\n" + screen(), e)
        }
        return this
    }

    fun shows(text: String) = rule.onAllNodes(labelled(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun click(text: String): App {
        waitFor(text)
        val node = rule.onAllNodes(labelled(text) and hasClickAction())[0]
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

    /** The semantics tree of every window (the screen and any dialog) as text. */
    fun screen(): String {
        val roots = rule.onAllNodes(isRoot()).fetchSemanticsNodes().size
        return (0 until roots).joinToString("\n") { rule.onAllNodes(isRoot())[it].printToString(Int.MAX_VALUE) }
    }
}

