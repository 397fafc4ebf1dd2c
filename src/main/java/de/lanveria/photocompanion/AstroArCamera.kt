/*
 * Shows a live back-camera preview with the sun, the moon or a catalogued sky target drawn over
 * it, so the user can aim the phone and take its heading and tilt over as a planned pose.
 * ArCameraScreen holds all state: it requests camera and location permissions, binds a CameraX
 * preview and reads the lens field of view, registers a rotation-vector listener and location
 * updates, and turns a time slider into sun, moon and target positions from AstronomyMath. On each
 * recomposition ArSkyOverlay applies the manual heading and tilt corrections through
 * applyArCorrections, crops the lens field of view to the screen, and draws paths, a planned frame
 * and markers through the projection helpers. The vector helpers use horizon coordinates where y
 * points to azimuth 0, x to azimuth 90 and z straight up.
 */
package de.lanveria.photocompanion

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Colors are ARGB; ArSurface has an alpha byte below FF, so the panels laid over the preview stay
 * slightly see-through.
 */
private val ArBackground = Color(0xFF0D0C0B)
private val ArSurface = Color(0xF2151311)
private val ArCopper = Color(0xFFB8794F)
private val ArCopperLight = Color(0xFFD19A70)
private val ArText = Color(0xFFF2EEE9)
private val ArMuted = Color(0xFFD4CCC5)
private val ArSun = Color(0xFFFFC477)
private val ArMoon = Color(0xFF9BCCFF)

/**
 * Opts out of the platform default dialog width and pads by the safe-drawing insets, so the camera
 * view fills the display without running under system bars or cutouts. A back press or outside tap
 * calls onDismiss, and the close button inside calls it as well.
 */
@Composable
fun AstroArCameraDialog(
    project: PhotoProject?,
    mode: String,
    latitude: Double,
    longitude: Double,
    azimuthDegrees: Double,
    tiltDegrees: Double,
    plannedHorizontalFov: Double?,
    plannedVerticalFov: Double?,
    date: LocalDate,
    time: LocalTime,
    zone: ZoneId,
    onApply: (ArCameraPose) -> Unit,
    onDismiss: () -> Unit
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
            color = ArBackground
        ) {
            ArCameraScreen(
                project = project,
                mode = mode,
                plannedLatitude = latitude,
                plannedLongitude = longitude,
                initialAzimuth = azimuthDegrees,
                initialTilt = tiltDegrees,
                plannedHorizontalFov = plannedHorizontalFov,
                plannedVerticalFov = plannedVerticalFov,
                plannedDate = date,
                initialTime = time,
                zone = zone,
                onApply = onApply,
                onClose = onDismiss
            )
        }
    }
}

/**
 * Holds all screen state and wires it together. The planned latitude and longitude stand in for
 * the observer until a device fix arrives. onApply receives a pose built from the corrected
 * orientation, the current observer position and the selected date and time.
 */
@Composable
private fun ArCameraScreen(
    project: PhotoProject?,
    mode: String,
    plannedLatitude: Double,
    plannedLongitude: Double,
    initialAzimuth: Double,
    initialTilt: Double,
    plannedHorizontalFov: Double?,
    plannedVerticalFov: Double?,
    plannedDate: LocalDate,
    initialTime: LocalTime,
    zone: ZoneId,
    onApply: (ArCameraPose) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // Walks the ContextWrapper chain; when no Activity is found the preview is not bound and the
    // fallback message is shown instead.
    val activity = remember(context) { context.findActivity() }

    // Read once at first composition; after that only the permission launcher's result callback
    // changes it.
    var cameraPermissionGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Either fine or coarse location is enough to start location updates.
    var locationPermissionGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        )
    }

    // A permission that is missing or false in the result map still counts when
    // checkSelfPermission already reports it as granted.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        cameraPermissionGranted = result[Manifest.permission.CAMERA] == true ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        locationPermissionGranted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    // Runs once when the screen enters composition and asks for all three permissions in one
    // request whenever either group is missing, including any already granted.
    LaunchedEffect(Unit) {
        if (!cameraPermissionGranted || !locationPermissionGranted) {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            )
        }
    }

    // Keyed on the planned coordinates, so a change of the planned point replaces any device fix
    // with a fresh Location carrying only the new planned latitude and longitude.
    val currentLocationState = remember(plannedLatitude, plannedLongitude) {
        mutableStateOf(
            Location("planned").apply {
                latitude = plannedLatitude
                longitude = plannedLongitude
            }
        )
    }
    var currentLocation by currentLocationState
    // Stays false until the listener delivers a fix or a last-known fix is recent enough; it only
    // changes the status message.
    var hasActualLocation by remember { mutableStateOf(false) }
    // Null until the orientation listener delivers a reading; while null the overlay shows a
    // placeholder and the apply button stays disabled.
    val orientationState = remember { mutableStateOf<ArWorldOrientation?>(null) }
    val orientation by orientationState
    // The default axes are replaced once the lens pose is read from the camera; the orientation
    // listener receives this same state holder.
    val axesState = remember { mutableStateOf(ArCameraLocalAxes()) }
    var axes by axesState
    // Defaults to 90 until the camera reports its sensor orientation; together with the display
    // rotation it decides in ArSkyOverlay whether the sensor axes are swapped against the screen.
    val sensorOrientationState = remember { mutableIntStateOf(90) }
    var sensorOrientation by sensorOrientationState
    val displayRotationState = remember { mutableIntStateOf(0) }
    val displayRotation by displayRotationState
    // Fields of view in degrees along the sensor's native width and height; 70 and 50 stay in use
    // until the camera reports focal length and sensor size, or when it reports neither.
    var rawHorizontalFov by remember { mutableDoubleStateOf(70.0) }
    var rawVerticalFov by remember { mutableDoubleStateOf(50.0) }
    // Manual corrections in degrees, set by the sliders in the range -30 to 30 and applied through
    // applyArCorrections wherever an orientation is shown or used.
    var headingCorrection by remember { mutableDoubleStateOf(0.0) }
    var tiltCorrection by remember { mutableDoubleStateOf(0.0) }
    // Minutes since midnight in the range 0 to 1440; for example 14:35 becomes 875.
    var timeMinutes by remember { mutableIntStateOf(initialTime.hour * 60 + initialTime.minute) }
    // Set after the first press of the apply button; it only switches the button label.
    var applied by remember { mutableStateOf(false) }
    var cameraError by remember { mutableStateOf<String?>(null) }

    val sensorManager = remember(context) {
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }
    // Null when the device has no rotation-vector sensor; the effect below then installs a no-op
    // disposal and orientation stays null.
    val rotationVectorSensor = remember(sensorManager) {
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    }

    // Rotation-vector updates feed orientation, display rotation and camera axes.
    DisposableEffect(rotationVectorSensor) {
        val sensor = rotationVectorSensor
            ?: return@DisposableEffect NoArOrientationSensorOnDispose()
        // The listener receives the state holders themselves rather than their current values, so
        // it works with the live values without this effect restarting.
        val listener = ArOrientationListener(
            activity,
            displayRotationState,
            sensorOrientationState,
            axesState,
            currentLocationState,
            orientationState
        )
        // SENSOR_DELAY_GAME sets the delivery rate; the returned object is this effect's disposal
        // result and is handed the manager and the listener registered here.
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
        StopArOrientationUpdatesOnDispose(sensorManager, listener)
    }

    // Keyed on the permission flag, so updates start as soon as permission is granted later
    // through the launcher.
    DisposableEffect(locationPermissionGranted) {
        if (!locationPermissionGranted) {
            return@DisposableEffect NoArLocationPermissionOnDispose()
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Each fix replaces the observer location and marks it as real, which re-keys the sun,
        // moon and target computations below.
        val listener = LocationListener { location ->
            currentLocation = location
            hasActualLocation = true
        }
        // Location calls can throw, for example when a provider is absent or permission is
        // revoked. Failures are swallowed, and the planned or last location stays in place; the
        // network updates are asked for on their own, so a failing GPS call does not stop them.
        runCatching {
            val lastLocation = locationManager
                .getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (lastLocation != null) {
                currentLocation = lastLocation
                // A last-known fix counts as current only when younger than 600,000 ms, ten
                // minutes; a fix 15 minutes old still moves the observer, but the status line
                // keeps saying GPS is being searched for.
                hasActualLocation = System.currentTimeMillis() - lastLocation.time < 600_000L
            }
            // GPS updates at most every 2000 ms and after at least 2 m of movement, delivered on
            // the main looper so the state writes happen on the main thread.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                2_000L,
                2f,
                listener,
                Looper.getMainLooper()
            )
        }
        runCatching {
            // Network updates every 3000 ms and 5 m feed the same listener as GPS, so whichever
            // provider reported last sets the observer location.
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                3_000L,
                5f,
                listener,
                Looper.getMainLooper()
            )
        }
        StopArLocationUpdatesOnDispose(locationManager, listener)
    }

    // The slider end value 1440 cannot be held by LocalTime, so it maps to midnight of the next
    // day: 1440 gives 00:00 on plannedDate plus one, while 1439 gives 23:59 on plannedDate.
    val selectedTime =
        if (timeMinutes >= 24 * 60) LocalTime.MIDNIGHT else LocalTime.of(timeMinutes / 60, timeMinutes % 60)
    val selectedDate = if (timeMinutes >= 24 * 60) plannedDate.plusDays(1) else plannedDate
    // Device fix when one has arrived, otherwise the planned location.
    val observerLatitude = currentLocation.latitude
    val observerLongitude = currentLocation.longitude

    // Recomputed only when date, time, observer position or zone change, so each slider step and
    // each location fix triggers a new position.
    val selectedSun = remember(selectedDate, selectedTime, observerLatitude, observerLongitude, zone) {
        AstronomyMath.position(CelestialBody.SUN, selectedDate.atTime(selectedTime), observerLatitude, observerLongitude, zone)
    }
    val selectedMoon = remember(selectedDate, selectedTime, observerLatitude, observerLongitude, zone) {
        AstronomyMath.position(CelestialBody.MOON, selectedDate.atTime(selectedTime), observerLatitude, observerLongitude, zone)
    }
    // Null when there is no project or it lacks any of target id, right ascension or declination;
    // STARS mode then draws no target marker.
    val plannedStar = remember(project?.celestialTargetId, project?.celestialRaHours, project?.celestialDecDegrees, selectedDate, selectedTime, observerLatitude, observerLongitude, zone) {
        val id = project?.celestialTargetId
        val raHours = project?.celestialRaHours
        val decDegrees = project?.celestialDecDegrees
        if (id == null || raHours == null || decDegrees == null) null
        else AstronomyMath.targetPosition(id, raHours, decDegrees, selectedDate.atTime(selectedTime), observerLatitude, observerLongitude, zone)
    }
    // Samples indices 0 to 24 with index 24 clamped to hour 23, so the list has 25 entries and the
    // last two are both at 23:00; it is not keyed on the time, so the path changes only when the
    // date, observer, zone or target change.
    val starPath = remember(project?.celestialTargetId, project?.celestialRaHours, project?.celestialDecDegrees, selectedDate, observerLatitude, observerLongitude, zone) {
        val id = project?.celestialTargetId
        val raHours = project?.celestialRaHours
        val decDegrees = project?.celestialDecDegrees
        if (id == null || raHours == null || decDegrees == null) emptyList()
        else (0..24).map { AstronomyMath.targetPosition(id, raHours, decDegrees, selectedDate.atTime(it.coerceAtMost(23), 0), observerLatitude, observerLongitude, zone) }
    }
    // Same hourly sampling as the target path, for the sun.
    val sunPath = remember(selectedDate, observerLatitude, observerLongitude, zone) {
        (0..24).map { AstronomyMath.position(CelestialBody.SUN, selectedDate.atTime(it.coerceAtMost(23), 0), observerLatitude, observerLongitude, zone) }
    }
    val moonPath = remember(selectedDate, observerLatitude, observerLongitude, zone) {
        (0..24).map { AstronomyMath.position(CelestialBody.MOON, selectedDate.atTime(it.coerceAtMost(23), 0), observerLatitude, observerLongitude, zone) }
    }

    // The camera box has weight 1 and the control panel 0.72, so the camera gets about 1/1.72,
    // roughly 58 percent, of the height.
    Column(modifier = Modifier.fillMaxSize().background(ArBackground)) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(Color.Black)
        ) {
            // The preview needs both camera permission and an Activity; without either, a message
            // and a re-request button take its place.
            if (cameraPermissionGranted && activity != null) {
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { viewContext ->
                        PreviewView(viewContext).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            // FILL_CENTER crops the preview to fill the box, which is the crop
                            // ArSkyOverlay reproduces for its field of view; COMPATIBLE mode
                            // renders through a TextureView.
                            scaleType = PreviewView.ScaleType.FILL_CENTER
                            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                            // Binding needs a LifecycleOwner; if the activity is not one, nothing
                            // is bound and no error is shown.
                            val owner = activity as? LifecycleOwner
                            val providerFuture = ProcessCameraProvider.getInstance(viewContext)
                            if (owner != null) {
                                // The listener runs on the main executor once the provider future
                                // completes, so every state write inside it happens on the main
                                // thread.
                                providerFuture.addListener(
                                    {
                                        runCatching {
                                            val cameraProvider = providerFuture.get()
                                            // surfaceProvider is the provider of this PreviewView,
                                            // the receiver of the enclosing apply block.
                                            val previewUseCase = Preview.Builder().build().also {
                                                it.setSurfaceProvider(surfaceProvider)
                                            }
                                            // The preview is tied to the activity lifecycle, so
                                            // the camera opens and closes with it until onRelease
                                            // unbinds it.
                                            val boundCamera = cameraProvider.bindToLifecycle(
                                                owner,
                                                CameraSelector.DEFAULT_BACK_CAMERA,
                                                previewUseCase
                                            )
                                            // A failure while reading characteristics leaves the
                                            // bound preview running and the default field of view
                                            // and axes in place, without setting cameraError.
                                            runCatching {
                                                val info = Camera2CameraInfo.from(boundCamera.cameraInfo)
                                                val focalLengths = info.getCameraCharacteristic(
                                                    CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS
                                                )
                                                // Only the first listed focal length is used.
                                                val focalLength = focalLengths?.firstOrNull()?.toDouble()
                                                val sensorSize = info.getCameraCharacteristic(
                                                    CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE
                                                )
                                                // A missing characteristic falls back to 90 degrees.
                                                sensorOrientation = info.getCameraCharacteristic(
                                                    CameraCharacteristics.SENSOR_ORIENTATION
                                                ) ?: 90

                                                val lensRotation = info.getCameraCharacteristic(
                                                    CameraCharacteristics.LENS_POSE_ROTATION
                                                )
                                                // The camera's unit x, y and z axes are rotated by
                                                // the inverse lens pose to form right, down and
                                                // forward; with fewer than four coefficients the
                                                // default axes stay.
                                                if (lensRotation != null && lensRotation.size >= 4) {
                                                    axes = ArCameraLocalAxes(
                                                        right = inverseCameraQuaternionVector(
                                                            lensRotation,
                                                            ArVector3(1.0, 0.0, 0.0)
                                                        ),
                                                        down = inverseCameraQuaternionVector(
                                                            lensRotation,
                                                            ArVector3(0.0, 1.0, 0.0)
                                                        ),
                                                        forward = inverseCameraQuaternionVector(
                                                            lensRotation,
                                                            ArVector3(0.0, 0.0, 1.0)
                                                        )
                                                    )
                                                }

                                                // Field of view is 2·atan(size / (2·focal)): a 6.4
                                                // mm wide sensor behind a 4.5 mm lens gives
                                                // 2·atan(0.711), about 70.8 degrees. The values
                                                // follow the sensor's native orientation, and
                                                // ArSkyOverlay swaps them to match the screen.
                                                if (focalLength != null && sensorSize != null && focalLength > 0.0) {
                                                    rawHorizontalFov = Math.toDegrees(
                                                        2.0 * atan(sensorSize.width / (2.0 * focalLength))
                                                    )
                                                    rawVerticalFov = Math.toDegrees(
                                                        2.0 * atan(sensorSize.height / (2.0 * focalLength))
                                                    )
                                                }
                                            }
                                        }.onFailure {
                                            // Set only when getting the provider or binding fails,
                                            // not when reading characteristics fails.
                                            cameraError = "Kamera konnte nicht gestartet werden."
                                        }
                                    },
                                    ContextCompat.getMainExecutor(viewContext)
                                )
                            }
                        }
                    },
                    // Closing the AR camera unbinds its preview, after a bind still pending, so the
                    // camera does not stay open with the activity.
                    onRelease = { view ->
                        val providerFuture = ProcessCameraProvider.getInstance(view.context)
                        providerFuture.addListener({ runCatching { providerFuture.get().unbindAll() } }, ContextCompat.getMainExecutor(view.context))
                    }
                )
            } else {
                Column(
                    modifier = Modifier.align(Alignment.Center).padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Separates a missing camera permission from a missing Activity.
                    Text(
                        if (cameraPermissionGranted) "Kameravorschau nicht verfügbar."
                        else "Für die Liveansicht wird Kamerazugriff benötigt.",
                        color = ArText
                    )
                    // Requests all three permissions again, in the same way as the first-launch
                    // effect.
                    TextButton(onClick = {
                        permissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.CAMERA,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            )
                        )
                    }) { Text("Berechtigung erneut anfragen", color = ArCopperLight) }
                }
            }

            // Drawn after the preview within the same Box, so it lies over it; the raw orientation
            // and the corrections are passed separately and combined inside.
            ArSkyOverlay(
                mode = mode,
                orientation = orientation,
                headingCorrection = headingCorrection,
                tiltCorrection = tiltCorrection,
                sensorOrientation = sensorOrientation,
                displayRotation = displayRotation,
                rawHorizontalFov = rawHorizontalFov,
                rawVerticalFov = rawVerticalFov,
                plannedHorizontalFov = plannedHorizontalFov,
                plannedVerticalFov = plannedVerticalFov,
                sun = selectedSun,
                moon = selectedMoon,
                target = plannedStar,
                sunPath = sunPath,
                moonPath = moonPath,
                starPath = starPath,
                targetName = project?.celestialTargetName ?: project?.celestialTargetId ?: "Himmelsmotiv"
            )

            // zIndex 2 keeps the header above the overlay and preview siblings in this Box.
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .zIndex(2f)
                    .background(ArSurface)
                    .padding(horizontal = 14.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Matched case-insensitively; any mode other than SUN, MOON or STARS shows the
                // combined sun and moon title.
                Text(
                    when (mode.uppercase(Locale.ROOT)) {
                        "SUN" -> "◉  Sonne · AR-Kamera"
                        "MOON" -> "◉  Mond · AR-Kamera"
                        "STARS" -> "◉  Astrofotografie · AR-Kamera"
                        else -> "◉  Sonne & Mond · AR-Kamera"
                    },
                    modifier = Modifier.weight(1f),
                    color = ArText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                TextButton(onClick = onClose) { Text("Schließen", color = ArCopperLight) }
            }

            // The same correction as in the overlay, used here for the coordinate, heading and
            // tilt readouts; a null heading shows a dash text instead of degrees.
            val correctedOrientation = applyArCorrections(orientation, headingCorrection, tiltCorrection)
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(
                    text = "${formatCoord(observerLatitude)}, ${formatCoord(observerLongitude)} · " +
                        "${correctedOrientation?.heading?.roundToInt()?.let { "$it°" } ?: "Richtung —"} · " +
                        "Neigung ${correctedOrientation?.let { "${it.tilt.roundToInt()}°" } ?: "—"}",
                    color = ArText,
                    fontSize = 10.sp
                )
                // The first matching case wins, so for example an unreliable compass without a GPS
                // fix shows the compass warning, not the GPS message.
                Text(
                    when {
                        correctedOrientation == null -> "Ausrichtung wird ermittelt …"
                        correctedOrientation.heading == null -> "Richtung bei fast senkrechter Haltung nicht bestimmbar"
                        !correctedOrientation.reliable -> "Kompass unzuverlässig · Richtung bitte prüfen"
                        !hasActualLocation -> "Nordkorrektur nutzt den Planungsort · GPS wird gesucht"
                        else -> "Azimut auf geografisch Nord korrigiert · Feinjustierung möglich"
                    },
                    color = ArMuted,
                    fontSize = 9.sp
                )
                // Present only when starting the camera preview failed.
                cameraError?.let { Text(it, color = Color(0xFFFFB4A9), fontSize = 10.sp) }
            }
        }

        // The panel scrolls because its 0.72 weight can be shorter than the date line, three
        // sliders and the button.
        Column(
            modifier = Modifier.fillMaxWidth().weight(0.72f).background(ArSurface).verticalScroll(rememberScrollState())
                .padding(horizontal = 13.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Used by the apply button both for its enabled state and for the pose it hands over.
            val corrected = applyArCorrections(orientation, headingCorrection, tiltCorrection)
            // Date and time are formatted with German patterns and shown with the zone id.
            Text(
                "${selectedDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMANY))} · " +
                    "${selectedTime.format(DateTimeFormatter.ofPattern("HH:mm", Locale.GERMANY))} · ${zone.id}",
                color = ArText,
                fontSize = 12.sp
            )
            // The slider reports floats; rounding and clamping keep timeMinutes a whole number of
            // minutes in 0 to 1440.
            Slider(
                value = timeMinutes.toFloat(),
                onValueChange = { timeMinutes = it.roundToInt().coerceIn(0, 24 * 60) },
                valueRange = 0f..(24f * 60f),
                colors = SliderDefaults.colors(
                    thumbColor = ArCopperLight,
                    activeTrackColor = ArCopper,
                    inactiveTrackColor = Color(0xFF49392E)
                )
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Richtung korrigieren",
                    modifier = Modifier.weight(1f),
                    color = ArMuted,
                    fontSize = 10.sp
                )
                Text("${headingCorrection.roundToInt()}°", color = ArCopperLight, fontSize = 11.sp)
            }
            // Continuous range of plus or minus 30 degrees with no steps; positive values turn the
            // view towards larger azimuths.
            Slider(
                value = headingCorrection.toFloat(),
                onValueChange = { headingCorrection = it.toDouble() },
                valueRange = -30f..30f,
                colors = SliderDefaults.colors(
                    thumbColor = ArCopperLight,
                    activeTrackColor = ArCopper,
                    inactiveTrackColor = Color(0xFF49392E)
                )
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Neigung korrigieren",
                    modifier = Modifier.weight(1f),
                    color = ArMuted,
                    fontSize = 10.sp
                )
                Text("${tiltCorrection.roundToInt()}°", color = ArCopperLight, fontSize = 11.sp)
            }
            // Tilt correction, also plus or minus 30 degrees, turns forward and up about the
            // corrected right axis.
            Slider(
                value = tiltCorrection.toFloat(),
                onValueChange = { tiltCorrection = it.toDouble() },
                valueRange = -30f..30f,
                colors = SliderDefaults.colors(
                    thumbColor = ArCopperLight,
                    activeTrackColor = ArCopper,
                    inactiveTrackColor = Color(0xFF49392E)
                )
            )

            // Hands over the corrected heading and tilt with the current observer position and the
            // selected date and time; applied becomes true after any press.
            Button(
                onClick = {
                    val heading = corrected?.heading
                    if (corrected != null && heading != null) {
                        onApply(
                            ArCameraPose(
                                latitude = observerLatitude,
                                longitude = observerLongitude,
                                azimuthDegrees = heading,
                                tiltDegrees = corrected.tilt,
                                date = selectedDate,
                                time = selectedTime
                            )
                        )
                    }
                    applied = true
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = corrected?.heading != null && corrected.reliable,
                shape = RoundedCornerShape(11.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ArCopper)
            ) {
                // After the first press the label switches from taking over the position to taking
                // over the correction.
                Text(
                    if (applied) "Korrektur übernehmen" else "Position übernehmen",
                    color = ArBackground,
                    fontSize = 13.sp
                )
            }
        }
    }
}

/**
 * Draws the sky overlay on a clipped Canvas: it crops the lens field of view to the screen, draws
 * the paths for the active mode, the planned frame, a crosshair and the markers in that order, so
 * markers lie on top. mode selects which bodies are drawn; orientation may be null, in which case
 * markers and paths are not projected and a placeholder text is shown.
 */
@Composable
private fun ArSkyOverlay(
    mode: String,
    orientation: ArWorldOrientation?,
    headingCorrection: Double,
    tiltCorrection: Double,
    sensorOrientation: Int,
    displayRotation: Int,
    rawHorizontalFov: Double,
    rawVerticalFov: Double,
    plannedHorizontalFov: Double?,
    plannedVerticalFov: Double?,
    sun: CelestialPosition?,
    moon: CelestialPosition?,
    target: CelestialPosition?,
    sunPath: List<CelestialPosition>,
    moonPath: List<CelestialPosition>,
    starPath: List<CelestialPosition>,
    targetName: String
) {
    // Density converts dp sizes to pixels for the native Paint and stroke values.
    val density = LocalDensity.current.density
    val correctedOrientation = applyArCorrections(orientation, headingCorrection, tiltCorrection)
    Canvas(modifier = Modifier.fillMaxSize().clipToBounds()) {
        val nativeCanvas = drawContext.canvas.nativeCanvas
        // Text goes through the native canvas; its size is 14 dp in pixels and a black shadow
        // keeps labels legible over bright sky.
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            textSize = 14f * density
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setShadowLayer(5f, 1f, 2f, android.graphics.Color.BLACK)
        }
        // Black fill with alpha byte D9 behind each label.
        val labelBackground = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xD9000000.toInt() }
        val centerX = size.width / 2f
        val centerY = size.height / 2f

        // Sensor and screen axes are swapped when their relative rotation is 90° or 270°.
        val swappedSensorAxes = ((sensorOrientation - displayRotation * 90) % 360 + 360) % 360 % 180 != 0
        val correctedRawHorizontal = (if (swappedSensorAxes) rawVerticalFov else rawHorizontalFov)
            .coerceIn(1.0, 179.0)
        val correctedRawVertical = (if (swappedSensorAxes) rawHorizontalFov else rawVerticalFov)
            .coerceIn(1.0, 179.0)
        // Height is floored at one pixel so a zero-height layout does not divide by zero.
        val screenAspect = (size.width / size.height.coerceAtLeast(1f)).toDouble()
        val rawHorizontal: Double
        val rawVertical: Double
        val horizontalTangent = tan(Math.toRadians(correctedRawHorizontal / 2.0))
        val verticalTangent = tan(Math.toRadians(correctedRawVertical / 2.0))
        // Comparing the tangent ratio with the screen aspect decides which axis keeps its full
        // field of view and which is cropped.
        val rawTangentAspect = horizontalTangent / verticalTangent
        // The preview fills the screen, so the field of view is cropped to the screen aspect ratio.
        when {
            // Lens wider than the screen: a portrait screen of aspect 0.5 with 50 by 70 degrees
            // gives tangents 0.466 and 0.700, ratio 0.666; vertical stays 70 and horizontal
            // becomes 2·atan(0.700·0.5), about 38.6 degrees.
            rawTangentAspect > screenAspect -> {
                rawVertical = correctedRawVertical
                rawHorizontal = Math.toDegrees(
                    2.0 * atan(horizontalTangent * screenAspect / rawTangentAspect)
                )
            }
            // Screen wider than the lens: aspect 2.0 with 70 by 50 degrees gives ratio 1.502;
            // horizontal stays 70 and vertical becomes 2·atan(0.466·1.502/2), about 38.6 degrees.
            rawTangentAspect < screenAspect -> {
                rawHorizontal = correctedRawHorizontal
                rawVertical = Math.toDegrees(
                    2.0 * atan(verticalTangent * rawTangentAspect / screenAspect)
                )
            }
            else -> {
                rawHorizontal = correctedRawHorizontal
                rawVertical = correctedRawVertical
            }
        }
        // Mode is compared upper-case; only SUN, MOON, BOTH and STARS draw anything here.
        val activeMode = mode.uppercase(Locale.ROOT)

        // Paths are drawn before the frame, crosshair and markers so those lie over them.
        if (activeMode == "SUN" || activeMode == "BOTH") {
            drawCelestialPath(correctedOrientation, density, centerX, centerY, rawHorizontal, rawVertical, sunPath, ArSun)
        }
        if (activeMode == "MOON" || activeMode == "BOTH") {
            drawCelestialPath(correctedOrientation, density, centerX, centerY, rawHorizontal, rawVertical, moonPath, ArMoon)
        }
        if (activeMode == "STARS") {
            drawCelestialPath(correctedOrientation, density, centerX, centerY, rawHorizontal, rawVertical, starPath, ArCopperLight)
        }

        // Planned photo frame, scaled by the planned field of view relative to the preview's.
        val plannedFrameWidth = plannedHorizontalFov?.let {
            // Ratio of half-angle tangents: a planned 30 degrees against a preview of 60 degrees
            // gives 0.268 / 0.577, about 0.46 of the screen width.
            val ratio = tan(Math.toRadians(it.coerceIn(1.0, 179.0) / 2.0)) /
                tan(Math.toRadians(rawHorizontal / 2.0))
            // Clamped so the frame stays between 8 and 140 percent of the screen size.
            ratio.toFloat().coerceIn(0.08f, 1.4f)
        }
        val plannedFrameHeight = plannedVerticalFov?.let {
            val ratio = tan(Math.toRadians(it.coerceIn(1.0, 179.0) / 2.0)) /
                tan(Math.toRadians(rawVertical / 2.0))
            ratio.toFloat().coerceIn(0.08f, 1.4f)
        }
        // The frame appears only when both planned fields of view are known.
        if (plannedFrameWidth != null && plannedFrameHeight != null) {
            val width = size.width * plannedFrameWidth
            val height = size.height * plannedFrameHeight
            drawRect(
                color = ArCopperLight.copy(alpha = 0.80f),
                topLeft = Offset(centerX - width / 2f, centerY - height / 2f),
                size = Size(width, height),
                style = Stroke(width = 2f)
            )
        }
        // Crosshair arms are 14 dp from the center in each direction.
        val crosshair = 14f * density
        drawLine(Color.White.copy(alpha = 0.65f), Offset(centerX - crosshair, centerY), Offset(centerX + crosshair, centerY), strokeWidth = 1.5f * density)
        drawLine(Color.White.copy(alpha = 0.65f), Offset(centerX, centerY - crosshair), Offset(centerX, centerY + crosshair), strokeWidth = 1.5f * density)

        if (activeMode == "SUN" || activeMode == "BOTH") {
            drawCelestialMarker(this, density, textPaint, nativeCanvas, labelBackground, correctedOrientation, centerX, centerY, rawHorizontal, rawVertical, sun, ArSun, "☀ Sonne")
        }
        if (activeMode == "MOON" || activeMode == "BOTH") {
            drawCelestialMarker(this, density, textPaint, nativeCanvas, labelBackground, correctedOrientation, centerX, centerY, rawHorizontal, rawVertical, moon, ArMoon, "☾ Mond")
        }
        if (activeMode == "STARS") {
            drawCelestialMarker(this, density, textPaint, nativeCanvas, labelBackground, correctedOrientation, centerX, centerY, rawHorizontal, rawVertical, target, ArCopperLight, "✦ $targetName", emphasize = true)
        }
        // Shown until the first orientation arrives.
        if (correctedOrientation == null) {
            nativeCanvas.drawText("Ausrichtung wird ermittelt …", 18f * density, size.height - 24f * density, textPaint)
        }
    }
}

/**
 * Draws a path as straight segments between consecutive samples, skipping any segment that cannot
 * be projected sensibly.
 */
private fun DrawScope.drawCelestialPath(
    orientation: ArWorldOrientation?,
    density: Float,
    centerX: Float,
    centerY: Float,
    fieldOfViewDegrees: Double,
    verticalFieldOfViewDegrees: Double,
    positions: List<CelestialPosition>,
    color: Color
) {
    positions.zipWithNext().forEach { (start, end) ->
        val azimuthDelta = ((end.azimuth - start.azimuth + 540.0) % 360.0) - 180.0
        // The azimuth change is wrapped into -180 to 180, so 350 to 10 degrees gives 20 and is
        // drawn; jumps of 90 degrees or more are skipped.
        if (abs(azimuthDelta) >= 90.0) return@forEach
        val startVector = horizontalVector(start)
        val endVector = horizontalVector(end)
        // Both ends must lie in front of the camera by more than 0.025, the same floor
        // projectCelestialPosition clamps to, so points behind the viewer are never joined.
        val startInView = orientation != null && startVector.dot(orientation.forward) > 0.025
        val endInView = orientation != null && endVector.dot(orientation.forward) > 0.025
        if (!startInView || !endInView) return@forEach
        val startOffset = projectCelestialPosition(orientation, centerX, centerY, fieldOfViewDegrees, verticalFieldOfViewDegrees, start).first
        val endOffset = projectCelestialPosition(orientation, centerX, centerY, fieldOfViewDegrees, verticalFieldOfViewDegrees, end).first
        // Endpoints may lie up to twice the larger canvas side beyond an edge; the Canvas's
        // clipToBounds cuts the part that falls outside.
        val offscreenLimit = max(size.width, size.height) * 2f
        val segmentNearView = startOffset.x in (-offscreenLimit)..(size.width + offscreenLimit) &&
            endOffset.x in (-offscreenLimit)..(size.width + offscreenLimit) &&
            startOffset.y in (-offscreenLimit)..(size.height + offscreenLimit) &&
            endOffset.y in (-offscreenLimit)..(size.height + offscreenLimit)
        if (!segmentNearView) return@forEach
        drawLine(
            color = color.copy(alpha = 0.66f),
            start = startOffset,
            end = endOffset,
            strokeWidth = 2f * density
        )
    }
}

/**
 * Projects a horizon position onto the canvas with a pinhole model and returns the pixel offset
 * and whether it lies inside the field of view. Without an orientation it returns the center and
 * false.
 */
private fun DrawScope.projectCelestialPosition(
    orientation: ArWorldOrientation?,
    centerX: Float,
    centerY: Float,
    fieldOfViewDegrees: Double,
    verticalFieldOfViewDegrees: Double,
    position: CelestialPosition
): Pair<Offset, Boolean> {
    val azimuth = Math.toRadians(position.azimuth)
    val altitude = Math.toRadians(position.altitude)
    val horizontal = ArVector3(
        x = cos(altitude) * sin(azimuth),
        y = cos(altitude) * cos(azimuth),
        z = sin(altitude)
    )
    if (orientation == null) return Offset(centerX, centerY) to false

    // Components of the direction along the camera's forward, right and up axes.
    val forwardComponent = horizontal.dot(orientation.forward)
    val rightComponent = horizontal.dot(orientation.right)
    val upComponent = horizontal.dot(orientation.up)
    // The floor prevents division by zero or a sign flip for directions at or behind the image
    // plane; such points still get an offset but are marked invisible.
    val safeForward = forwardComponent.coerceAtLeast(0.025)
    // A target 10 degrees right of center at a 60 degree horizontal field gives tan 10 / tan 30,
    // about 0.305, placing it 0.305 times half the width right of center.
    val normalizedHorizontal = rightComponent / safeForward /
        tan(Math.toRadians(fieldOfViewDegrees / 2.0))
    val normalizedVertical = upComponent / safeForward /
        tan(Math.toRadians(verticalFieldOfViewDegrees / 2.0))
    val x = centerX + (size.width * normalizedHorizontal / 2.0).toFloat()
    // Screen y grows downward, so the up component is subtracted.
    val y = centerY - (size.height * normalizedVertical / 2.0).toFloat()
    // Visible means in front of the camera and within plus or minus 1 on both normalized axes, the
    // cropped field of view.
    val visible = forwardComponent > 0.0 &&
        abs(normalizedHorizontal) <= 1.0 &&
        abs(normalizedVertical) <= 1.0
    return Offset(x, y) to visible
}

/**
 * Draws a marker with a label when the position is in view, or otherwise an arrow on an orbit
 * around the center pointing towards it, labelled with the turn needed. A null position draws
 * nothing; emphasize shrinks the colored dot.
 */
private fun drawCelestialMarker(
    scope: DrawScope,
    density: Float,
    textPaint: Paint,
    canvas: android.graphics.Canvas,
    labelBackground: Paint,
    orientation: ArWorldOrientation?,
    centerX: Float,
    centerY: Float,
    fieldOfViewDegrees: Double,
    verticalFieldOfViewDegrees: Double,
    position: CelestialPosition?,
    color: Color,
    label: String,
    emphasize: Boolean = false
) {
    position ?: return
    val (offset, visible) = scope.projectCelestialPosition(
        orientation,
        centerX,
        centerY,
        fieldOfViewDegrees,
        verticalFieldOfViewDegrees,
        position
    )
    if (visible) {
        val x = offset.x
        val y = offset.y
        // Three circles: a 14 dp translucent halo, a 9 dp colored dot or 7 dp when emphasized, and
        // a 3 dp white center.
        scope.drawCircle(color.copy(alpha = 0.25f), 14f * density, offset)
        scope.drawCircle(color, if (emphasize) 7f * density else 9f * density, offset)
        scope.drawCircle(Color.White, 3f * density, offset)
        val labelWidth = textPaint.measureText(label)
        // The label sits to the upper right of the marker and is clamped to stay inside the
        // canvas; one wider than the canvas starts at the left edge. The top 24 dp is kept clear
        // of the label baseline.
        val labelX = (x + 15f * density).coerceAtMost(scope.size.width - labelWidth - 12f * density).coerceAtLeast(8f * density)
        val labelY = (y - 12f * density).coerceIn(24f * density, scope.size.height - 8f * density)
        canvas.drawRoundRect(
            labelX - 6f * density,
            labelY - 21f * density,
            labelX + labelWidth + 6f * density,
            labelY + 5f * density,
            8f * density,
            8f * density,
            labelBackground
        )
        canvas.drawText(label, labelX, labelY, textPaint)
        return
    }

    // The arrow needs the camera axes, so without an orientation nothing is drawn.
    if (orientation == null) return

    // Off-screen target: draw an arrow on an orbit around the center pointing towards it.
    val vector = horizontalVector(position)
    // Up is negated to match downward screen y.
    var rightComponent = vector.dot(orientation.right).toFloat()
    var upComponent = -vector.dot(orientation.up).toFloat()
    // Signed turn from the heading to the target in -180 to 180; a heading of 350 and a target at
    // 10 give +20. When the heading is null the subtraction uses the target's own azimuth, so the
    // delta is 0.
    val azimuthDelta = ((position.azimuth - (orientation.heading ?: position.azimuth)) + 540.0) % 360.0 - 180.0
    val altitudeDelta = position.altitude - orientation.tilt
    // When the target lies almost on the forward axis, usually straight behind, the screen
    // components nearly vanish, so the angle differences give the direction instead, and failing
    // that the arrow points right.
    if (abs(rightComponent) + abs(upComponent) < 0.08f) {
        rightComponent = sin(Math.toRadians(azimuthDelta)).toFloat()
        upComponent = -sin(Math.toRadians(altitudeDelta)).toFloat()
        if (abs(rightComponent) + abs(upComponent) < 0.08f) {
            rightComponent = 1f
        }
    }
    // Floored at 0.001 so the normalization never divides by zero.
    val componentLength = sqrt(rightComponent * rightComponent + upComponent * upComponent)
        .coerceAtLeast(0.001f)
    val directionX = rightComponent / componentLength
    // The orbit takes 42 percent of the width or 38 percent of the height, whichever is smaller.
    val orbitRadius = min(scope.size.width * 0.42f, scope.size.height * 0.38f)
    val arrowX = centerX + directionX * orbitRadius
    val arrowY = centerY + upComponent / componentLength * orbitRadius

    scope.drawCircle(color.copy(alpha = 0.30f), 13f * density, Offset(arrowX, arrowY))
    scope.drawCircle(color, 7f * density, Offset(arrowX, arrowY))
    // The arrowhead direction runs from the center to the arrow; a horizontal offset smaller than
    // one dp is pushed to one dp on the target's side, and the length is floored at one pixel so
    // the unit vector is always defined.
    var lineDirectionX = arrowX - centerX
    if (abs(lineDirectionX) < density) {
        lineDirectionX = if (directionX >= 0f) density else -density
    }
    val lineDirectionY = arrowY - centerY
    val vectorLength = sqrt(lineDirectionX * lineDirectionX + lineDirectionY * lineDirectionY).coerceAtLeast(1f)
    val unitX = lineDirectionX / vectorLength
    val unitY = lineDirectionY / vectorLength
    // Wings start at the tip and reach 14 dp back along the direction and 5 dp to each side, so
    // the head points away from the center.
    val wingBaseX = arrowX - unitX * 14f * density
    val wingBaseY = arrowY - unitY * 14f * density
    val normalX = -unitY * 5f * density
    val normalY = unitX * 5f * density
    scope.drawLine(color, Offset(arrowX, arrowY), Offset(wingBaseX + normalX, wingBaseY + normalY), strokeWidth = 2f * density)
    scope.drawLine(color, Offset(arrowX, arrowY), Offset(wingBaseX - normalX, wingBaseY - normalY), strokeWidth = 2f * density)

    // Right or left with the rounded turn in degrees, from the signed azimuth delta.
    val direction = (if (azimuthDelta >= 0) "rechts" else "links") + " ${abs(azimuthDelta).roundToInt()}°"
    // A band of 5 degrees either way adds no higher or lower hint.
    val vertical = when {
        altitudeDelta > 5.0 -> " · höher"
        altitudeDelta < -5.0 -> " · tiefer"
        else -> ""
    }
    val fullLabel = "$label · $direction$vertical"
    val labelWidth = textPaint.measureText(fullLabel)
    // The label is centered over the arrow and clamped so it stays 8 dp inside the left and right
    // edges (one wider than that starts at the left edge), and below the top 24 dp band.
    val labelX = (arrowX - labelWidth / 2f).coerceAtMost(scope.size.width - labelWidth - 8f * density).coerceAtLeast(8f * density)
    val labelY = (arrowY - 18f * density).coerceIn(24f * density, scope.size.height - 8f * density)
    canvas.drawRoundRect(
        labelX - 6f * density,
        labelY - 20f * density,
        labelX + labelWidth + 6f * density,
        labelY + 5f * density,
        8f * density,
        8f * density,
        labelBackground
    )
    canvas.drawText(fullLabel, labelX, labelY, textPaint)
}

/**
 * Same mapping as in projectCelestialPosition: azimuth 0 along y, 90 along x, altitude lifts
 * towards z.
 */
private fun horizontalVector(position: CelestialPosition): ArVector3 {
    val az = Math.toRadians(position.azimuth)
    val alt = Math.toRadians(position.altitude)
    return ArVector3(
        x = cos(alt) * sin(az),
        y = cos(alt) * cos(az),
        z = sin(alt)
    )
}

/**
 * Applies the heading correction first and then the tilt correction, and recomputes heading and
 * tilt from the new forward vector. Returns null for a null orientation; the reliable flag is
 * carried over unchanged.
 */
private fun applyArCorrections(
    orientation: ArWorldOrientation?,
    headingCorrection: Double,
    tiltCorrection: Double
): ArWorldOrientation? {
    orientation ?: return null
    // The heading correction turns all three axes about the vertical, which leaves their z parts,
    // and so the tilt, unchanged.
    val newRight = rotateBearing(orientation.right, headingCorrection)
    val newForward = rotateBearing(orientation.forward, headingCorrection)
    val newUp = rotateBearing(orientation.up, headingCorrection)

    // Tilting about the corrected right axis moves forward and up; right itself is unaffected by
    // that rotation, so newRight is kept.
    val correctedForward = rotateAroundAxis(newForward, newRight, tiltCorrection)
    val correctedUp = rotateAroundAxis(newUp, newRight, tiltCorrection)
    // rotateAroundAxis returns a unit forward, so this length equals the cosine of the tilt; the
    // 0.08 threshold drops the heading above about 85.4 degrees of tilt either way.
    val horizontalLength = sqrt(
        correctedForward.x * correctedForward.x + correctedForward.y * correctedForward.y
    )
    // Heading is undefined when the camera points almost straight up or down.
    val correctedHeading = if (horizontalLength > 0.08) {
        normalizeAzimuth(
            Math.toDegrees(
                atan2(correctedForward.x, correctedForward.y)
            )
        )
    } else {
        null
    }
    // Tilt is the elevation of forward: a forward of (0, 0.866, 0.5) gives atan2(0.5, 0.866), 30
    // degrees.
    val correctedTilt = Math.toDegrees(
        atan2(correctedForward.z, horizontalLength)
    )
    return ArWorldOrientation(
        right = newRight,
        up = correctedUp,
        forward = correctedForward,
        heading = correctedHeading,
        tilt = correctedTilt,
        reliable = orientation.reliable
    )
}

// Applies a row-major 3x3 rotation matrix and normalizes the result.
internal fun transformVector(matrix: FloatArray, vector: ArVector3): ArVector3 {
    // Row-major: indices 0 to 2 form the x row, 3 to 5 the y row and 6 to 8 the z row, so the
    // array needs at least nine entries; the result is rescaled to unit length.
    return ArVector3(
        x = matrix[0] * vector.x + matrix[1] * vector.y + matrix[2] * vector.z,
        y = matrix[3] * vector.x + matrix[4] * vector.y + matrix[5] * vector.z,
        z = matrix[6] * vector.x + matrix[7] * vector.y + matrix[8] * vector.z
    ).normalized()
}

/**
 * Rotates about the vertical z axis; positive degrees raise the azimuth, so north (0, 1, 0) turned
 * by 10 gives (0.174, 0.985, 0), azimuth 10. The length is preserved and z is untouched.
 */
internal fun rotateBearing(vector: ArVector3, degrees: Double): ArVector3 {
    val angle = Math.toRadians(degrees)
    val cosAngle = cos(angle)
    val sinAngle = sin(angle)
    return ArVector3(
        x = vector.x * cosAngle + vector.y * sinAngle,
        y = -vector.x * sinAngle + vector.y * cosAngle,
        z = vector.z
    )
}

// Rodrigues' rotation of a vector around an axis.
private fun rotateAroundAxis(
    vector: ArVector3,
    axis: ArVector3,
    degrees: Double
): ArVector3 {
    // The axis is normalized first, so the caller may pass an axis of any nonzero length; the
    // rotated result is normalized again.
    val unitAxis = axis.normalized()
    val angle = Math.toRadians(degrees)
    val cosine = cos(angle)
    val sine = sin(angle)
    val dot = unitAxis.dot(vector)
    val cross = unitAxis.cross(vector)
    return (
        vector * cosine +
        cross * sine +
        unitAxis * (dot * (1.0 - cosine))
    ).normalized()
}

// Rotates a vector by the inverse of the lens pose quaternion (x, y, z, w).
private fun inverseCameraQuaternionVector(
    q: FloatArray,
    vector: ArVector3
): ArVector3 {
    // With fewer than four coefficients the vector is returned unrotated.
    if (q.size < 4) return vector
    // Negating the vector part gives the conjugate, which for a unit quaternion is its inverse;
    // the identity (0, 0, 0, 1) leaves the vector unchanged.
    val qx = -q[0].toDouble()
    val qy = -q[1].toDouble()
    val qz = -q[2].toDouble()
    val qw = q[3].toDouble()
    // Rotation in the form v + w·t + q×t with t = 2·(q×v), which avoids building a matrix.
    val tx = 2.0 * (qy * vector.z - qz * vector.y)
    val ty = 2.0 * (qz * vector.x - qx * vector.z)
    val tz = 2.0 * (qx * vector.y - qy * vector.x)
    return ArVector3(
        x = vector.x + qw * tx + (qy * tz - qz * ty),
        y = vector.y + qw * ty + (qz * tx - qx * tz),
        z = vector.z + qw * tz + (qx * ty - qy * tx)
    ).normalized()
}

/**
 * Recurses through baseContext until it finds an Activity or a context that is not a wrapper.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Five decimals with a US locale, so the decimal separator is a dot: 52.520008 becomes 52.52001.
 */
private fun formatCoord(value: Double): String = String.format(Locale.US, "%.5f", value)

// Label of the button that requests the missing permissions
internal val grantPermissionsButtonContent: @Composable RowScope.() -> Unit = {
    Text("Berechtigungen erlauben", color = ArCopperLight)
}

// Label of the close button
internal val closeButtonContent: @Composable RowScope.() -> Unit = {
    Text("Schlie\u00dfen", color = ArCopperLight)
}
