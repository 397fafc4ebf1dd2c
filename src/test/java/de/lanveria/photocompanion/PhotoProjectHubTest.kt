/*
 * Runs the project hub and gear screens of Fotoplanung through MainActivity and checks
 * PhotoProjectStore after each step. An order-0 rule marks the tour as done and stores one spot
 * with a photo before the activity starts, which the spot-to-project test relies on. Helpers tap
 * by text, scrolling first where they can, and type into labelled fields. They wait up to 5
 * seconds for text to appear or vanish.
 */
package de.lanveria.photocompanion

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Projects and gear, used through the app as a user does. */
@RunWith(RobolectricTestRunner::class)
class PhotoProjectHubTest {
    @get:Rule(order = 0)
    val tourDone = object : ExternalResource() {
        // Runs before the Compose rule launches the activity, so the app starts with the spot and
        // its photo already stored.
        override fun before() {
            markTourCompleted()
            PhotoSpotStore(ApplicationProvider.getApplicationContext()).run { save(spot); savePhoto(spot.id, jpeg()) }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val spot = PhotoSpot(name = "Seeufer", latitude = 47.5, longitude = 9.7)
    /**
     * Lazy because rule.activity exists only once the activity is launched, so the first use must
     * come inside a test.
     */
    private val store by lazy { PhotoProjectStore(rule.activity) }

    /** Opens "Fotoplanung" from Home, then the Fotospots tab and its [page] ("Projekte" or "Ausrüstung"). */
    private fun openHub(page: String) {
        // Opens the Fotospots tab first, then its page tab.
        tap("Fotoplanung")
        rule.onNodeWithText("Fotospots").performClick()
        rule.waitForIdle()
        tap(page)
    }

    private fun type(label: String, text: String) {
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    }

    // Saves and reloads run on Dispatchers.IO, so the screen is read once it shows the result.
    private fun see(text: String, substring: Boolean = false) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The opposite of see: waits until no node shows the exact text.
     */
    private fun gone(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun tap(text: String, inDialog: Boolean = false) {
        // inDialog limits the match to nodes inside a dialog. This is needed when the same label
        // also shows behind the dialog, as with Löschen.
        val node = rule.onNode(if (inDialog) hasText(text) and hasAnyAncestor(isDialog()) else hasText(text))
        // Scrolling fails for nodes outside a scrollable container. That failure is ignored, and
        // the tap still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    @Test
    fun projectsAreCreatedEditedActivatedAndDeleted() {
        openHub("Projekte")
        tap("＋ Neu")
        type("Name", "Morgennebel")
        tap("In Vorbereitung")
        tap("Speichern")
        see("Morgennebel")
        see("In Vorbereitung")

        tap("Aktivieren")
        see("Aktives Projekt")
        assertEquals("Morgennebel", store.currentProject()?.name)

        tap("Öffnen")
        type("Name", "Abendnebel")
        tap("Speichern")
        see("Abendnebel")

        tap("Löschen")
        see("Projekt löschen?")
        tap("Löschen", inDialog = true)
        gone("Abendnebel")
        // Deleting the active project also clears the current project id.
        assertNull(store.currentProjectId())
    }

    // Native graphics decode the spot's photo as a device does.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aSpotIsAddedToAProjectOrStartsANewOne() {
        store.saveProject(PhotoProject(name = "Alpensee"))
        tap("Fotoplanung")
        rule.onNodeWithText("Fotospots").performClick()
        tap("Seeufer")
        tap("Projekt zuordnen")
        see("Fotospot zu Projekt")
        tap("Alpensee", inDialog = true)
        // waitUntil without a timeout waits the Compose default of one second.
        rule.waitUntil { store.allProjects().single().spotIds == listOf(spot.id) }
        // The project's card shows the spot with its photo.
        see("Alpensee")
        rule.waitForIdle()

        // The library's own "Fotospots" tab comes after the planner's section tab.
        rule.onAllNodesWithText("Fotospots").onLast().performClick()
        tap("Seeufer")
        tap("Projekt daraus erstellen")
        tap("Neues Projekt mit diesem Spot")
        tap("Speichern")
        rule.waitUntil { store.allProjects().size == 2 }
        // A project made from a spot takes the spot's name, and takes its latitude, 47.5, as the
        // camera latitude.
        val created = store.allProjects().first { it.name == "Seeufer" }
        assertEquals(listOf(spot.id), created.spotIds)
        assertEquals(47.5, created.cameraLatitude!!, 0.0)
    }

    @Test
    fun gearIsAddedEditedAndRemovedOnItsTabs() {
        tap("Fotoplanung")
        rule.onNodeWithContentDescription("Menü").performClick()
        tap("Meine Ausrüstung")
        see("Lege Digitalkameras", substring = true)
        tap("＋")
        type("Hersteller", "Nikon")
        type("Modell", "F3")
        tap("Analogkamera")
        tap("Speichern")
        see("Nikon F3")

        tap("Objektive")
        see("Füge Festbrennweiten", substring = true)
        tap("＋")
        type("Hersteller", "Nikkor")
        type("Modell", "50")
        // Tapping the camera's name links the lens to it, giving one compatible camera id.
        tap("Nikon F3")
        tap("Speichern")
        see("50 mm · f/1.8", substring = true)
        assertEquals(1, store.allLenses().single().compatibleCameraIds.size)

        tap("Filme")
        tap("＋ Ilford HP5 Plus 400")
        see("Ilford HP5 Plus 400")
        tap("In einer Kamera")
        see("Verknüpfe eine konkrete Filmrolle", substring = true)
        tap("＋")
        tap("Speichern")
        // The roll card joins the camera, the film and the count of taken frames out of 36.
        see("Nikon F3 · Ilford HP5 Plus 400 · 0/36 Aufnahmen")

        tap("Zubehör")
        tap("＋")
        type("Name", "ND8")
        type("Anzahl", "2")
        tap("Speichern")
        // The count 2 is shown as ×2.
        see("ND-Filter · ×2")
        tap("Öffnen")
        type("Name", "ND64")
        tap("Speichern")
        see("ND64")

        tap("Löschen")
        see("Profil entfernen?")
        tap("Entfernen")
        gone("ND64")
        see("Erfasse Filter", substring = true)
    }

    @Test
    fun savedProjectsAndGearAreStillThereAfterRecreation() {
        openHub("Projekte")
        tap("＋ Neu")
        type("Name", "Nachtlicht")
        tap("Speichern")
        see("Nachtlicht")
        tap("Ausrüstung")
        tap("＋")
        type("Modell", "F3")
        tap("Speichern")
        see("F3")

        // After recreation, the Ausrüstung page shows F3 again, and the project is still listed.
        rule.activityRule.scenario.recreate()
        see("F3")
        tap("Projekte")
        see("Nachtlicht")
    }
}
