/*
 * Covers the exposure meter, the filter calculator and the analog film screens through
 * MainActivity, and calls createFilmLook directly. RepeatingSessionShadow stands in for the
 * camera2 capture session. Once the meter starts its repeating request, the test pushes frame
 * results with chosen exposure time, ISO and aperture through the frame callback. The rules start
 * StandInServer with no update published, mark the tour done and clear frame before the activity
 * launches. Each test opens a tool from the start screen and checks both the screen and what
 * PhotoProjectStore holds. A result saved into a project replaces that tool's line in the notes
 * and keeps the other lines.
 */
package de.lanveria.photocompanion

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.net.Uri
import android.os.Handler
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import de.lanveria.photocompanion.standin.StandInServer
import de.lanveria.photocompanion.standin.UpdateStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers

/**
 * The host's capture session keeps the repeating request, so a test can hand the meter the frame
 * results a camera would deliver.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class RepeatingSessionShadow : ShadowCameraCaptureSessionImpl() {
    /**
     * Does not start a repeating capture. Instead it stores in frame a function that builds a
     * TotalCaptureResult from exposure time in nanoseconds, ISO and aperture. That function posts
     * onCaptureCompleted for this session and request on the given handler, so the handler must
     * not be null.
     */
    @Implementation
    public override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback, handler: Handler?): Int {
        // The shadow's realObject is the session the meter holds, so the callback receives the
        // session it opened.
        val session = ReflectionHelpers.getField<CameraCaptureSession>(this, "realObject")
        frame = { nanos, iso, aperture ->
            val result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, nanos)
                .set(CaptureResult.SENSOR_SENSITIVITY, iso)
                .set(CaptureResult.LENS_APERTURE, aperture)
                .build()
            handler!!.post { callback.onCaptureCompleted(session, request, result) }
        }
        // The returned sequence id is always 1.
        return 1
    }

    companion object {
        @Volatile var frame: ((Long, Int, Float) -> Unit)? = null
    }
}

/** Exposure meter, filter calculator and analog film, used through the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [RepeatingSessionShadow::class])
class ToolScreensTest {
    @get:Rule(order = 0)
    val outside = object : ExternalResource() {
        override fun before() {
            StandInServer.start()
            // A null version code means no update is published, so no update offer covers the tool
            // screens.
            UpdateStandIn.versionCode = null
            markTourCompleted()
            // Clears a callback left by an earlier test, so the wait in the meter test only passes
            // once this test's meter has started.
            RepeatingSessionShadow.frame = null
        }
        override fun after() = StandInServer.stop()
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * The application context, used for system services, permissions and the store.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val store by lazy { PhotoProjectStore(context) }

    private fun currentProject(notes: String): PhotoProject =
        PhotoProject(name = "Leuchtturm", notes = notes).also { store.saveProject(it); store.setCurrentProjectId(it.id) }

    /**
     * Scrolls to the tile first, since a tile off screen cannot be clicked.
     */
    private fun openTool(title: String) = app.onNodeWithText(title).performScrollTo().performClick()

    /**
     * Runs the back press through the dispatcher on the UI thread.
     */
    private fun back() = app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Depth-first search for the first TextureView under view; the meter's preview is found this
     * way.
     */
    private fun textureIn(view: View): TextureView? = when (view) {
        is TextureView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textureIn(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun meterReadsTheCameraSolvesSavesAndOpensTheFilter() {
        // The old "Belichtungsmesser:" line must be replaced while the "Anfahrt 6 Uhr" line stays
        // in front of it.
        val project = currentProject("Anfahrt 6 Uhr\nBelichtungsmesser: alt")
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        // One back-facing camera with id "0" gives the meter a camera to open.
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        openTool("Belichtungsmesser")
        // The meter asks for the camera; the preview comes once it is granted.
        app.onNodeWithText("Kamera erlauben").assertExists()
        // Only the camera permission is requested.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList())
        // The permission is granted afterwards, and the button is pressed again so the meter tries
        // once more.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        app.onNodeWithText("Kamera erlauben").performClick()
        app.waitForIdle()
        app.runOnUiThread {
            val texture = textureIn(app.activity.window.decorView)!!
            val surface = SurfaceTexture(false)
            texture.setSurfaceTexture(surface)
            // Robolectric gives the TextureView no surface, so one is attached and the listener is
            // told it is available, which lets the meter open the camera.
            texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, texture.width, texture.height)
        }
        // The camera opens on the main looper, as on a device; waiting lets it run.
        app.waitUntil(5_000) { app.waitForIdle(); RepeatingSessionShadow.frame != null }
        // 8 ms at ISO 100 and f/1.8 gives EV = log2(1.8² / 0.008) = log2(405) ≈ 8.66, shown as 8,7
        // EV; 0.008 s is 1/125 s.
        RepeatingSessionShadow.frame!!(8_000_000L, 100, 1.8f)
        app.waitUntil(5_000) { app.onAllNodes(hasText("8,7 EV")).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("1/125 s").assertExists()
        // HOLD keeps the reading while the light changes.
        app.onNodeWithText("Spot").performClick()
        app.onNodeWithText("HOLD").performClick()
        app.waitForIdle()
        // This frame is about four times as long (33 ms), so it would read roughly two stops
        // darker, but HOLD keeps 1/125 s.
        RepeatingSessionShadow.frame!!(33_000_000L, 100, 1.8f)
        // Gives the frame time to arrive before checking that the held reading is unchanged.
        Thread.sleep(300)
        app.onNodeWithText("1/125 s").assertExists()
        // At 8.66 EV and f/8 the time is 64 / 405 ≈ 0.158 s, listed as 1/6 s.
        app.onNodeWithText("f/8 · 1/6 s · ISO 100").performScrollTo()
        app.onNode(hasText("Blende") and hasClickAction()).performScrollTo().performClick()
        app.onNodeWithText("f/1,8 · 1/125 s · ISO 100").performScrollTo()
        app.onNodeWithText("In Planung übernehmen").performScrollTo().performClick()
        app.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Belichtung in die aktuelle Fotoplanung übernommen." }
        // The new meter line takes the old line's place after "Anfahrt 6 Uhr".
        assertEquals("Anfahrt 6 Uhr\nBelichtungsmesser: f/1,8 · 1/125 s · ISO 100 · 8,7 EV", store.project(project.id)!!.notes)
        app.onNode(hasText("Filterrechner") and hasClickAction()).performScrollTo().performClick()
        // The filter calculator opened from the meter uses the f/8 row of the reading as its base.
        app.onNodeWithText("Basis aus Messung: 8,7 EV · f/8 · ISO 100 · 1/6 s").performScrollTo()
        // Back returns from the filter calculator to the meter.
        back()
        app.onNodeWithText("In Planung übernehmen").performScrollTo()
    }

    @Test
    fun filterCombinesNdAndCplAndReplacesItsPlanningLine() {
        // The old Filterrechner line comes first. After saving, it is gone and the new line
        // follows Motiv Leuchtturm.
        val project = currentProject("Filterrechner: alt\nMotiv Leuchtturm")
        // An accessory of the user's own with specification ND64 is offered by its name in the ND
        // picker.
        val stopper = PhotoAccessory(name = "Big Stopper", specification = "ND64").also(store::saveAccessory)
        openTool("Filterrechner")
        app.onNodeWithText("ND-Filter hinzufügen").performScrollTo().performClick()
        app.onNodeWithText("ND-Stärke wählen").assertExists()
        app.onNodeWithText("ND1000").performClick()
        app.onNodeWithText("ND-Filter hinzufügen").performScrollTo().performClick()
        app.onNodeWithText("Big Stopper").performClick()
        app.onNodeWithText("Allgemeiner CPL-Polfilter").performScrollTo().performClick()
        // At 0° the CPL cuts reflections by 0 %.
        app.onNodeWithText("0° · Reflexionen −0 %").performScrollTo()
        // 17.5 stops on 1/125 s give 0.008 × 2^17.5 ≈ 1483 s, which is 24 min 43 s.
        app.onNodeWithText("Belichtungszeit: 24 min 43 s").performScrollTo()
        app.onNodeWithText("Ergebnis bewusst in Fotoplanung übernehmen").performScrollTo().performClick()
        app.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Filterberechnung in der Fotoplanung gespeichert." }
        val saved = store.project(project.id)!!
        assertEquals("Motiv Leuchtturm\nFilterrechner: ND1000 + Big Stopper + CPL 0° · 17,5 Stufen · 1/125 s → 24 min 43 s", saved.notes)
        // Only the Big Stopper accessory is linked; the ND1000 chosen from the picker and the
        // general CPL add no ids.
        assertEquals(setOf(stopper.id), saved.accessoryIds)
        // Opened from Start, it returns to Start.
        app.onNodeWithText("Deine Werkzeuge").assertExists()
    }

    @Test
    fun filmCatalogueOpensAProfileThatBackCloses() {
        openTool("Analog & Film")
        // All three film groups must be listed.
        listOf("Farbnegativfilme", "Schwarzweißfilme", "Diafilme").forEach { app.onNodeWithText(it).performScrollTo() }
        app.onNodeWithText("Ilford HP5 Plus 400").performScrollTo().performClick()
        app.onNodeWithText("Analog-Tipp").performScrollTo()
        app.onNodeWithText("Lässt sich problemlos auf ISO 1600 pushen, wenn das Licht knapp wird.").assertExists()
        // The first back closes the film profile and leaves the catalogue; the second back returns
        // to the start screen.
        back()
        app.onNodeWithText("Diafilme").performScrollTo()
        back()
        app.onNodeWithText("Deine Werkzeuge").assertExists()
    }

    @Test
    fun filmLookOfAnOwnPhotoIsSavedAsNewJpeg() {
        val photo = File(context.cacheDir, "meadow.png")
        // A 40 × 30 PNG in one plain colour, written to the cache, is the photo picked below.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 60, 40)) }
            .let { bitmap -> photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        openTool("Analog & Film")
        app.onNodeWithText("Kodak Portra 400").performScrollTo().performClick()
        val activity = shadowOf(app.activity)
        // Clicks the picker button, takes the intent the activity started for a result and answers
        // it with uri, as a picker would.
        fun pick(uri: Uri) {
            app.onNodeWithText("Eigenes Foto wählen").performScrollTo().performClick()
            val request = activity.nextStartedActivityForResult.intent
            app.runOnUiThread { activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri)) }
        }
        // A file that does not exist must bring up the open error instead of a preview.
        pick(Uri.fromFile(File(context.cacheDir, "missing.jpg")))
        app.waitUntil(5_000) { app.onAllNodes(hasText("Das ausgewählte Bild konnte nicht geöffnet werden.")).fetchSemanticsNodes().isNotEmpty() }
        pick(Uri.fromFile(photo))
        app.waitUntil(5_000) { app.onAllNodes(hasContentDescription("Filmlook")).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("Als neue Bilddatei speichern").performScrollTo().performClick()
        val create = activity.nextStartedActivityForResult.intent
        // The create-document request suggests portra_400-filmlook.jpg as the file name.
        assertEquals("portra_400-filmlook.jpg", create.getStringExtra(Intent.EXTRA_TITLE))
        val target = Uri.parse("content://documents/portra-look.jpg")
        val written = ByteArrayOutputStream()
        // Bytes written to target end up in written, so the test can see that an image was saved.
        shadowOf(context.contentResolver).registerOutputStream(target, written)
        app.runOnUiThread { activity.receiveResult(create, Activity.RESULT_OK, Intent().setData(target)) }
        app.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Filmlook als neue Bilddatei gespeichert." }
        assertTrue(written.size() > 0)
    }

    @Test
    fun filmLookFollowsTheKindOfFilm() {
        val photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 120, 200)) }
        // The films built here differ only in type; every other catalogue field is fixed.
        fun film(type: CatalogFilmType) = AnalogCatalogFilm("f", "M", "N", type, "ISO 100", 0, "", "", "", listOf(FilmTrait("Körnung", 3, "")))
        val grey = createFilmLook(photo, film(CatalogFilmType.BLACK_AND_WHITE))
        assertNotEquals(photo, grey)
        // Black-and-white output must be grey in every pixel of the 8 × 8 image.
        for (x in 0 until 8) for (y in 0 until 8) grey.getPixel(x, y).let { assertTrue(Color.red(it) == Color.green(it) && Color.green(it) == Color.blue(it)) }
        // Negatives warm the image: red gains on blue compared with a slide of the same photo.
        val negative = createFilmLook(photo, film(CatalogFilmType.COLOR_NEGATIVE)).getPixel(4, 4)
        val slide = createFilmLook(photo, film(CatalogFilmType.SLIDE)).getPixel(4, 4)
        // The same bluish photo must come out warmer as a negative than as a slide.
        assertTrue(Color.red(negative) - Color.blue(negative) > Color.red(slide) - Color.blue(slide))
        // The source bitmap keeps its colour, and the result is a different object, so
        // createFilmLook leaves its input unchanged.
        assertEquals(Color.rgb(40, 120, 200), photo.getPixel(0, 0))
    }
}
