/*
 * Opens the back-facing camera into a TextureView preview, keeps auto-exposure running with
 * metering regions chosen by a meter mode, and reports each completed frame's exposure time, ISO
 * and aperture to a callback on the main thread. start() picks the camera and buffer size and
 * opens the device. The open callback builds the request, and the session callback installs the
 * first repeating request through applyMeteringLocked. setMode and setMeteringPoint change the
 * regions on that same builder and reissue it. Public methods and camera callbacks share state
 * under the instance's monitor, closeInternal tears it all down, and failures are reported as a
 * null reading.
 */
package de.lanveria.photocompanion

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import android.view.TextureView

import androidx.compose.ui.geometry.Offset
import androidx.core.content.ContextCompat

import kotlin.math.abs
import kotlin.math.roundToInt

// Rotates normalized view coordinates into the sensor's coordinate system.
private fun toSensor(sensorOrientation: Int, x: Float, y: Float): Pair<Float, Float> = when (sensorOrientation) {
    // For 90 degrees, a view point (0.2, 0.7) becomes sensor point (0.7, 0.8); any orientation
    // other than 90, 180 or 270 passes through unchanged.
    90 -> y to 1f - x
    180 -> 1f - x to 1f - y
    270 -> 1f - y to x
    else -> x to y
}

// Builds a metering region centered on (x, y), sized as a fraction of the active array and clipped to it.
private fun rectangle(
    active: Rect,
    sensorOrientation: Int,
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    weight: Int,
): MeteringRectangle {
    val (sx, sy) = toSensor(sensorOrientation, x, y)
    // Half extents are fractions of the active array, with a floor of 1 pixel so a tiny fraction
    // never gives an empty rectangle; for a 4000x3000 array and 0.06 this gives hw 120 and hh 90.
    val hw = (active.width() * width / 2f).roundToInt().coerceAtLeast(1)
    val hh = (active.height() * height / 2f).roundToInt().coerceAtLeast(1)
    val centerX = active.left + (sx * active.width()).roundToInt()
    val centerY = active.top + (sy * active.height()).roundToInt()
    // Clipping shrinks regions near the border instead of shifting them, so a point at the very
    // edge meters a smaller area; centered at (0.5, 0.5) in the example above, the rectangle spans
    // 1880..2120 by 1410..1590 from the array's origin.
    val rect = Rect(
        (centerX - hw).coerceAtLeast(active.left),
        (centerY - hh).coerceAtLeast(active.top),
        (centerX + hw).coerceAtMost(active.right),
        (centerY + hh).coerceAtMost(active.bottom),
    )
    // The weight is forced into 1..METERING_WEIGHT_MAX whatever the caller passes.
    return MeteringRectangle(rect, weight.coerceIn(1, MeteringRectangle.METERING_WEIGHT_MAX))
}

internal class Camera2ExposureController(
    context: Context,
    private val onReading: (SensorReading?) -> Unit,
) {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(CameraManager::class.java)!!
    /**
     * Device callbacks and every onReading call are delivered through this main-looper handler.
     */
    private val main = Handler(appContext.mainLooper)

    /**
     * A fresh worker thread is made per start(); session and capture callbacks run on it.
     */
    private var worker: HandlerThread? = null
    private var handler: Handler? = null
    private var preview: TextureView? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var surface: Surface? = null
    private var requestBuilder: CaptureRequest.Builder? = null
    private var currentCameraId: String? = null
    private var activeArray: Rect? = null
    private var apertureFallback: Double? = null
    private var meterMode = MeterMode.MULTI_FIELD
    /**
     * Volatile because onCaptureCompleted reads it on the worker thread without taking the
     * monitor.
     */
    @Volatile private var frozen = false
    /**
     * Normalized view coordinates, kept only while in SPOT mode.
     */
    private var point: Pair<Float, Float>? = null
    /**
     * Zero until start() picks a size; the transform and point-mapping methods do nothing while
     * either is zero.
     */
    private var bufferWidth = 0
    private var bufferHeight = 0

    @Synchronized
    fun start(view: TextureView) {
        val granted = ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (!granted || !view.isAvailable) return
        // Starting again with the same view while a device is open is a no-op; any other call
        // first tears down the previous camera.
        if (preview === view && device != null) return
        closeInternal()
        preview = view
        // Any exception while listing cameras counts as having no back camera, which is reported
        // as a null reading.
        val cameraId = runCatching {
            manager.cameraIdList.firstOrNull { id ->
                val characteristics = manager.getCameraCharacteristics(id)
                characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            }
        }.getOrNull()
        if (cameraId == null) {
            main.post { onReading(null) }
            return
        }
        currentCameraId = cameraId
        val characteristics = manager.getCameraCharacteristics(cameraId)
        activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        // Used only when the lens lists exactly one aperture; with none or several the fallback
        // stays null.
        apertureFallback = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)
            ?.singleOrNull()
            ?.toDouble()
        val thread = HandlerThread("ExposureMeterCamera").also { it.start() }
        worker = thread
        handler = Handler(thread.looper)
        val texture = view.surfaceTexture ?: return
        // The height floor of 1 avoids dividing by zero for a view that has not been laid out.
        val targetRatio = view.width.toFloat() / view.height.coerceAtLeast(1)
        val sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(SurfaceTexture::class.java)
            ?: emptyArray()
        // Prefer the aspect ratio of the view, then a size close to 1280x720.
        val selected = sizes.minWithOrNull(
            compareBy<Size>({ abs(it.width.toFloat() / it.height - targetRatio) }, { abs(it.width * it.height - 1280 * 720) })
        )
        // Without any stream sizes the view size is used, with a floor of 640x360.
        bufferWidth = selected?.width ?: view.width.coerceAtLeast(640)
        bufferHeight = selected?.height ?: view.height.coerceAtLeast(360)
        texture.setDefaultBufferSize(bufferWidth, bufferHeight)
        // The transform depends on the buffer size just chosen, so it must follow the two
        // assignments above.
        updatePreviewTransform(view)
        val surface = Surface(texture).also { this.surface = it }
        try {
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) = synchronized(this@Camera2ExposureController) {
                    // A later start() or close() may have replaced this start's worker before the
                    // device opened; a stale device is closed here instead of being adopted. The
                    // device callbacks run on the main looper, which no close() quits, so none is lost.
                    if (worker !== thread) {
                        camera.close()
                        return@synchronized
                    }
                    device = camera
                    // Full auto control, auto-exposure and continuous focus mean the exposure
                    // values in each result come from the device's own AE.
                    val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                        addTarget(surface)
                        set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                        set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                        set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    }
                    requestBuilder = builder
                    camera.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(configured: CameraCaptureSession) = synchronized(this@Camera2ExposureController) {
                            // A session configured for a device that was since replaced or closed
                            // is discarded.
                            if (device !== camera) {
                                configured.close()
                                return@synchronized
                            }
                            session = configured
                            // Mode or point changes made before this moment were stored but
                            // skipped by applyMeteringLocked; they take effect here.
                            applyMeteringLocked()
                        }

                        override fun onConfigureFailed(failed: CameraCaptureSession) {
                            main.post { onReading(null) }
                        }
                    }, handler)
                }

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    // The camera is closed unconditionally, but shared state is torn down only if
                    // it still belongs to this device.
                    synchronized(this@Camera2ExposureController) { if (device === camera) closeInternal() }
                    main.post { onReading(null) }
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    synchronized(this@Camera2ExposureController) { if (device === camera) closeInternal() }
                    main.post { onReading(null) }
                }
            }, main)
        } catch (e: Exception) {
            main.post { onReading(null) }
        }
    }

    @Synchronized
    fun setMode(mode: MeterMode, frozen: Boolean) {
        meterMode = mode
        this.frozen = frozen
        // Leaving SPOT discards the point, so returning to SPOT meters the center until a new
        // point is set.
        if (mode != MeterMode.SPOT) point = null
        applyMeteringLocked()
    }

    @Synchronized
    fun setMeteringPoint(x: Float, y: Float) {
        point = x.coerceIn(0f, 1f) to y.coerceIn(0f, 1f)
        applyMeteringLocked()
    }

    @Synchronized
    fun updatePreviewTransform(view: TextureView) {
        if (bufferWidth <= 0 || bufferHeight <= 0 || view.width <= 0 || view.height <= 0) return
        // Center-crop the buffer so it fills the view without distortion.
        val scale = maxOf(view.width.toFloat() / bufferWidth, view.height.toFloat() / bufferHeight)
        val matrix = Matrix().apply {
            setScale(
                bufferWidth * scale / view.width,
                bufferHeight * scale / view.height,
                view.width / 2f,
                view.height / 2f,
            )
        }
        view.setTransform(matrix)
    }

    @Synchronized
    fun mapViewPointToBuffer(x: Float, y: Float): Offset? {
        val view = preview ?: return null
        if (bufferWidth <= 0 || bufferHeight <= 0) return null
        // Inverting the view's transform undoes the center crop, turning a touch position into a
        // point on the uncropped preview before it is normalized by the view size.
        val forward = Matrix()
        val inverse = Matrix()
        view.getTransform(forward)
        // A transform that cannot be inverted yields null, as do a missing preview or an unknown
        // buffer size.
        if (!forward.invert(inverse)) return null
        val mapped = floatArrayOf(x, y)
        inverse.mapPoints(mapped)
        return Offset(
            (mapped[0] / view.width).coerceIn(0f, 1f),
            (mapped[1] / view.height).coerceIn(0f, 1f),
        )
    }

    /**
     * Every caller holds the monitor; the method quietly does nothing until a builder, session and
     * camera id all exist.
     */
    private fun applyMeteringLocked() {
        val builder = requestBuilder ?: return
        val activeSession = session ?: return
        val cameraId = currentCameraId ?: return
        val characteristics = runCatching { manager.getCameraCharacteristics(cameraId) }.getOrNull() ?: return
        val active = activeArray
        // Zero means the device takes no AE regions, so the else branch clears them and AE meters
        // its own default area.
        val maxRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) ?: 0
        if (active != null && maxRegions > 0) {
            val orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            val regions = when (meterMode) {
                MeterMode.SPOT -> {
                    // Without a tapped point, SPOT meters a 6% square at the center.
                    val target = point ?: (0.5f to 0.5f)
                    listOf(rectangle(active, orientation, target.first, target.second, 0.06f, 0.06f, 1000))
                }
                MeterMode.CENTER_WEIGHTED -> {
                    (listOf(rectangle(active, orientation, 0.5f, 0.5f, 0.48f, 0.48f, 1000)) +
                        listOf(0.18f to 0.18f, 0.82f to 0.18f, 0.18f to 0.82f, 0.82f to 0.82f).map { (x, y) ->
                            rectangle(active, orientation, x, y, 0.22f, 0.22f, 180)
                        }).let { if (maxRegions == 1) listOf(rectangle(active, orientation, 0.5f, 0.5f, 0.48f, 0.48f, 1000)) else it.take(maxRegions) }
                }
                MeterMode.MULTI_FIELD -> {
                    val xs = listOf(0.20f, 0.50f, 0.80f)
                    val ys = listOf(0.20f, 0.50f, 0.80f)
                    // The grid is built row by row with equal weight, so with 3 allowed regions
                    // only the top row is kept; a single allowed region becomes one full-frame
                    // rectangle.
                    val areas = ys.flatMap { y -> xs.map { x -> rectangle(active, orientation, x, y, 0.24f, 0.24f, 700) } }
                    if (maxRegions == 1) listOf(rectangle(active, orientation, 0.5f, 0.5f, 1f, 1f, 1000)) else areas.take(maxRegions)
                }
            }
            builder.set(CaptureRequest.CONTROL_AE_REGIONS, regions.toTypedArray())
        } else {
            builder.set(CaptureRequest.CONTROL_AE_REGIONS, null)
        }
        // Failures here, such as a session already closed, are swallowed, and no reading is
        // reported for them.
        runCatching {
            // Each call replaces the previous repeating request, so only the newest capture
            // callback stays active.
            activeSession.setRepeatingRequest(builder.build(), object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    result: TotalCaptureResult,
                ) {
                    // Freezing stops readings, but capture keeps running.
                    if (frozen) return
                    val shutter = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: return
                    val iso = result.get(CaptureResult.SENSOR_SENSITIVITY) ?: return
                    if (shutter <= 0L || iso <= 0) return
                    val resultAperture = result.get(CaptureResult.LENS_APERTURE)?.toDouble()
                    val aperture = resultAperture ?: apertureFallback
                    // The label records whether the aperture came from the frame result or from
                    // the static fallback.
                    val apertureSource = when {
                        result.get(CaptureResult.LENS_APERTURE) != null -> "Sensor"
                        aperture != null -> "Kameradaten"
                        else -> "nicht verfügbar"
                    }
                    // Posting ensures onReading always runs on the main thread.
                    main.post { onReading(SensorReading(shutter, iso, aperture, apertureSource)) }
                }
            }, handler)
        }
    }

    @Synchronized fun stopPreview() = closeInternal()
    @Synchronized fun close() = closeInternal()

    /**
     * Repeating capture stops before the session closes, and the session closes before the device;
     * the surface is released after that, and the worker quits last. Clearing worker makes a late
     * onOpened for an older start() close its camera, and clearing requestBuilder turns
     * applyMeteringLocked into a no-op. Buffer size, active array and aperture fallback are left
     * as they are.
     */
    private fun closeInternal() {
        runCatching { session?.stopRepeating() }
        runCatching { session?.close() }
        session = null
        runCatching { device?.close() }
        device = null
        requestBuilder = null
        currentCameraId = null
        preview = null
        surface?.release()
        surface = null
        worker?.quitSafely()
        worker = null
        handler = null
    }
}
