/*
 * Checks PhotoProjectStore against the rules the project and gear screens rely on. Lens
 * compatibility sets are replaced on save rather than merged. Deletes hide records from the list
 * calls, keep them readable by id and report them for sync. Deleting the current project clears
 * the current selection. Each test writes its records through the store's save calls and reads
 * them back through the list, single-record and current-project calls.
 */
package de.lanveria.photocompanion

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store rules the project and gear screens rest on. */
@RunWith(RobolectricTestRunner::class)
class PhotoProjectStoreTest {
    /**
     * The store is built on the Robolectric application context, so it works on the application
     * state Robolectric sets up for each test.
     */
    private val store = PhotoProjectStore(ApplicationProvider.getApplicationContext())
    private val camera = CameraProfile(kind = CameraKind.ANALOG, manufacturer = "Nikon", model = "F3", format = "35 mm", sensorWidthMm = 36.0, sensorHeightMm = 24.0)
    private val other = CameraProfile(kind = CameraKind.DIGITAL, manufacturer = "Sony", model = "A7", format = "Vollformat", sensorWidthMm = 35.8, sensorHeightMm = 23.9)
    /**
     * The lens names both cameras as compatible, so one test can narrow that set and another can
     * delete a lens that still points at a camera.
     */
    private val lens = LensProfile(manufacturer = "Nikon", model = "50", kind = LensKind.PRIME, minimumFocalLengthMm = 50.0, maximumFocalLengthMm = 50.0, maximumAperture = 1.8, compatibleCameraIds = setOf(camera.id, other.id))

    @Test
    fun lensCompatibilityIsReplacedOnSaveAndDroppedOnDelete() {
        store.saveCamera(camera); store.saveCamera(other); store.saveLens(lens)
        assertEquals(setOf(camera.id, other.id), store.lens(lens.id)!!.compatibleCameraIds)
        // Saving the copy with only the second camera must drop the first id, not add to the old
        // set.
        store.saveLens(lens.copy(compatibleCameraIds = setOf(other.id)))
        assertEquals(setOf(other.id), store.allLenses().single().compatibleCameraIds)
        store.deleteLens(lens.id)
        assertTrue(store.allLenses().isEmpty())
        // The deleted lens is gone from allLenses, yet lens(id) still returns it, with its
        // compatible camera ids emptied.
        assertEquals(emptySet<String>(), store.lens(lens.id)!!.compatibleCameraIds)
    }

    @Test
    fun deletesAreSoftListedForSyncAndUndoneBySavingAgain() {
        val film = FilmProfile(manufacturer = "Ilford", name = "HP5 Plus 400", kind = FilmKind.BLACK_AND_WHITE, iso = 400, format = "35 mm")
        val roll = LoadedFilm(cameraId = camera.id, filmProfileId = film.id)
        val accessory = PhotoAccessory(name = "ND8", quantity = 0)
        val project = PhotoProject(name = "Nebel", cameraId = camera.id, ownerUserId = "u1")
        store.saveCamera(camera); store.saveLens(lens); store.saveFilm(film); store.saveLoadedFilm(roll)
        store.saveAccessory(accessory); store.saveProject(project)
        // The accessory was saved with quantity 0 and reads back as 1.
        assertEquals(1, store.allAccessories().single().quantity)
        // A freshly saved project is marked "pending" in its syncState.
        assertEquals("pending", store.allProjects().single().syncState)

        store.deleteCamera(camera.id); store.deleteLens(lens.id); store.deleteFilm(film.id)
        store.deleteLoadedFilm(roll.id); store.deleteAccessory(accessory.id); store.deleteProject(project.id)
        assertTrue(store.allCameras().isEmpty() && store.allLenses().isEmpty() && store.allFilms().isEmpty())
        assertTrue(store.allLoadedFilms().isEmpty() && store.allAccessories().isEmpty() && store.allProjects().isEmpty())
        // deletedSyncRecords yields pairs whose first element names the record type; each of the
        // six deleted kinds must appear.
        assertEquals(
            setOf("camera", "lens", "film_profile", "loaded_film", "accessory", "project"),
            store.deletedSyncRecords().map { it.first }.toSet(),
        )
        // A project keeps showing gear that was deleted after it was linked.
        assertEquals("Nikon F3", store.camera(camera.id)!!.title)

        // Saving a deleted camera again brings it back into allCameras, here as the only camera.
        store.saveCamera(camera)
        assertEquals(listOf(camera.id), store.allCameras().map { it.id })
    }

    @Test
    fun deletingTheCurrentProjectClearsItButDeletingAnotherDoesNot() {
        val current = PhotoProject(name = "Aktuell")
        val another = PhotoProject(name = "Anderes")
        store.saveProject(current); store.saveProject(another)
        store.setCurrentProjectId(current.id)
        // Deleting a project that is not current leaves the current project and its context in
        // place.
        store.deleteProject(another.id)
        assertEquals("Aktuell", store.currentProjectContext()!!.project.name)
        store.deleteProject(current.id)
        assertNull(store.currentProjectId())
        assertNull(store.currentProjectContext())
    }
}
