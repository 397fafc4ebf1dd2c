/*
 * Tests the planning helpers that write into a project: the light planner's auto-save, clearing
 * the sky target, the hand-over to the atlas, the field of view from camera, lens and orientation,
 * and saving a camera plan when no project is current. Planner state is passed in as Compose
 * mutable states that the tests create directly. The tests read those states back afterwards,
 * along with the project from the store. The suspending helpers are invoked on the runBlocking
 * scope.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.robolectric.RobolectricTestRunner

/** The rules the light and camera planning rest on: what goes into the project, and the field of view. */
@RunWith(RobolectricTestRunner::class)
class PlanningRulesTest {
    private val store = PhotoProjectStore(ApplicationProvider.getApplicationContext())
    /**
     * One zone is used for both the auto-save and the atlas hand-over, so the stored zone can be
     * checked by its id.
     */
    private val berlin = ZoneId.of("Europe/Berlin")

    @Test
    fun autoSaveWritesTheMomentWhereTheAtlasReadsIt() = runBlocking {
        val project = PhotoProject(name = "Abend", cameraTiltDegrees = 4.0)
        store.saveProject(project)
        // Minute 1440 lies one past the last minute of 2026-06-20, so the save has to roll over to
        // 2026-06-21 at 00:00.
        val minute = mutableStateOf(1440)
        // Builds the auto-save with everything fixed except the project id: camera site at
        // 52.0/13.0, motif at 52.0/13.1 on the same latitude, moon mode and the Berlin zone.
        val save = { id: String? ->
            AutoSavePlanToProject(
                store, id, minute, mutableStateOf(LocalDate.of(2026, 6, 20)),
                mutableStateOf(LatLng(52.0, 13.0)), mutableStateOf(LatLng(52.0, 13.1)), mutableStateOf(null),
                mutableStateOf(CelestialDisplayMode.MOON), mutableStateOf(berlin)
            )
        }
        // The first run has no project id. Only the second run names the project whose fields are
        // checked below.
        save(null).invoke(this)
        save(project.id).invoke(this)
        val saved = store.project(project.id)!!
        // Minute 1440 is 00:00 of the next day; the camera looks from its site to the motif (east).
        assertEquals("2026-06-21", saved.plannedDate)
        assertEquals("00:00", saved.captureStartTime)
        assertEquals("MOON", saved.astronomyMode)
        assertEquals("Europe/Berlin", saved.astronomyZoneId)
        assertEquals(52.0, saved.cameraLatitude!!, 1e-9)
        // The motif lies 0.1° of longitude due east of the camera on the same latitude, so the
        // bearing is close to 90°; the 0.1° tolerance allows for a small offset.
        assertEquals(90.0, saved.cameraAzimuthDegrees, 0.1)
        // The tilt is not among the auto-save inputs, so the 4.0 already on the project must
        // survive.
        assertEquals(4.0, saved.cameraTiltDegrees, 1e-9)
    }

    @Test
    fun clearingTheSkyTargetBumpsRefreshAndAtlasHandOverStoresThePlace() = runBlocking {
        val project = PhotoProject(name = "Orion", celestialTargetId = "m42", celestialTargetName = "Orionnebel", celestialRaHours = 5.6)
        store.saveProject(project)
        store.setCurrentProjectId(project.id)
        val refresh = mutableStateOf(0)
        // ClearCelestialTarget removes the target's name and right ascension from the project and
        // raises refresh from 0 to 1.
        ClearCelestialTarget(store, project.id, refresh).invoke(this)
        assertNull(store.project(project.id)!!.celestialTargetName)
        assertNull(store.project(project.id)!!.celestialRaHours)
        assertEquals(1, refresh.value)

        val tool = mutableStateOf<String?>("Fotoplanung")
        val returnSection = mutableStateOf(PlannerSection.MAP)
        val seed = mutableStateOf<AtlasPlanningSeed?>(null)
        // coroutineScope returns only after every coroutine launched on it has finished, so the
        // asserts below see the completed hand-over.
        coroutineScope {
            openAtlasFromPlanner(
                this, mutableStateOf(PlannerSection.MOON), returnSection, mutableStateOf(false), seed, store, tool,
                LocalDate.of(2026, 3, 1), LocalTime.of(21, 30), berlin, 47.5, 11.2
            )
        }
        // The section the planner was showing (MOON) becomes the return section, replacing MAP.
        assertEquals(PlannerSection.MOON, returnSection.value)
        assertEquals(47.5, seed.value!!.latitude, 1e-9)
        assertEquals("Himmelsatlas", tool.value)
        // The hand-over also writes the date, the time and the place into the current project set
        // above.
        val stored = store.project(project.id)!!
        assertEquals("2026-03-01" to "21:30", stored.plannedDate to stored.captureStartTime)
        assertEquals(11.2, stored.cameraLongitude!!, 1e-9)
    }

    @Test
    fun planTakesTheFieldOfViewOfCameraLensAndOrientation() {
        val camera = CameraProfile(kind = CameraKind.DIGITAL, manufacturer = "Nikon", model = "Z6", format = "KB", sensorWidthMm = 36.0, sensorHeightMm = 24.0)
        val lens = LensProfile(manufacturer = "Nikkor", model = "Z", kind = LensKind.ZOOM, minimumFocalLengthMm = 24.0, maximumFocalLengthMm = 70.0, maximumAperture = 2.8)
        store.saveCamera(camera)
        store.saveLens(lens)
        val plan = CameraPlanState().withGear(camera, lens)
        assertEquals(24.0, plan.focalLengthMm!!, 1e-9)
        // With the 36 mm sensor width at 24 mm focal length, 2 × atan(18 / 24) = 2 × atan(0.75) ≈
        // 73.74°. withGear starts the zoom at its shortest focal length.
        assertEquals(73.74, plan.fovDegrees!!, 0.01)
        // Upright, the short sensor side spans the width of the picture.
        val project = PhotoProject(name = "Hoch", cameraId = camera.id, lensId = lens.id, orientation = ImageOrientation.PORTRAIT)
        // In portrait the 24 mm side is the width, so 2 × atan(12 / 24) ≈ 53.13°. The camera and
        // lens are looked up in the store through the ids on the project.
        assertEquals(53.13, cameraPlanOf(project, store).fovDegrees!!, 0.01)
        // Without a lens there is no focal length, so the field of view stays null.
        assertNull(CameraPlanState(orientation = ImageOrientation.PORTRAIT).withGear(camera, null).fovDegrees)
    }

    @Test
    fun savingAPlanWithoutProjectStartsOneAndKeepsItCurrent() {
        // Clearing the current project makes saveCameraPlan create a new project.
        store.setCurrentProjectId(null)
        val plan = CameraPlanState(spotId = "spot-1", latitude = 50.1, longitude = 8.7, azimuthDegrees = 275.0, accessoryIds = setOf("nd8"))
        val saved = saveCameraPlan(store, plan, "Mainufer")
        assertEquals(saved.id, store.currentProjectId())
        val stored = store.project(saved.id)!!
        // The new project is named "Kameraplanung · " followed by the given place name.
        assertEquals("Kameraplanung · Mainufer", stored.name)
        assertEquals(listOf("spot-1"), stored.spotIds)
        assertEquals(275.0, stored.cameraAzimuthDegrees, 1e-9)
        assertEquals(setOf("nd8"), stored.accessoryIds)
        // A second save goes into the same, now current project.
        assertEquals(saved.id, saveCameraPlan(store, plan.copy(azimuthDegrees = 10.0), null).id)
    }
}
