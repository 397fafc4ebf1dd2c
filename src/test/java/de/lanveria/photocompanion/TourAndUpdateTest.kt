/*
 * Checks two start-time behaviours of MainActivity under Robolectric on a fixed 411×891 dp screen.
 * TourTest drives the guided tour through the Compose test rule on the main clock and then reads
 * the tour's completion flag from SharedPreferences. UpdateCheckTest launches the activity itself
 * and runs the main looper against wall-clock time until the update dialog shows. In both classes
 * the shellStart rule has to take effect before the activity exists.
 */
package de.lanveria.photocompanion

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.lanveria.photocompanion.standin.UpdateStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The guided tour on the first start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TourTest {
    /**
     * Order 0 makes this the outer rule, so shellStart takes effect before the compose rule below
     * launches MainActivity.
     */
    @get:Rule(order = 0)
    val outside = shellStart(tourDone = false)

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun tourWalksItsStepsAndIsNotStartedAgain() {
        app.onNodeWithText("Notizen").performClick()
        // The tour shows up only after main-clock time has passed, so the test advances 800 ms
        // before looking for step 1.
        app.mainClock.advanceTimeBy(800)
        app.onNodeWithText("Schritt 1 von 13").assertIsDisplayed()
        app.onNodeWithText("Tippe eine Kachel an, um ein Fotowerkzeug zu öffnen.").assertIsDisplayed()
        app.onNodeWithText("Weiter").performClick()
        app.onNodeWithText("Fotoplanung und Karte").assertIsDisplayed()
        app.onNodeWithText("Weiter").performClick()
        app.onNodeWithText("Schritt 3 von 13").assertIsDisplayed()
        app.onNodeWithText("Zurück").performClick()
        app.onNodeWithText("Schritt 2 von 13").assertIsDisplayed()
        // A system back press steps the tour back one step, the same as Zurück, rather than
        // closing it.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.onNodeWithText("Schritt 1 von 13").assertIsDisplayed()
        // Twelve clicks take step 1 to step 13 (1 + 12), the final step, which offers Fertig and
        // no skip button.
        repeat(12) { app.onNodeWithText("Weiter").performClick() }
        app.onNodeWithText("Abschluss").assertIsDisplayed()
        app.onNodeWithText("Überspringen").assertDoesNotExist()
        app.onNodeWithText("Fertig").performClick()
        // Back where the user was when the tour started.
        app.onNodeWithText("Ideen und Fotospots für später festhalten.").assertIsDisplayed()
        // Finishing the tour must leave this flag set in this preferences file; the recreate below
        // shows that the flag keeps the tour from starting again.
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("companion_intro_tour", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("companion_tour_completed_v1", false))
        app.activityRule.scenario.recreate()
        app.mainClock.advanceTimeBy(800)
        app.onNodeWithText("Weiter").assertDoesNotExist()
    }

    @Test
    fun drawerIntroductionRestartsTheTourAndSkipEndsIt() {
        // Before the clock advances, no tour is on screen, even when shellStart is given tourDone
        // = false.
        app.onNodeWithText("Weiter").assertDoesNotExist()
        app.mainClock.advanceTimeBy(800)
        app.onNodeWithText("Überspringen").performClick()
        app.onNodeWithText("☰").performClick()
        app.onNodeWithText("Einführung").performClick()
        app.onNodeWithText("Schritt 1 von 13").assertIsDisplayed()
        app.onNodeWithText("Überspringen").performClick()
        app.onNodeWithText("Weiter").assertDoesNotExist()
    }
}

/** The update check on start, against the update stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class UpdateCheckTest {
    /**
     * There is only one rule, and it is applied before the test body, so it takes effect before
     * ActivityScenario.launch.
     */
    @get:Rule
    val outside = shellStart(publishedVersion = 12, publishedName = "1.2")

    @Test
    fun aNewerVersionIsOfferedTheSameOrAnOlderIsNot() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            awaitMain { ShadowAlertDialog.getLatestAlertDialog() != null }
            val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            assertEquals("Neue Version verfügbar", dialog.title)
            assertEquals("Für UN Photo Companion ist Version 1.2 verfügbar.", dialog.message)
            // Each pair is a version code and the total number of update requests expected after
            // that restart, one more per start: 2, then 3.
            for ((code, checks) in listOf(11L to 2, 10L to 3)) {
                UpdateStandIn.versionCode = code
                scenario.recreate()
                awaitMain { UpdateStandIn.requests == checks }
                // A condition that is never true makes the looper run for the full 500 ms, so a
                // dialog that arrives late would still be counted below.
                awaitMain(500) { false }
                // Only the dialog from the first start was ever shown.
                assertEquals(1, ShadowDialog.getShownDialogs().size)
            }
        }
    }

    /** Runs the main looper until [done], for at most [millis]. */
    private fun awaitMain(millis: Long = 5_000, done: () -> Boolean) {
        // Uses wall-clock time, not the compose main clock. On timeout it returns without failing,
        // so the assertion that follows catches it.
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            // The sleep lets background threads make progress between idles of the main looper.
            Thread.sleep(20)
        }
    }
}
