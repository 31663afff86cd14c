/*
 * Runs the Profile tab as a guest against Backend and checks what each row leaves behind outside
 * the screen: a saved preference, a started intent, a toast or a cached file. openProfile is the
 * shared entry point, and each test then clicks rows by their labels. The update test alters
 * Backend's published APK and restores its bytes in finally, so later tests see the original.
 */
package org.tallatia.app

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The Profile tab's jobs, as a guest, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun openProfile(): App {
        // Backend must be running before launch, because the share card waits on its links.
        Backend.ensureRunning()
        // The share card appears once the stand-in's links are in, moving the rows below it.
        return App(rule).launch().click("Continue as guest").click("Profile").waitFor("LIBRARY").waitFor("Share the app")
    }

    @Test
    fun themeChoiceSurvivesRestart() {
        // Closing the scenario ends the activity, so the second openProfile must read the choice
        // back from the saved preference.
        openProfile().click("Light Mode").scenario.close()
        assertEquals("LIGHT", context.getSharedPreferences("bhoom", Context.MODE_PRIVATE).getString("appearance_mode", null))
        openProfile()
        rule.onNode(hasText("Light Mode")).assertIsSelected()
    }

    @Test
    fun policyOpensAndScrollsAndSupportMailsTheBackendsAddress() {
        val app = openProfile().click("Privacy Policy").waitFor("What we collect")
        val last = rule.onNode(hasText("Deleting the account", substring = true))
        // The last section starts off screen and must be shown only after scrolling, proving the
        // policy scrolls.
        last.assertIsNotDisplayed()
        last.performScrollTo().assertIsDisplayed()
        val mail = app.click("Back to legal & support").click("Contact via Email").settle().started()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The single recipient must be the address Backend supplies.
        assertEquals("support@app.portal.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("[Support] BHOOM TV Support", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun shareTargetCarriesBackendLinks() {
        val share = openProfile().click("Share the app").click("WhatsApp").started()
        // The share goes straight to the chosen target's package. Its text is Backend's share
        // message and download link, joined by a blank line.
        assertEquals(listOf(Intent.ACTION_SEND, "com.whatsapp"), listOf(share.action, share.`package`))
        assertEquals("Watch live TV channels on your phone and TV.\n\nhttps://app.portal.example/download", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun updateDownloadsVerifiesAndInstallsButRefusesTamperedApk() {
        // Install appears only after the download is verified. The file is handed over as a
        // content URI with read permission granted.
        val app = openProfile().click("Check for updates").waitFor("Version 5.2.6 is available")
        app.click("Download update").waitFor("Verified APK ready. Select Install update.").click("Install update")
        val install = app.started()
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://org.tallatia.app.updates/updates/bhoom-526.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        app.click("Close")
        // Appending one byte makes Backend's file differ from the published update. The app must
        // refuse it and delete its cached copy.
        val apk = File(Backend.state, "downloads/bhoom-526.apk")
        val published = apk.readBytes()
        try {
            apk.appendBytes(byteArrayOf(0))
            app.click("Check for updates").click("Download update").waitFor("The download does not match the published update and was deleted.")
            assertTrue(!File(context.cacheDir, "updates/bhoom-526.apk").exists())
        } finally {
            // Puts back the exact published bytes even if an assertion failed.
            apk.writeBytes(published)
        }
    }

    @Test
    fun accountEntryOpensTheSubscriptionDialog() {
        openProfile().click("Account").waitFor("Unlock Premium Channels")
    }

    @Test
    fun clearImageCacheReportsResult() {
        openProfile().click("Clear image cache").settle()
        assertEquals("Image cache cleared. Account and saved channels retained.", ShadowToast.getTextOfLatestToast())
    }
}
