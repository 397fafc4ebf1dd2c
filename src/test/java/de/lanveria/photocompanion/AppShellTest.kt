/*
 * Drives MainActivity under Robolectric through a Compose rule and checks the shell only by the
 * texts a user would see. The rule named outside (order 0) wraps the activity rule (order 1), so
 * whatever shellStart prepares is in place before the activity is created. Outside links are
 * checked without leaving the app: Robolectric's shadow records each started intent, and the tests
 * compare the data string of the next one. Navigation steps run in a set order, and each assertion
 * reads the screen left by the step before it.
 */
package de.lanveria.photocompanion

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app shell as a user sees it: home, bottom bar, category pages, the ToolPage fallback, drawer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppShellTest {
    /**
     * Order 0 makes this the outer rule, so its setup runs before MainActivity is launched and its
     * teardown runs after the activity is closed.
     */
    @get:Rule(order = 0)
    val outside = shellStart()

    /**
     * Gives both the Compose node finders and app.activity, which is needed for the intent shadow
     * and the back dispatcher.
     */
    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsHeaderToolsDonationAndVersion() {
        app.onNodeWithText("WILD MEADOW").assertIsDisplayed()
        app.onNodeWithText("Deine Werkzeuge").assertIsDisplayed()
        app.onNodeWithText("8 TOOLS").assertIsDisplayed()
        // Laid out left to right, as the German texts read: the menu button is right of the name.
        assertTrue(app.onNodeWithText("☰").fetchSemanticsNode().boundsInRoot.left > app.onNodeWithText("WILD MEADOW").fetchSemanticsNode().boundsInRoot.right)
        // Scrolls the home list to each title in turn, so titles below the fold are checked too;
        // performScrollTo fails if a title has no scrollable ancestor.
        for (tool in tools) app.onNodeWithText(tool.title).performScrollTo().assertIsDisplayed()
        app.onNodeWithText("Untamed Nature unterstützen").performScrollTo().performClick()
        // nextStartedActivity takes the most recent recorded intent, so the donation button must
        // start an outside activity with the support link as its data.
        assertEquals("https://donate.example/support", shadowOf(app.activity).nextStartedActivity.dataString)
        app.onNodeWithText("Version 1.1").assertIsDisplayed()
    }

    @Test
    fun categoryPageOpensAToolAndHomeGoesBack() {
        // Each category page is recognised by its own subtitle, and a tool in that category must
        // be listed there.
        app.onNodeWithText("Licht").performClick()
        app.onNodeWithText("Finde den richtigen Moment für dein Motiv.").assertIsDisplayed()
        app.onNodeWithText("Milchstraße").assertIsDisplayed()
        app.onNodeWithText("Planung").performClick()
        app.onNodeWithText("Alles für deinen nächsten Fotospot.").assertIsDisplayed()
        app.onNodeWithText("Fotoplanung").performClick()
        // Only presence in the tree is checked; the map attribution is the sign that the planning
        // tool opened.
        app.onNodeWithText("© OpenStreetMap contributors").assertExists()
        app.onNodeWithText("Home").performClick()
        app.onNodeWithText("Deine Werkzeuge").assertIsDisplayed()
    }

    @Test
    fun drawerOpensFromTheHeaderAndClosesWithTheCross() {
        // The drawer starts closed, so its entry must not be displayed.
        app.onNodeWithText("Startseite").assertIsNotDisplayed()
        app.onNodeWithText("☰").performClick()
        app.onNodeWithText("Startseite").assertIsDisplayed()
        app.onNodeWithText("Weniger suchen. Mehr fotografieren.").assertIsDisplayed()
        // Picks the × that shares a parent with the logo, so no other × on screen can be hit.
        app.onNode(hasText("×") and hasAnySibling(hasContentDescription("Untamed Nature Logo"))).performClick()
        app.onNodeWithText("Startseite").assertIsNotDisplayed()
    }

    @Test
    fun notesAreSavedAndStayAfterARestart() {
        app.onNodeWithText("Notizen").performClick()
        app.onNodeWithText("＋").performClick()
        app.onNodeWithText("Deine Ideen beginnen hier").assertIsDisplayed()
        // The spaces around the input matter: the exact-text lookups below expect the saved note
        // to appear trimmed.
        app.onNodeWithText("Neue Notiz").performTextInput("  Eisvogel am Steg  ")
        app.onNodeWithText("＋").performClick()
        // Waits for exactly one exact match, which is the stored note, before the activity is
        // recreated.
        app.waitUntil(5_000) { app.onAllNodesWithText("Eisvogel am Steg").fetchSemanticsNodes().size == 1 }
        app.activityRule.scenario.recreate()
        // runCatching turns a failed assertion into false, so waitUntil keeps polling until the
        // recreated screen shows the note.
        app.waitUntil(5_000) { runCatching { app.onNodeWithText("Eisvogel am Steg").assertIsDisplayed() }.isSuccess }
        app.onNodeWithText("Deine Ideen beginnen hier").assertDoesNotExist()
    }

    @Test
    fun drawerOpensInformationPagesAndOutsideLinks() {
        // Before each entry is chosen, the drawer is opened again from the header.
        app.onNodeWithText("☰").performClick()
        app.onNodeWithText("Update-Informationen").performClick()
        app.onNodeWithText("Die Funktionen der ersten offiziellen Veröffentlichung.").assertIsDisplayed()
        app.onNodeWithText("Fotoplanung, Karte und Fotospots").assertIsDisplayed()
        app.onNodeWithText("☰").performClick()
        app.onNodeWithText("Über UN Photo Companion").performClick()
        app.onNodeWithText("VON DER IDEE BIS ZUM FOTO").performScrollTo().assertIsDisplayed()
        app.onNodeWithText("☰").performClick()
        app.onNodeWithText("UN Wildlife Shutter Guide").performClick()
        assertEquals("https://www.companion-vendor.example/wildlife-shutter-guide", shadowOf(app.activity).nextStartedActivity.dataString)
        app.onNodeWithText("☰").performClick()
        // The privacy entry sits low in the drawer, so it is scrolled into view before the click.
        app.onNodeWithText("Datenschutzerklärung").performScrollTo().performClick()
        assertEquals("https://www.photo-guide.example/datenschutz.php", shadowOf(app.activity).nextStartedActivity.dataString)
    }

    @Test
    fun profileShowsTheSignedOutView() {
        app.onNodeWithText("Profil").performClick()
        app.onNodeWithText("Dein Profil").assertIsDisplayed()
        app.onNodeWithText("Wildlife-Fotograf").assertIsDisplayed()
        app.onNodeWithText("Online-Konto").assertIsDisplayed()
        app.onNodeWithText("REGISTRIEREN").assertIsDisplayed()
        // While signed out, registration is offered and the sync button is absent.
        app.onNodeWithText("JETZT SYNCHRONISIEREN").assertDoesNotExist()
    }

    @Test
    fun backGoesUpOneLevel() {
        app.onNodeWithText("Profil").performClick()
        app.onNodeWithText("ANMELDEN").performClick()
        app.onNodeWithText("Anmelden").assertIsDisplayed()
        app.onNodeWithText("Zurück").assertIsDisplayed()
        // The first back leaves the sign-in page. The About page opened from the drawer then
        // returns to the profile, and one more back returns to home.
        pressBack()
        app.onNodeWithText("Dein Profil").assertIsDisplayed()
        app.onNodeWithText("☰").performClick()
        app.onNodeWithText("Über UN Photo Companion").performClick()
        app.onNodeWithText("VON DER IDEE BIS ZUM FOTO").assertExists()
        pressBack()
        app.onNodeWithText("Dein Profil").assertIsDisplayed()
        pressBack()
        app.onNodeWithText("Deine Werkzeuge").assertIsDisplayed()
        app.onNodeWithText("☰").performClick()
        app.onNodeWithText("Über UN Photo Companion").performClick()
        // Reaching a tool through About and a category: one back must land on home, not on the
        // category or on About.
        app.onNodeWithText("Planung").performClick()
        app.onNodeWithText("Filterrechner").performClick()
        pressBack()
        app.onNodeWithText("Deine Werkzeuge").assertIsDisplayed()
    }

    /**
     * Calls the dispatcher on the UI thread, as a real back press would. The wait for idle ensures
     * the next assertion sees the settled screen.
     */
    private fun pressBack() {
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitForIdle()
    }
}
