package de.lanveria.photocompanion

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import de.lanveria.photocompanion.standin.StandInServer
import de.lanveria.photocompanion.standin.UpdateStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app shell as a user sees it: home, bottom bar, category pages, the ToolPage fallback, drawer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppShellTest {
    @get:Rule(order = 0)
    val outside = object : ExternalResource() {
        override fun before() {
            StandInServer.start()
            UpdateStandIn.versionCode = null
            markTourCompleted()
        }
        override fun after() = StandInServer.stop()
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsHeaderToolsDonationAndVersion() {
        app.onNodeWithText("WILD MEADOW").assertIsDisplayed()
        app.onNodeWithText("Deine Werkzeuge").assertIsDisplayed()
        app.onNodeWithText("8 TOOLS").assertIsDisplayed()
        for (tool in tools) app.onNodeWithText(tool.title).performScrollTo().assertIsDisplayed()
        app.onNodeWithText("Untamed Nature unterstützen").performScrollTo().assertIsDisplayed()
        app.onNodeWithText("Version 1.1").assertIsDisplayed()
    }

    @Test
    fun categoryPageOpensAToolAndHomeGoesBack() {
        app.onNodeWithText("Licht").performClick()
        app.onNodeWithText("Finde den richtigen Moment für dein Motiv.").assertIsDisplayed()
        app.onNodeWithText("Milchstraße").assertIsDisplayed()
        app.onNodeWithText("Planung").performClick()
        app.onNodeWithText("Alles für deinen nächsten Fotospot.").assertIsDisplayed()
        app.onNodeWithText("Belichtungsmesser").performClick()
        app.onNodeWithText("IN VORBEREITUNG").assertIsDisplayed()
        app.onNodeWithText("Licht gezielt lesen").assertIsDisplayed()
        app.onNodeWithText("Home").performClick()
        app.onNodeWithText("Deine Werkzeuge").assertIsDisplayed()
    }

    @Test
    fun drawerOpensFromTheHeaderAndClosesWithTheCross() {
        app.onNodeWithText("Startseite").assertIsNotDisplayed()
        app.onNodeWithText("☰").performClick()
        app.onNodeWithText("Startseite").assertIsDisplayed()
        app.onNodeWithText("Weniger suchen. Mehr fotografieren.").assertIsDisplayed()
        app.onNode(hasText("×") and hasAnySibling(hasContentDescription("Untamed Nature Logo"))).performClick()
        app.onNodeWithText("Startseite").assertIsNotDisplayed()
    }
}
