/*
 * UI tests of the Kamera section in the photo planner, run against a real MapLibre map under
 * native graphics. Three ordered rules prepare it: shellStart, then currentProject with a project
 * facing 135° and a seed block that stores two cameras, two lenses each tied to one camera, and
 * one accessory, then the activity. Tests act through Compose text nodes, and through touch
 * sequences sent to the parent of CameraPlanOverlayView. They then read results back from
 * PhotoProjectStore via saved(). Each outcome is awaited with until, not assumed once a click
 * returns.
 */
package de.lanveria.photocompanion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasImeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.input.ImeAction
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The planner's Kamera section: spot or place, direction on the map, gear, accessories and the tool hand-overs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraPlanningTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store by lazy { PhotoProjectStore(context) }
    /**
     * The two cameras get distinct createdAt values so their order in the list is fixed; the gear
     * hub test depends on it.
     */
    private val fuji = CameraProfile(kind = CameraKind.DIGITAL, manufacturer = "Fujifilm", model = "X-T4", format = "APS-C", sensorWidthMm = 23.5, sensorHeightMm = 15.6, createdAt = 1_000)
    private val nikon = CameraProfile(kind = CameraKind.DIGITAL, manufacturer = "Nikon", model = "Z6", format = "Vollformat", sensorWidthMm = 36.0, sensorHeightMm = 24.0, createdAt = 2_000)
    /**
     * compatibleCameraIds ties each lens to one camera, which lets the gear hub test check that
     * the other camera's lens is filtered out.
     */
    private val nikkor = LensProfile(manufacturer = "Nikon", model = "Z 50 1.8", kind = LensKind.PRIME, minimumFocalLengthMm = 50.0, maximumFocalLengthMm = 50.0, maximumAperture = 1.8, compatibleCameraIds = setOf(nikon.id))
    private val fujinon = LensProfile(manufacturer = "Fujifilm", model = "XF 35", kind = LensKind.PRIME, minimumFocalLengthMm = 35.0, maximumFocalLengthMm = 35.0, maximumAperture = 1.4, compatibleCameraIds = setOf(fuji.id))
    private val filter = PhotoAccessory(manufacturer = "Haida", name = "ND64")
    /**
     * Starting at 135° means both later results, 0° and about 270°, show up as real changes.
     */
    private val project = berlinProject().copy(cameraAzimuthDegrees = 135.0)

    @get:Rule(order = 0)
    val outside = shellStart()

    /**
     * Order 1 places this seeding between the outside rule and the activity launch, so the gear is
     * stored before MainActivity reads it.
     */
    @get:Rule(order = 1)
    val seed = currentProject(project) {
        store.saveCamera(fuji)
        store.saveCamera(nikon)
        store.saveLens(nikkor)
        store.saveLens(fujinon)
        store.saveAccessory(filter)
    }

    @get:Rule(order = 2)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * The !! makes a missing project fail the test at once.
     */
    private fun saved() = store.project(project.id)!!

    /**
     * Running waitForIdle inside the condition lets Compose and the main looper advance between
     * polls, for up to ten seconds.
     */
    private fun until(condition: () -> Boolean) = app.waitUntil(10_000) { app.waitForIdle(); condition() }

    /**
     * Uses substring matching. It is true as soon as any node contains the text.
     */
    private fun shown(text: String) = app.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun openCameraSection(withGear: Boolean = false) {
        // Stores the camera, lens and 50 mm before the planner opens, so the section loads them
        // with the project.
        if (withGear) store.saveProject(project.copy(cameraId = nikon.id, lensId = nikkor.id, plannedFocalLengthMm = 50.0))
        app.onNodeWithText("Fotoplanung").performScrollTo().performClick()
        app.onNodeWithText("Kamera").performScrollTo().performClick()
        // The coordinate text 52.50000 marks the section as loaded before any step acts on it.
        until { shown("52.50000") }
    }

    private fun drag(view: View, points: List<Pair<Float, Float>>) {
        // Sends the touch sequence on the UI thread, then waits for idle so the resulting map and
        // store changes can settle.
        app.runOnUiThread { touch(view, points) }
        app.waitForIdle()
    }

    @Test
    fun aSearchedPlaceBecomesTheSpotAndNorthSetsTheDirection() {
        openCameraSection()
        // Clicking the coordinate line opens the spot or place search.
        app.onNodeWithText("52.50000", substring = true).performClick()
        app.onNode(hasSetTextAction() and hasText("Fotospot oder Ort suchen")).performTextInput("Hamburg")
        // Results are marked ⌖ and the chosen place ⚑, which the next steps match on.
        app.onNode(hasImeAction(ImeAction.Search)).performImeAction()
        until { shown("⌖  Hamburg") }
        app.onNodeWithText("⌖  Hamburg", substring = true).performClick()
        app.onNodeWithText("⚑  Hamburg", substring = true).assertExists()
        // The map moves to the chosen place.
        val map = findView(CameraPlanOverlayView::class.java, app.activity.window.decorView)!!.map!!
        // Compares within 1e-6 because the map position is a double, and zoom 13 is checked
        // exactly.
        until { Math.abs(map.cameraPosition.target!!.latitude - 53.550341) < 1e-6 && map.cameraPosition.zoom == 13.0 }
        app.onNodeWithText("Norden").performClick()
        app.onNodeWithText("Speichern").performClick()
        // The planner's auto-save already wrote the place with the old direction; the saved plan faces north.
        until { saved().cameraLatitude == 53.550341 && saved().cameraAzimuthDegrees == 0.0 }
    }

    @Test
    fun theMarkerMovesTheCameraAndTheSectorTurnsIt() {
        openCameraSection(withGear = true)
        val overlay = findView(CameraPlanOverlayView::class.java, app.activity.window.decorView)!!
        // Waits for both the map and the field of view, since the sector cannot be drawn without
        // fovDegrees.
        until { overlay.map != null && overlay.plan?.fovDegrees != null }
        // A fixed map camera makes the screen position of LatLng(52.5, 13.4) predictable.
        app.runOnUiThread { overlay.map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(52.5, 13.4), 12.0)) }
        app.waitForIdle()
        // Touches go to the overlay's parent container, not to the overlay itself.
        val container = overlay.parent as ViewGroup
        val origin = overlay.map!!.projection.toScreenLocation(LatLng(52.5, 13.4))
        // Starts on the marker and moves 40 px to the right, so the saved longitude must end up
        // east of 13.4.
        drag(container, listOf(origin.x to origin.y, origin.x + 20f to origin.y, origin.x + 40f to origin.y, origin.x + 40f to origin.y))
        until { (saved().cameraLongitude ?: 0.0) > 13.4 }

        app.onNodeWithText("◎  Auf Karte ausrichten").performScrollTo().performClick()
        until { shown("KAMERAPUNKT · DREIECK ZIEHEN") }
        // The new camera point is read back from the plan and turned into screen coordinates.
        val camera = overlay.plan!!.let { overlay.map!!.projection.toScreenLocation(LatLng(it.latitude!!, it.longitude!!)) }
        val bitmap = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
        app.runOnUiThread { overlay.draw(Canvas(bitmap)) }
        // The sector points south-east (135°) from the camera; a drag to the west turns it there.
        assertTrue("sector drawn", android.graphics.Color.alpha(bitmap.getPixel((camera.x + 40f).toInt(), (camera.y + 40f).toInt())) > 0)
        // Starts inside the sector and ends 60 px left of the camera, which points the sector
        // west, at 270°.
        drag(container, listOf(camera.x + 40f to camera.y + 40f, camera.x to camera.y + 60f, camera.x - 60f to camera.y, camera.x - 60f to camera.y))
        app.onNodeWithText("Übernehmen").performClick()
        // Allows 1° of slack around 270°, since the angle comes from pixel positions.
        until { Math.abs(saved().cameraAzimuthDegrees - 270.0) < 1.0 }
    }

    @Test
    fun theGearHubHandsACameraAndACompatibleLensToThePlan() {
        openCameraSection()
        app.onNodeWithText("Ausrüstung").performScrollTo().performClick()
        app.onNodeWithText("Ausrüstung öffnen").performClick()
        until { shown("Nikon Z6") && shown("Fujifilm X-T4") }
        // Cameras are listed newest first: the Nikon, then the Fujifilm.
        app.onAllNodesWithText("Wählen")[0].performClick()
        until { shown("Nikon Z 50 1.8") }
        // The lens tied only to the other camera must not be offered.
        assertTrue(app.onAllNodesWithText("Fujifilm XF 35").fetchSemanticsNodes().isEmpty())
        app.onNodeWithText("Wählen").performClick()
        // The summary shows the angle of view rounded: 39.6° for 36 mm at 50 mm is shown as 40°.
        until { shown("Nikon Z6 · Nikon Z 50 1.8 · 50 mm · Bildwinkel 40°") }
        app.onNodeWithText("Speichern").performScrollTo().performClick()
        until { saved().lensId == nikkor.id }
        assertEquals(nikon.id, saved().cameraId)
        assertEquals(50.0, saved().plannedFocalLengthMm!!, 0.0)
    }

    @Test
    fun accessoriesTickedForTheTourAreSavedWithThePlan() {
        openCameraSection()
        app.onNodeWithText("Ausrüstung").performScrollTo().performClick()
        app.onNodeWithText("Ausrüstung für diese Fototour").assertExists()
        until { shown("Haida ND64") }
        app.onNodeWithText("Haida ND64").performClick()
        app.onNodeWithText("Fertig").performClick()
        app.onNodeWithText("Speichern").performScrollTo().performClick()
        // Set equality requires exactly the ticked accessory, nothing more.
        until { saved().accessoryIds == setOf(filter.id) }
    }

    @Test
    fun fieldOfViewAndDepthOfFieldOpenWithThePlanAndComeBack() {
        openCameraSection(withGear = true)
        app.onNodeWithText("Bildwinkel").performScrollTo().performClick()
        // 2·atan(18/50) ≈ 39.6°, shown with a German decimal comma.
        until { shown("39,6°") }
        app.onNodeWithText("In Planung übernehmen").performScrollTo().performClick()
        until { shown("Bildwinkel 40°") && shown("Schärfentiefe berechnen") }
        app.onNodeWithText("Schärfentiefe berechnen", substring = true).performScrollTo().performClick()
        until { shown("Nikon Z6 · Nikon Z 50 1.8") }
        // Back returns to the planner, so the next tool is opened from the same section.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.onNodeWithText("ND- & CPL-Filter berechnen", substring = true).performScrollTo().performClick()
        until { shown("ND- und CPL-Filter") }
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        until { shown("Bildwinkel 40°") }
    }
}
