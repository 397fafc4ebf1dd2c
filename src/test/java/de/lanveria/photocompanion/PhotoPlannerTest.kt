/*
 * Tests the Fotoplanung tool end to end under Robolectric. It covers the section tabs and drawer,
 * the MapLibre map with its layer choice and spot flags, and creating and editing spots with
 * dictation and photos. It also covers the spot gallery, place and spot search, and soft deletion
 * in PhotoSpotStore. Tests write spots through store first, and openPlanner then recreates the
 * activity and opens the tool. Helpers find Android views by walking the window's view tree and
 * answer photo-picker requests through Robolectric's activity shadow. They poll with until,
 * because saves and map callbacks land later.
 */
package de.lanveria.photocompanion

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.RasterSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoPlannerTest {
    /**
     * Order 0 runs first, so the shell start is set up before the Compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0)
    val outside = shellStart()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so each test builds the store when it first writes or reads spots.
     */
    private val store by lazy { PhotoSpotStore(context) }

    /** Opens the tool "Fotoplanung" from Home (after a restart, so spots stored by the test load). */
    private fun openPlanner(section: String? = null) {
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Fotoplanung").performScrollTo().performClick()
        rule.waitForIdle()
        // section is a tab label such as Fotospots or Suche. With null, the tool stays on the tab
        // it opens with.
        if (section != null) rule.onNodeWithText(section).performClick()
        rule.waitForIdle()
    }

    /** Waits, running the main looper's queued work too, until [condition] holds. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(8_000) {
        rule.waitForIdle()
        condition()
    }

    /**
     * Matches the exact text, and the wait ends once any node shows it.
     */
    private fun waitForText(text: String) = until {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun photo(name: String): Uri {
        // Uses a fixed file per name in the cache folder, so a second call with the same name
        // overwrites the earlier picture.
        val file = File(context.cacheDir, "$name.jpg")
        // Writes a blank 64×48 bitmap as a JPEG at quality 90. use closes the stream even if
        // compressing fails.
        file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    private fun <T : View> views(type: Class<T>): List<T> {
        val found = mutableListOf<T>()
        // Walks depth-first from the decor view. A matching ViewGroup is collected and its
        // children are still searched, so results come in tree order.
        fun walk(view: View) {
            if (type.isInstance(view)) found += type.cast(view)!!
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(rule.activity.window.decorView)
        return found
    }

    /**
     * single() fails the test unless exactly one MapView is in the window.
     */
    private fun mapView(): MapView = views(MapView::class.java).single()

    /**
     * Matches on the flag's label, and gives null while no such flag has been added.
     */
    private fun flag(label: String): FlagView? = views(FlagView::class.java).firstOrNull { it.flag.label == label }

    /** Answers the photo picker that the last tap opened with the given pictures. */
    private fun pickPhotos(vararg uris: Uri) {
        val shadow = shadowOf(rule.activity)
        // The intent that the last tap launched for a result; the shadow is expected to hold one.
        val request = shadow.nextStartedActivityForResult
        val data = Intent().setData(uris.first())
        // Extra pictures also go into ClipData. With three uris, the data Uri is the first, and
        // the clip holds the first, second and third.
        if (uris.size > 1) {
            data.clipData = android.content.ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
        }
        // Delivers RESULT_OK to the activity as if the picker had returned.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
        rule.waitForIdle()
    }

    @Test
    fun sectionTabsSwitchTheSectionsAndTheMenuOpensTheDrawer() {
        openPlanner()
        rule.onNodeWithText("Suche").performClick()
        rule.onNodeWithText("Fotospots durchsuchen").assertExists()
        rule.onNodeWithText("Fotospots").performClick()
        rule.onNodeWithText("Noch keine Fotospots. Halte die Karte gedrückt, um einen Fotospot anzulegen.").assertExists()
        rule.onNodeWithText("Karte").performClick()
        // The map tab shows the attribution of its default layer.
        rule.onNodeWithText("© OpenStreetMap contributors").assertExists()
        rule.onNodeWithContentDescription("Menü").performClick()
        rule.onNodeWithText("Meine Ausrüstung").assertIsDisplayed()
    }

    @Test
    fun mapShowsLayersAndFlagsAndStartsSpotsOnLongPress() {
        store.save(PhotoSpot(name = "Bastei", latitude = 50.962, longitude = 14.074, status = SpotStatus.VISITED))
        openPlanner()
        until { flag("Bastei")?.visibility == View.VISIBLE }
        // The flag is tinted with the VISITED status colour, compared as an Int.
        assertEquals(SpotStatus.VISITED.hexColor.toInt(), flag("Bastei")!!.flagColor)

        rule.onNodeWithContentDescription("Kartenebene").performClick()
        rule.onNodeWithText("Gelände / Topografie").performClick()
        waitForText(MapLayer.TOPOGRAPHIC.attribution)
        // Polls the raster source until its single tile URL is the OpenTopoMap template.
        until {
            var tiles: List<String>? = null
            // getMapAsync delivers its callback through the main looper, so idling the looper
            // fills tiles within the same poll. Until then, tiles stays null.
            mapView().getMapAsync { tiles = (it.style?.getSource("planner-raster") as? RasterSource)?.tileSet?.tiles }
            ShadowLooper.idleMainLooper()
            tiles?.single()?.endsWith("/tile.opentopomap.org/{z}/{x}/{y}.png") == true
        }

        // Flags are Android views, so the click goes through View.performClick on the UI thread.
        rule.runOnUiThread { flag("Bastei")!!.performClick() }
        waitForText("Besucht")
        rule.onNodeWithText("Schließen").performClick()

        // A long-press on the map, away from the flag, starts a new spot there.
        val view = mapView()
        val down = SystemClock.uptimeMillis()
        rule.runOnUiThread {
            // Down, one second of looper time, then up at the same point 40,40, which makes a long
            // press.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 40f, 40f, 0))
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 40f, 40f, 0))
        }
        waitForText("Neuer Fotospot")
    }

    @Test
    fun editorSavesSpotWithDictatedNoteAndPhoto() {
        // RECORD_AUDIO is granted, and a service answering RecognitionService.SERVICE_INTERFACE is
        // registered, so the device appears to offer speech recognition.
        shadowOf(rule.activity.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val recognition = ComponentName(context.packageName, "FakeSpeechRecognizerService")
        shadowOf(context.packageManager).apply {
            addServiceIfNotPresent(recognition)
            addIntentFilterForService(recognition, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        openPlanner()
        val view = mapView()
        val down = SystemClock.uptimeMillis()
        rule.runOnUiThread {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 60f, 60f, 0))
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 60f, 60f, 0))
        }
        waitForText("Neuer Fotospot")
        rule.onNodeWithText("Name des Fotospots").performTextInput("Nebelwiese")
        rule.onNodeWithText("Unsicher").performScrollTo().performClick()
        rule.onNodeWithText("☼ Sonnenaufgang").performScrollTo().performClick()
        rule.onNodeWithText("≋ Wasser / Wasserfälle").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Hauptmotiv Sonnenaufgang").performScrollTo().performClick()
        rule.onNodeWithText("Notiz tippen oder einsprechen").performScrollTo().performTextInput("Früh da sein.")
        rule.onNodeWithContentDescription("Notiz einsprechen").performScrollTo().performClick()
        rule.waitForIdle()
        rule.runOnUiThread {
            // Feeds the recognizer one result. The test expects it appended after the typed note
            // with a space, giving Früh da sein. Nebel im Tal.
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
                android.os.Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Nebel im Tal")) }
            )
        }
        rule.onNodeWithContentDescription("Diktat beenden").performScrollTo().performClick()
        rule.onNodeWithText("▧ Eigene Fotos wählen").performScrollTo().performClick()
        pickPhotos(photo("wiese"))
        rule.onNodeWithText("1 Foto(s) gewählt").assertExists()
        rule.onNodeWithText("Speichern").performScrollTo().performClick()

        // Waits for the stored photo and the new flag, which are the last effects of saving.
        until { store.allImages().size == 1 && flag("Nebelwiese") != null }
        val saved = store.allSpots().single()
        assertEquals(SpotStatus.UNSURE, saved.status)
        // Both chosen motifs are kept, with Sonnenaufgang as the main motif.
        assertEquals(setOf(SpotMotif.SUNRISE, SpotMotif.WATERFALL), saved.motifs)
        assertEquals(SpotMotif.SUNRISE, saved.mainMotif)
        assertEquals("Früh da sein. Nebel im Tal", saved.notes)
        rule.onNodeWithText("Fotospots").performClick()
        rule.onNodeWithText("Nebelwiese").assertExists()
        rule.onNodeWithText("Suche").performClick()
        // Search also matches note text: Tal is found in the dictated part of the note.
        rule.onNodeWithText("Fotospots durchsuchen").performTextInput("Tal")
        rule.onNodeWithText("Nebelwiese").assertExists()
    }

    @Test
    fun spotDetailEditsDeletesAndKeepsItsGallery() {
        val spot = PhotoSpot(name = "Leuchtturm", latitude = 54.1, longitude = 12.1)
        store.save(spot)
        val first = store.savePhoto(spot.id, photo("a"))
        val second = store.savePhoto(spot.id, photo("b"))
        openPlanner("Fotospots")
        // Searched in the unmerged tree, where the photo's tag stays on its own node.
        rule.onNodeWithTag("spot-photo:${first.id}", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("Leuchtturm").performClick()
        waitForText("Bilder (2)")

        // Only one photo offers this action, the non-preferred second one, because the first saved
        // photo starts as preferred.
        rule.onNodeWithContentDescription("Als Titelbild festlegen").performClick()
        until { store.allImages().single { it.isPreferred }.id == second.id }
        rule.onNodeWithTag("spot-photo:${first.id}", useUnmergedTree = true).performClick()
        rule.onNodeWithTag("photo-preview:${first.id}").assertExists()
        // Several Schließen buttons exist, and the preview's button is the last one.
        rule.onAllNodesWithText("Schließen").onLast().performClick()
        // Index 1 removes the second photo, which is now preferred. The preferred role then falls
        // back to the first photo.
        rule.onAllNodesWithContentDescription("Bild entfernen")[1].performClick()
        rule.onNodeWithText("Bild entfernen?").assertExists()
        rule.onNodeWithText("Entfernen").performClick()
        until { store.allImages().map { it.id } == listOf(first.id) && store.allImages().single().isPreferred }
        rule.onNodeWithText("+ Bilder").performClick()
        pickPhotos(photo("c"))
        // Adding one picture brings the count back to two.
        waitForText("Bilder (2)")

        rule.onNodeWithText("Bearbeiten").performClick()
        rule.onNodeWithText("Fotospot bearbeiten").assertExists()
        // The name field is found by its current text and replaced in place.
        rule.onNode(hasSetTextAction() and hasText("Leuchtturm")).performTextReplacement("Leuchtturm Nord")
        rule.onNodeWithText("Speichern").performScrollTo().performClick()
        waitForText("Bearbeiten")
        until { store.allSpots().single().name == "Leuchtturm Nord" }
        rule.onNodeWithText("Löschen").performScrollTo().performClick()
        rule.onNodeWithText("Fotospot löschen?").assertExists()
        // The dialog's confirm button is the last Löschen node.
        rule.onAllNodesWithText("Löschen").onLast().performClick()
        until { store.allSpots().isEmpty() }
        // Deletion is soft: deletedSpots still lists the spot, with its id as the first member of
        // the pair.
        assertEquals(listOf(spot.id), store.deletedSpots().map { it.first })
    }

    @Test
    fun searchFindsPlacesAndSpotsAndTheServiceCanBeChanged() {
        store.save(PhotoSpot(name = "Kiesgrube", latitude = 48.0, longitude = 11.0, notes = "Uferschwalben"))
        openPlanner("Suche")
        val field = rule.onNodeWithText("Fotospots durchsuchen")
        field.performTextInput("Atlantis")
        rule.onNodeWithContentDescription("Orte suchen").performClick()
        // Place search is started by the button, and Atlantis yields no places.
        waitForText("Keine passenden Orte gefunden.")

        rule.onNodeWithText("Suchdienst ändern").performClick()
        // The endpoint field is found by its default value and pointed at a host under .invalid,
        // which cannot resolve. The next search therefore reports the service as unreachable.
        rule.onNodeWithText(DEFAULT_GEOCODER_ENDPOINT).performTextReplacement("https://geocoder.invalid/search")
        rule.onNodeWithText("Übernehmen").performClick()
        rule.onNodeWithContentDescription("Orte suchen").performClick()
        waitForText("Die Ortssuche ist gerade nicht erreichbar. Prüfe deine Internetverbindung.")
        rule.onNodeWithText("Suchdienst ändern").performClick()
        // Standard puts the default endpoint back before the real query.
        rule.onNodeWithText("Standard").performClick()
        rule.onNodeWithText("Übernehmen").performClick()

        // The search field still shows Atlantis and is found by that text. schwalben matches the
        // Kiesgrube note Uferschwalben as a substring, without pressing the place button.
        rule.onNodeWithText("Atlantis").performTextReplacement("schwalben")
        rule.onNodeWithText("Kiesgrube").assertExists()
        rule.onNodeWithText("schwalben").performTextReplacement("Zugspitze")
        rule.onNodeWithContentDescription("Orte suchen").performClick()
        val place = "Zugspitze, Grainau, Landkreis Garmisch-Partenkirchen, Bayern, Deutschland"
        waitForText(place)
        rule.onNodeWithText(place).performClick()
        // Picking a place adds a flag labelled with its full name and centres the map there.
        until { flag(place)?.visibility == View.VISIBLE }
        var target: LatLng? = null
        // The callback is delivered through the main looper, so idling it sets target before the
        // asserts.
        rule.runOnUiThread { mapView().getMapAsync { target = it.cameraPosition.target }; ShadowLooper.idleMainLooper() }
        assertEquals(47.421125, target!!.latitude, 1e-6)
        assertEquals(10.985481, target!!.longitude, 1e-6)
    }

    @Test
    fun deletingThePreferredPhotoHandsItToTheOldestLeftAndSpotsAreDeletedSoftly() {
        // Works on the store alone, without the UI.
        val spot = PhotoSpot(name = "Moor", latitude = 53.0, longitude = 9.0)
        store.save(spot)
        val first = store.savePhoto(spot.id, photo("m1"))
        val second = store.savePhoto(spot.id, photo("m2"))
        val third = store.savePhoto(spot.id, photo("m3"))
        // The first photo saved for a spot becomes its preferred photo.
        assertTrue(first.isPreferred)
        store.setPreferredPhoto(third.id)
        store.deletePhoto(third.id)
        // Deleting the preferred third photo hands the role to the oldest remaining photo, the
        // first, not the second. Sorting by createdAt fixes the order in which they are compared.
        assertEquals(listOf(first.id to true, second.id to false), store.allImages().sortedBy { it.createdAt }.map { it.id to it.isPreferred })
        store.delete(spot.id)
        // Deleting the spot also removes its photos from allImages.
        assertTrue(store.allSpots().isEmpty() && store.allImages().isEmpty())
        assertEquals(spot.id, store.deletedSpots().single().first)
    }
}
