/*
 * The README's start command: starts the app under Robolectric as the launcher does (a phone, or a
 * TV with -Dapp.tv=true) against the backend stand-in (not started with -Dapp.backend=off), runs
 * the user steps of -Dapp.do, then prints what the user sees (the semantics tree) and saves a
 * screenshot to target/screen.png.
 *
 * Steps, separated by ';': click:TEXT  type:LABEL=VALUE (VALUE @code = the latest outbox code of
 * the email typed before)  key:DPAD_DOWN  back  wait:MILLIS  waitfor:TEXT  dump  shot:NAME
 * screen:QUALIFIERS (resizes the screen, e.g. screen:w960dp-h540dp-land for a TV)
 */
package org.tallatia.app

import android.graphics.Bitmap
import android.view.KeyEvent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        if (System.getProperty("app.backend") != "off") Backend.ensureRunning()
        val app = App(rule).launch(tv = System.getProperty("app.tv") == "true")
        app.settle(System.getProperty("app.settle")?.toLong() ?: 6_000)
        var email = ""
        for (step in System.getProperty("app.do").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val name = step.substringBefore(':')
            val arg = step.substringAfter(':', "")
            println("> $step")
            when (name) {
                "click" -> app.click(arg)
                "type" -> {
                    val label = arg.substringBefore('=')
                    var value = arg.substringAfter('=')
                    if (value.contains('@') && value != "@code") email = value
                    if (value == "@code") value = Backend.latestCode(email)
                    app.type(label, value)
                }
                "key" -> app.key(KeyEvent.keyCodeFromString("KEYCODE_$arg"))
                "back" -> app.back()
                "wait" -> app.settle(arg.toLong())
                "waitfor" -> app.waitFor(arg)
                "dump" -> println(app.screen())
                "shot" -> shot(arg)
                "screen" -> app.screen(arg)
                else -> error("unknown step $step")
            }
            app.settle(1_500)
        }
        println(app.screen())
        shot("screen")
    }

    private fun shot(name: String) {
        val file = File("target/$name.png")
        runCatching {
            val image = rule.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap()
            file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        }.onFailure { println("no screenshot: $it") }
    }
}
