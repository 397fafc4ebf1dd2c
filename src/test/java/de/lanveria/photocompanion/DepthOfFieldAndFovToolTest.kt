package de.lanveria.photocompanion

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import de.lanveria.photocompanion.standin.StandInServer
import de.lanveria.photocompanion.standin.UpdateStandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Schärfentiefe and Bildwinkel tools with gear from the store, used from the home tiles. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DepthOfFieldAndFovToolTest {
    /**
     * lazy delays creating the store until before() first uses it, once Robolectric has an
     * application context.
     */
    private val store by lazy { PhotoProjectStore(ApplicationProvider.getApplicationContext<Context>()) }
    private val fuji = CameraProfile(kind = CameraKind.DIGITAL, manufacturer = "Fujifilm", model = "X-T4", format = "APS-C", sensorWidthMm = 23.5, sensorHeightMm = 15.6)
    private val nikon = CameraProfile(kind = CameraKind.DIGITAL, manufacturer = "Nikon", model = "Z6", format = "Vollformat", sensorWidthMm = 36.0, sensorHeightMm = 24.0)
    private val zoom = LensProfile(manufacturer = "Nikon", model = "Z 24-70 2.8", kind = LensKind.ZOOM, minimumFocalLengthMm = 24.0, maximumFocalLengthMm = 70.0, maximumAperture = 2.8)

    @get:Rule(order = 0)
    val outside = object : ExternalResource() {
        override fun before() {
            StandInServer.start()
            // versionCode lives on a shared object, so it is reset here and a value left by
            // another test cannot leak in.
            UpdateStandIn.versionCode = null
            markTourCompleted()
            store.saveCamera(fuji)
            store.saveCamera(nikon)
            store.saveLens(zoom)
        }
        override fun after() = StandInServer.stop()
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * The index follows tree order. A new slider placed earlier on the screen would shift every
     * index used below.
     */
    private fun slider(index: Int): SemanticsNodeInteraction = app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index]

    private fun SemanticsNodeInteraction.slideTo(value: Float) =
        performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    @Test
    fun depthOfFieldFollowsGearAndSliders() {
        app.onNodeWithText("Schärfentiefe").performScrollTo().performClick()
        app.onNodeWithText("Equipment").performClick()
        app.onNodeWithText("Nikon Z6").performClick()
        app.onNodeWithText("Nikon Z6 · Nikon Z 24-70 2.8").assertExists()
        // Progress 0 must match f/2.8, the zoom's widest aperture.
        slider(0).slideTo(0f)          // f/2.8, the lens maximum
        slider(1).slideTo(50f)         // 50 mm
        // On the log scale the distance is 0.25·400^p metres: 0.25·400^0.41474 ≈ 0.25·12 = 3 m.
        slider(2).slideTo(0.41474f)    // 3 m on the 0.25–100 m log scale
        app.onNodeWithText("f/2,8").assertExists()
        app.onNodeWithText("2,74 m").performScrollTo()
        app.onNodeWithText("3,32 m").assertExists()
        app.onNodeWithText("58 cm").assertExists()
        slider(2).slideTo(1f)          // 100 m, beyond the hyperfocal distance of about 31 m
        // Two readouts show Unendlich, in line with calculateDepthOfField returning no far limit
        // and no total past the hyperfocal distance.
        assertEquals(2, app.onAllNodesWithText("Unendlich").fetchSemanticsNodes().size)
    }

    @Test
    fun fieldOfViewIsWrittenIntoTheProject() {
        app.onNodeWithText("Bildwinkel · FOV").performScrollTo().performClick()
        app.onNodeWithText("Nikon Z6").performScrollTo().performClick()
        slider(0).slideTo(50f)
        app.onNodeWithText("39,6°").performScrollTo()
        app.onNodeWithText("Hochformat").performScrollTo().performClick()
        // In portrait the horizontal angle spans the 24 mm side, 2·atan(12/50) ≈ 27.0°. The 46.8°
        // is across the 43.27 mm diagonal.
        app.onNodeWithText("27,0°").performScrollTo()
        app.onNodeWithText("46,8°").assertExists()
        app.onNodeWithText("In Planung übernehmen").performScrollTo().performClick()
        // Saving may finish after the click, so the test waits for a current project before
        // reading it.
        app.waitUntil(5_000) { store.currentProject() != null }
        val project = store.currentProject()!!
        assertEquals(nikon.id, project.cameraId)
        assertEquals(zoom.id, project.lensId)
        assertEquals(50.0, project.plannedFocalLengthMm!!, 0.0)
        assertEquals(ImageOrientation.PORTRAIT, project.orientation)
    }
}
