package de.lanveria.photocompanion

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import java.lang.reflect.Method
import java.util.UUID
import javax.imageio.ImageIO
import org.junit.rules.ExternalResource
import org.robolectric.TestLifecycleApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor

/** Marks the guided tour as done, so a test that is not about the tour starts where it expects. */
fun markTourCompleted() {
    // `commit()` writes at once, so the flag is already stored when the activity reads it.
    ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("companion_intro_tour", Context.MODE_PRIVATE)
        .edit().putBoolean("companion_tour_completed_v1", true).commit()
}

/** The first view of [type] at or under [view], depth first. */
fun <T : View> findView(type: Class<T>, view: View): T? =
    if (type.isInstance(view)) type.cast(view)
    else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findView(type, group.getChildAt(it)) } }

/** Sends one gesture to [view] (call on the main thread): down at the first point, moves, up at the last. */
fun touch(view: View, points: List<Pair<Float, Float>>) {
    val start = SystemClock.uptimeMillis()
    // All events share the down time `start`, so they form one gesture.
    points.forEachIndexed { index, (x, y) ->
        val action = when (index) {
            0 -> MotionEvent.ACTION_DOWN
            points.lastIndex -> MotionEvent.ACTION_UP
            else -> MotionEvent.ACTION_MOVE
        }
        // Meta state 0: no modifier keys.
        view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, x, y, 0))
    }
}

/** A small JPEG photo in the app's cache, as the photo picker hands one over. */
fun jpeg(): Uri {
    // A random name keeps several pictures in one test from overwriting each other.
    val file = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "${UUID.randomUUID()}.jpg")
    // A new TYPE_INT_RGB image is all black; only a readable JPEG is needed.
    ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
    return Uri.fromFile(file)
}

/** The planners' test project: Berlin on the longest day, 20:15. */
fun berlinProject() = PhotoProject(name = "Testprojekt", plannedDate = "2026-06-21", captureStartTime = "20:15", astronomyZoneId = "Europe/Berlin", cameraLatitude = 52.5, cameraLongitude = 13.4)

/** Runs before the activity starts: [project] is saved as the current project, then [also] runs. */
fun currentProject(project: PhotoProject, also: () -> Unit = {}) = object : ExternalResource() {
    override fun before() {
        // Runs as a rule before the activity starts, so the app opens on this project; `also` runs
        // after it is saved.
        PhotoProjectStore(ApplicationProvider.getApplicationContext()).apply { saveProject(project); setCurrentProjectId(project.id) }
        also()
    }
}

/** The device the AR camera asks for: camera and location granted and a rotation sensor, which is returned. */
fun arCameraDevice(activity: Activity): Sensor {
    // Both fine and coarse location are granted, along with the camera.
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    // The sensor is registered with the SensorManager and returned, so `holdUprightInMunich` can
    // send its events.
    return ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also { shadowOf(activity.application.getSystemService(SensorManager::class.java)!!).addSensor(it) }
}

/** The phone held upright in Munich (call on the main thread): a location fix there, and [rotation] puts the back camera facing north. */
fun holdUprightInMunich(activity: Activity, rotation: Sensor) {
    // The fix is stamped with the current time.
    shadowOf(activity.application.getSystemService(LocationManager::class.java)!!).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 48.137; longitude = 11.575; time = System.currentTimeMillis()
    })
    // A rotation vector stores sin(θ/2) on its axis and cos(θ/2) last; 0.7071 on x and w is a 90°
    // turn about the device's x axis.
    shadowOf(activity.application.getSystemService(SensorManager::class.java)!!).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
        .setValues(floatArrayOf(0.70710677f, 0f, 0f, 0.70710677f)).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(1L).build())
}

/**
 * The application the tests run in (robolectric.properties): the app's own plain Application, plus a
 * last run of the main looper after each test. Compose's AndroidUiDispatcher.Main is one per test
 * JVM; a task it posted just before a test ended would be dropped by Robolectric's looper reset and
 * leave it waiting for that task, so that it never runs anything again (effects and snapshot
 * notifications of later tests included).
 */
class PhotoCompanionTestApplication : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) = Unit
    override fun prepareTest(test: Any) = Unit
    /**
     * Drains anything posted just before the test ended, before Robolectric resets the looper.
     */
    override fun afterTest(method: Method) = ShadowLooper.idleMainLooper()
}
