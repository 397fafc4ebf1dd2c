package de.lanveria.photocompanion

import android.app.Activity
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Turns rotation-vector sensor events into a true-north orientation and writes it into the shared
 * states.
 */
class ArOrientationListener internal constructor(
    private val activity: Activity?,
    private val displayRotation: MutableIntState,
    private val cameraSensorOrientation: MutableIntState,
    private val cameraLocalAxes: MutableState<ArCameraLocalAxes>,
    private val currentLocation: MutableState<Location>,
    private val liveOrientation: MutableState<ArWorldOrientation?>
) : SensorEventListener {
    /**
     * Scratch matrix reused on each event to avoid allocating per sample.
     */
    private val rotationMatrix = FloatArray(9)

    override fun onSensorChanged(event: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        // Falls back to rotation 0 when there is no activity.
        val rotation = activity?.windowManager?.defaultDisplay?.rotation ?: 0
        displayRotation.intValue = rotation
        val displayRotationDegrees = rotation * 90
        // Angle between the camera sensor and the current display orientation, in [0, 360)
        val cameraRollDegrees = ((cameraSensorOrientation.intValue - displayRotationDegrees) % 360 + 360) % 360
        val cameraRollRadians = Math.toRadians(cameraRollDegrees.toDouble())
        // Rolls the right axis within the right/down plane by the camera roll.
        val cameraRight = cameraLocalAxes.value.right.times(cos(cameraRollRadians)) -
            cameraLocalAxes.value.down.times(sin(cameraRollRadians))
        val deviceRight = cameraRight.normalized()
        val deviceForward = cameraLocalAxes.value.forward
        val headingVector = transformVector(rotationMatrix, deviceForward)
        val rightVector = transformVector(rotationMatrix, deviceRight)
        // Removes the part of right that lies along the heading so the two axes stay
        // perpendicular.
        val orthonormalRight = (rightVector - headingVector * rightVector.dot(headingVector)).normalized()
        val upVector = orthonormalRight.cross(headingVector).normalized()
        // Magnetic declination turns magnetic north into true north
        val declination = GeomagneticField(
            currentLocation.value.latitude.toFloat(),
            currentLocation.value.longitude.toFloat(),
            currentLocation.value.altitude.toFloat(),
            System.currentTimeMillis()
        ).declination.toDouble()
        // The forward, right and up vectors, turned to true north.
        val trueForward = rotateBearing(headingVector, declination)
        val trueRight = rotateBearing(orthonormalRight, declination)
        val trueUp = rotateBearing(upVector, declination)
        // Length of forward projected onto the horizontal plane; 1 when level, 0 when vertical.
        val horizontalLength = sqrt(trueForward.x * trueForward.x + trueForward.y * trueForward.y)
        liveOrientation.value = ArWorldOrientation(
            right = trueRight,
            up = trueUp,
            forward = trueForward,
            // Heading is undefined when looking almost straight up or down
            heading = if (horizontalLength > 0.08) {
                // atan2(x, y) measures the bearing clockwise from north, the y axis.
                normalizeAzimuth(Math.toDegrees(atan2(trueForward.x, trueForward.y)))
            } else null,
            tilt = Math.toDegrees(atan2(trueForward.z, horizontalLength)),
            reliable = event.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE
        )
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
