package org.tallatia.app

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launcherShowsSplashThenSignIn() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(context, MainActivity::class.java.name)
        ActivityScenario.launch<MainActivity>(intent)
        val t0 = System.currentTimeMillis()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Welcome Back").fetchSemanticsNodes().isNotEmpty() }
        println("waited ${System.currentTimeMillis() - t0} ms")
        println(rule.onRoot().printToString())
    }
}
