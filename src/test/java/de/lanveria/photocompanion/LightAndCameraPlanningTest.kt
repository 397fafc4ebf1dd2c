/*
 * Drives the light and camera panes of a seeded Berlin project through MainActivity under
 * Robolectric, then reads the results back from PhotoProjectStore. The rules run in order of their
 * order value: the shell start, then the project seed with one photo spot, then the activity
 * launch. The store therefore holds both the project and the spot before the app starts. A click
 * does not save at once, so each test polls the store with until before its final assertions.
 */
package de.lanveria.photocompanion

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Light (sun/moon) and camera planning of the current project, reached through the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LightAndCameraPlanningTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val project = berlinProject()

    @get:Rule(order = 0)
    val outside = shellStart()

    @get:Rule(order = 1)
    val seed = currentProject(project) { PhotoSpotStore(context).save(PhotoSpot(name = "Seeufer", latitude = 52.4, longitude = 13.2)) }

    @get:Rule(order = 2)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Reads the project afresh on each call. The !! fails the test if the project is no longer
     * stored.
     */
    private fun saved() = PhotoProjectStore(context).project(project.id)!!

    /**
     * Polls for up to 8 seconds and lets the UI settle before each check. waitUntil throws when
     * the time runs out.
     */
    private fun until(condition: () -> Boolean) = app.waitUntil(8_000) { app.waitForIdle(); condition() }

    @Test
    fun sonneUndMondOpensTheSunPaneAndSavesModeAndZone() {
        app.onNodeWithText("Licht").performClick()
        app.onNodeWithText("Sonne & Mond").performClick()
        until { app.onAllNodes(hasText("20:15")).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("Projekt: Testprojekt").assertExists()
        app.onNodeWithText("☼ Sonne").assertExists()
        app.onAllNodesWithText("Aufgang", substring = true).onFirst().assertExists()
        app.onNodeWithText("Europe/Berlin").performClick()
        // onNode needs exactly one match, so the zone search field must be the only editable node
        // on screen.
        app.onNode(hasSetTextAction()).performTextInput("Tokyo")
        app.onNodeWithText("Asia/Tokyo").performClick()
        // More than one node reads exactly Mond. Index 1 is the one that switches the pane to the
        // moon.
        app.onAllNodesWithText("Mond")[1].performClick()
        app.onNodeWithText("☾ Mond").assertExists()
        // The mode is awaited first, so the earlier zone choice has been written by the time it is
        // asserted.
        until { saved().astronomyMode == "MOON" }
        assertEquals("Asia/Tokyo", saved().astronomyZoneId)
    }

    @Test
    fun kameraTakesASavedSpotAndDirectionAndSavesThePlan() {
        app.onNodeWithText("Fotoplanung").performScrollTo().performClick()
        app.onNodeWithText("Kamera").performScrollTo().performClick()
        until { app.onAllNodesWithText("52.50000", substring = true).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("52.50000", substring = true).performClick()
        app.onNodeWithText("Fotospot auswählen").assertExists()
        app.onNodeWithText("⚑  Seeufer").performClick()
        // The direction field is found by its Grad label, and 135 becomes the saved azimuth.
        app.onNode(hasSetTextAction() and hasText("Grad")).performTextReplacement("135")
        app.onNodeWithText("Speichern").performClick()
        // Seeufer's coordinates from the seed rule, 52.4 / 13.2, become the camera site, so the
        // latitude is compared exactly.
        until { saved().cameraLatitude == 52.4 }
        assertEquals(13.2, saved().cameraLongitude!!, 1e-9)
        assertEquals(135.0, saved().cameraAzimuthDegrees, 1e-9)
    }
}
