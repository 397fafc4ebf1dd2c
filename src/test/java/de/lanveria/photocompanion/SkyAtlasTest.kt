/*
 * Drives MainActivity through the sky atlas as a user would. It opens the Milchstraße tile,
 * filters and searches the catalogue, opens a motif's detail and its AR sky camera, and carries a
 * motif into the current project. Rule order 0 starts StandInServer and marks the tour done before
 * the order 1 rule launches the activity. Results are checked on screen, by waiting for texts or
 * content descriptions, and in PhotoProjectStore, by polling the current project.
 */
package de.lanveria.photocompanion

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import de.lanveria.photocompanion.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The sky atlas (Milchstraße tile), its motif detail and the AR sky camera, used as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SkyAtlasTest {
    /**
     * A getter, so the context is looked up each time it is used rather than when the test object
     * is built.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Lazy, so the store is first created inside a test, after the rules have set up the
     * application.
     */
    private val store by lazy { PhotoProjectStore(context) }

    @get:Rule(order = 0)
    val outside = object : ExternalResource() {
        override fun before() {
            StandInServer.start()
            markTourCompleted()
        }
        override fun after() = StandInServer.stop()
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String, timeout: Long = 10_000) =
        app.waitUntil(timeout) { app.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun openAtlas() {
        app.onNodeWithText("Milchstraße").performScrollTo().performClick()
        // The Andromedagalaxie entry shows that the atlas list has loaded.
        waitFor("Andromedagalaxie")
    }

    /**
     * The scrollable atlas list is picked out by holding either the "Echte Aufnahmen" or the
     * "Katalog" text, so a test can scroll it to a node further down.
     */
    private fun atlasList() = app.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Echte Aufnahmen", substring = true) or hasText("Katalog", substring = true)))

    private fun waitForProject(check: (PhotoProject) -> Boolean) =
        app.waitUntil(10_000) { store.currentProject()?.let(check) == true }

    @Test
    fun overviewLoadsNasaImagesFiltersAndSearches() {
        openAtlas()
        // A motif without a bundled picture is fetched through the image search stand-in.
        app.onNodeWithText("Sternhaufen").performClick()
        app.waitUntil(10_000) { app.onAllNodes(hasContentDescription("Echte NASA-Aufnahme: Hercules Globular Cluster M13")).fetchSemanticsNodes().isNotEmpty() }
        waitFor("Plejaden")
        // With the Sternhaufen filter on, Andromedagalaxie must be gone while Plejaden is listed.
        assertTrue(app.onAllNodes(hasText("Andromedagalaxie")).fetchSemanticsNodes().isEmpty())
        app.onNodeWithText("Suchen").performClick()
        // The only text field on screen is the search field opened by Suchen.
        app.onNode(hasSetTextAction()).performTextInput("Gibt es nicht")
        waitFor("Keine passenden Motive gefunden")
    }

    @Test
    fun selectedMotifGoesIntoTheProject() {
        openAtlas()
        app.onNodeWithText("Suchen").performClick()
        // The query is typed in lower case and by its German name, yet the result is listed as
        // Orion Nebula.
        app.onNode(hasSetTextAction()).performTextInput("orionnebel")
        app.onNodeWithText("Orion Nebula").performClick()
        atlasList().performScrollToNode(hasText("Motiv in die Fotoplanung übernehmen"))
        app.onNodeWithText("Motiv in die Fotoplanung übernehmen").performClick()
        // The motif id, the sky mode and the camera latitude all have to reach the current project
        // before its start time is read.
        waitForProject { it.celestialTargetId == "NGC1976" && it.astronomyMode == "STARS" && it.cameraLatitude == 51.1657 }
        assertEquals("22:00", store.currentProject()!!.captureStartTime)
        // The planner keeps the sky mode and its AR camera shows the motif.
        arCameraDevice(app.activity)
        // More than one node carries the text Licht; the first one is clicked.
        app.onAllNodesWithText("Licht")[0].performClick()
        app.onNodeWithText("◉  AR-Kamera").performScrollTo().performClick()
        waitFor("◉  Astrofotografie · AR-Kamera")
        // Opening the AR camera must leave the project in STARS mode.
        assertEquals("STARS", store.currentProject()!!.astronomyMode)
    }

    @Test
    fun detailShowsSourceCopiesCoordinatesAndPlans() {
        openAtlas()
        app.onNodeWithContentDescription("Echte astronomische Aufnahme: Andromedagalaxie").performClick()
        waitFor("Astronomische Details")
        // Back closes the detail first. The cluster image was cached by the list, so its source is the library page.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Dein Astro-Atlas")
        app.onNodeWithText("Sternhaufen").performClick()
        app.waitUntil(10_000) { app.onAllNodes(hasContentDescription("Echte NASA-Aufnahme: Hercules Globular Cluster M13")).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription("Echte NASA-Aufnahme: Hercules Globular Cluster M13").performClick()
        waitFor("Bildquelle öffnen")
        app.onNodeWithText("Bildquelle öffnen ↗").performClick()
        val opened = shadowOf(app.activity).nextStartedActivity.dataString
        // The source link must start with the address set in OUTSIDE_ADDRESS_SETTING followed by
        // /images.nasa.gov/. The link is the failure message, so a mismatch shows it.
        assertTrue(opened, opened!!.startsWith(System.getProperty(OUTSIDE_ADDRESS_SETTING)!! + "/images.nasa.gov/"))
        app.onNodeWithText("Astronomische Details").performScrollTo().performClick()
        app.onNodeWithText("Kopieren").performScrollTo().performClick()
        assertEquals("Himmelskoordinaten kopiert.", ShadowToast.getTextOfLatestToast())
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The copied text gives RA in hours and Dec in signed degrees, each with three decimals,
        // followed by the J2000 epoch.
        assertEquals("RA 16.695 h, Dec +36.460°, J2000", clip)
        app.onNodeWithText("Planung verwenden").performScrollTo().performClick()
        // Planung verwenden writes the open motif, M13 with id NGC6205, into the current project.
        waitForProject { it.celestialTargetId == "NGC6205" }
    }

    @Test
    fun arCameraTakesOverThePose() {
        // The sensor has to be registered before the AR camera starts listening, so it is added
        // before the atlas opens.
        val rotation = arCameraDevice(app.activity)
        openAtlas()
        app.onNodeWithContentDescription("Echte astronomische Aufnahme: Andromedagalaxie").performClick()
        app.onNodeWithText("AR-Kamera").performScrollTo().performClick()
        waitFor("Position übernehmen")
        // Held upright, the back camera looks north; the fix puts the observer in Munich.
        app.runOnUiThread { holdUprightInMunich(app.activity, rotation) }
        waitFor("Azimut auf geografisch Nord korrigiert")
        app.onNodeWithText("Position übernehmen").performScrollTo().performClick()
        // The latitude comes from the simulated location fix. The target comes from the
        // Andromedagalaxie detail that the camera was opened from.
        waitForProject { it.cameraLatitude == 48.137 && it.celestialTargetId == "NGC0224" }
        // Held upright, the camera looks at the horizon, so the stored tilt must be within 1° of
        // 0°.
        assertEquals(0.0, store.currentProject()!!.cameraTiltDegrees, 1.0)
    }
}
