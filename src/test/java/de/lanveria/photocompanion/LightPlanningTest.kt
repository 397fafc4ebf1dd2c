/*
 * Exercises the Sonne & Mond pane as a user would: stepping the date, the time slider, the map
 * overlay with its rays and draggable camera marker, long-press motif placement, the AR camera
 * dialog, the tabs, the project editor and the atlas. Each test opens the pane through openSunPane
 * or the same taps and acts on it. It then polls saved() until PhotoProjectStore holds the
 * expected value. The map tests move the MapLibre camera to 52.5, 13.4 at zoom 12. They use the
 * screen projection of that point as the origin for drawing checks and touches.
 */
package de.lanveria.photocompanion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The light planning pane (Sonne & Mond) of the current project, used as a user does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LightPlanningTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val project = berlinProject()

    @get:Rule(order = 0)
    val outside = shellStart()

    @get:Rule(order = 1)
    val seed = currentProject(project)

    @get:Rule(order = 2)
    val app = createAndroidComposeRule<MainActivity>()

    private fun saved() = PhotoProjectStore(context).project(project.id)!!

    /**
     * Allows 10 seconds, and idles the UI before each check.
     */
    private fun until(condition: () -> Boolean) = app.waitUntil(10_000) { app.waitForIdle(); condition() }

    /**
     * Matches substrings over the merged tree, and is true as soon as any node contains the text.
     */
    private fun shown(text: String) = app.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Returns only when both the time 20:15 and a sunrise label are on screen, so the pane's
     * computed data is ready.
     */
    private fun openSunPane() {
        app.onNodeWithText("Licht").performClick()
        app.onNodeWithText("Sonne & Mond").performClick()
        until { shown("20:15") && shown("Aufgang") }
    }

    @Test
    fun dateAndNowAreSavedAndReadBackWhenThePlannerOpensAgain() {
        openSunPane()
        // One press of › moves the planned date to 2026-06-22. The store must hold that date
        // before the activity is recreated.
        app.onNodeWithText("›").performClick()
        until { saved().plannedDate == "2026-06-22" }
        // The recreated activity comes back to the pane, which reads the moment from the project.
        app.activityRule.scenario.recreate()
        // The pane shows the date as dd.MM.yyyy, while the store keeps the ISO form.
        until { shown("22.06.2026") && shown("20:15") }
        app.onNodeWithText("Jetzt").performClick()
        // Today is taken in Europe/Berlin, the project's zone, because that is the date Jetzt is
        // expected to store.
        val today = ZonedDateTime.now(ZoneId.of("Europe/Berlin")).toLocalDate().toString()
        until { saved().plannedDate == today }
    }

    @Test
    fun theDaysSunDataShowAndTheSliderEndsAtMidnightOfTheNextDay() {
        openSunPane()
        // Berlin on the longest day: sunrise about 04:43, sunset about 21:33 (CEST).
        app.onNodeWithText("Aufgang 04:4", substring = true).assertExists()
        app.onNodeWithText("Untergang 21:3", substring = true).assertExists()
        app.onNodeWithText("Goldene Stunde", substring = true).assertExists()
        // SetProgress drives the slider straight to 1440, the number of minutes in a day. The
        // expected save is the next date at 00:00, which the pane shows as 24:00.
        app.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(1440f) }
        until { saved().plannedDate == "2026-06-22" && saved().captureStartTime == "00:00" }
        app.onNodeWithText("24:00").assertExists()
    }

    @Test
    fun theMapDrawsRaysAndMarkerAndDraggingTheMarkerMovesTheSite() {
        openSunPane()
        // Searches the activity's view tree from the decor view. The !! fails the test if no
        // overlay exists.
        val overlay = findView(CelestialMapOverlayView::class.java, app.activity.window.decorView)!!
        // Drawing and projection need both the computed sky state and the attached map.
        until { overlay.state != null && overlay.map != null }
        // The MapLibre map is driven from the main thread, hence runOnUiThread.
        app.runOnUiThread { overlay.map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(52.5, 13.4), 12.0)) }
        app.waitForIdle()
        // The screen pixel of the centred point, where the camera marker is expected.
        val origin = overlay.map!!.projection.toScreenLocation(LatLng(52.5, 13.4))
        val bitmap = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
        app.runOnUiThread { overlay.draw(Canvas(bitmap)) }
        // Copies every pixel into a flat array, row by row, giving width times height entries.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // Colours are matched exactly. One opaque pixel of the ray colour is enough, and blended
        // edge pixels are simply not counted.
        assertTrue("moon ray", pixels.any { it == android.graphics.Color.rgb(151, 203, 255) })
        assertTrue("sun ray", pixels.any { it == android.graphics.Color.rgb(241, 177, 103) })
        // An alpha above 200 at the origin pixel means the marker is drawn nearly opaque at the
        // camera site.
        assertTrue("camera marker", android.graphics.Color.alpha(bitmap.getPixel(origin.x.toInt(), origin.y.toInt())) > 200)

        val container = overlay.parent as ViewGroup
        // Drags straight up from the origin in 60-pixel steps to 120 pixels above it, repeating
        // the last point. Moving up on screen is moving north, so the latitude must rise above
        // 52.5 while the longitude stays at 13.4.
        app.runOnUiThread { touch(container, listOf(0f, -60f, -120f, -120f).map { origin.x to origin.y + it }) }
        until { (saved().cameraLatitude ?: 0.0) > 52.5 }
        assertEquals(13.4, saved().cameraLongitude!!, 1e-3)
    }

    @Test
    fun aLongPressPlacesTheMotifThatTheCameraThenFaces() {
        openSunPane()
        val overlay = findView(CelestialMapOverlayView::class.java, app.activity.window.decorView)!!
        until { overlay.map != null }
        app.runOnUiThread { overlay.map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(52.5, 13.4), 12.0)) }
        val origin = overlay.map!!.projection.toScreenLocation(LatLng(52.5, 13.4))
        val container = overlay.parent as ViewGroup
        val start = SystemClock.uptimeMillis()
        app.runOnUiThread {
            // A press 80 pixels above the origin. The looper is advanced by one second between
            // down and up, so the long-press timeout fires.
            container.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, origin.x, origin.y - 80f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            container.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, origin.x, origin.y - 80f, 0))
        }
        // The long press opens a dialog for the pressed point, and Übernehmen stores that point as
        // the motif.
        until { shown("Punkt auf der Karte") }
        app.onNodeWithText("Übernehmen").performClick()
        until { (saved().motifLatitude ?: 0.0) > 52.5 }
        // The motif lies straight north of the camera, so the azimuth must be 0 degrees within
        // half a degree.
        assertEquals(0.0, saved().cameraAzimuthDegrees, 0.5)
        app.onNodeWithText("Motiv entfernen").performScrollTo().performClick()
        until { saved().motifLatitude == null }
    }

    @Test
    fun aPoseTakenOverInTheArCameraIsSavedIntoTheProject() {
        // Set up before the pane opens. The returned rotation is handed to holdUprightInMunich
        // later.
        val rotation = arCameraDevice(app.activity)
        openSunPane()
        app.onNodeWithText("◉  AR-Kamera").performScrollTo().performClick()
        until { shown("Position übernehmen") }
        app.runOnUiThread { holdUprightInMunich(app.activity, rotation) }
        // Position übernehmen is pressed only after the dialog reports the north correction, so
        // the taken pose includes it.
        until { shown("Azimut auf geografisch Nord korrigiert") }
        app.onNodeWithText("Position übernehmen").performScrollTo().performClick()
        // Expected pose: 48.137 / 11.575, with a level tilt of about 0 degrees.
        until { saved().cameraLatitude == 48.137 }
        assertEquals(11.575, saved().cameraLongitude!!, 1e-9)
        assertEquals(0.0, saved().cameraTiltDegrees, 1.0)
    }

    @Test
    fun theArCameraDrawsALongMotifNameThatIsOutOfView() {
        // Seeds the project directly in the store with a 22:30 start and a star target at right
        // ascension 16.695 h and declination 36.46 degrees. The pane shows this moment once it is
        // opened.
        PhotoProjectStore(context).saveProject(project.copy(captureStartTime = "22:30", astronomyMode = "STARS", celestialTargetId = "NGC6205", celestialTargetName = "Hercules Globular Cluster", celestialRaHours = 16.695, celestialDecDegrees = 36.46))
        val rotation = arCameraDevice(app.activity)
        app.onNodeWithText("Licht").performClick()
        app.onNodeWithText("Sonne & Mond").performClick()
        until { shown("22:30") }
        app.onNodeWithText("◉  AR-Kamera").performScrollTo().performClick()
        until { shown("Position übernehmen") }
        app.runOnUiThread { holdUprightInMunich(app.activity, rotation) }
        until { shown("Azimut auf geografisch Nord korrigiert") }
        // At 22:30 M13 stands high in the south-east; its arrow's label is wider than the 320 dp screen.
        app.runOnUiThread {
            val dialog = ShadowDialog.getLatestDialog().window!!.decorView
            // No pixel is checked here: the dialog must draw completely without throwing.
            dialog.draw(Canvas(Bitmap.createBitmap(dialog.width, dialog.height, Bitmap.Config.ARGB_8888)))
        }
        app.onNodeWithText("Schließen").performClick()
        // Closing dismisses the dialog, so its button text disappears.
        until { !shown("Position übernehmen") }
    }

    @Test
    fun theMondTabShowsTheMoonWhenSonneWasChosen() {
        openSunPane()
        // Choosing Sonne hides the moon heading. After that, index 0 of the exact Mond matches is
        // the tab that brings the moon back.
        app.onNodeWithText("Sonne").performClick()
        until { !shown("☾ Mond") }
        app.onAllNodesWithText("Mond")[0].performClick()
        until { shown("☾ Mond") && saved().astronomyMode == "MOON" }
    }

    @Test
    fun aProjectActivatedInTheHubIsPlannedWithTheMomentTypedInItsEditor() {
        openSunPane()
        app.onNodeWithText("Fotospots").performClick()
        app.onNodeWithText("Projekte").performClick()
        app.onNodeWithText("＋ Neu").performClick()
        // Each field is found by its label and overwritten. The time is typed unpadded, as 7:15.
        for ((label, text) in listOf("Name" to "Polarlicht", "Datum" to "22.11.2025", "Aufnahme von" to "7:15")) {
            app.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
        }
        app.onNodeWithText("Speichern").performClick()
        until { shown("Aktivieren") }
        app.onNodeWithText("Aktivieren").performClick()
        // Several nodes read Licht, and index 0 is the one that opens the light tool.
        app.onAllNodesWithText("Licht")[0].performClick()
        until { shown("Projekt: Polarlicht") && shown("22.11.2025") && shown("07:15") }
        val polarlicht = { PhotoProjectStore(context).currentProject()!! }
        // The pane stores the time padded to 07:15 and the date in ISO form.
        assertEquals("2025-11-22" to "07:15", polarlicht().plannedDate to polarlicht().captureStartTime)

        // A moment set in the planner is the one the editor shows.
        app.onNodeWithText("›").performClick()
        until { polarlicht().plannedDate == "2025-11-23" }
        app.onNodeWithText("Fotospots").performClick()
        until { shown("Öffnen") }
        // The first Öffnen is expected to open Polarlicht's editor. That editor shows the moved
        // date, and shows the time as 7:15 again.
        app.onAllNodesWithText("Öffnen")[0].performClick()
        app.onNode(hasSetTextAction() and hasText("23.11.2025")).assertExists()
        app.onNode(hasSetTextAction() and hasText("7:15")).assertExists()
    }

    @Test
    fun theAtlasButtonOpensTheAtlasWithThePlannersMoment() {
        openSunPane()
        app.onNodeWithText("›").performClick()
        app.onNodeWithText("✦ Himmelsatlas").performScrollTo().performClick()
        // The atlas heading joins date and time with two spaces on each side of the dot. The date
        // reflects the › press.
        until { shown("22.06.2026  ·  20:15") }
        assertEquals("Europe/Berlin", saved().astronomyZoneId)
        // Going back from the atlas returns to the sun pane.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        until { shown("☼ Sonne") }
    }
}
