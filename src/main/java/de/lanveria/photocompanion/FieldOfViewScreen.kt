package de.lanveria.photocompanion

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.atan
import kotlin.math.hypot
import kotlin.math.roundToInt

private val FovBackground = Color(0xFF0D0C0B)
private val FovCard = Color(0xFF151311)
private val FovCopper = Color(0xFFB8794F)
private val FovCopperLight = Color(0xFFD19A70)
private val FovText = Color(0xFFF2EEE9)
private val FovMuted = Color(0xFFB8B0A9)
private val FovLine = Color(0xFF493629)

/** Common sensor formats for planning without a stored camera, width × height in mm. */
private val sensorPresets = listOf(
    SensorPreset("Vollformat", 36.0, 24.0),
    SensorPreset("APS-C", 23.5, 15.6),
    SensorPreset("Micro Four Thirds", 17.3, 13.0),
    SensorPreset("1 Zoll", 13.2, 8.8),
)

/**
 * Angle of view across one sensor dimension: 2·atan(d / (2·f)) in degrees. Null when either value
 * is missing, not finite or not positive. For 36 mm at 50 mm this gives 39.6°.
 */
fun horizontalFieldOfViewDegrees(sensorMm: Double?, focalMm: Double?): Double? {
    if (sensorMm == null || focalMm == null) return null
    if (!sensorMm.isFinite() || !focalMm.isFinite() || sensorMm <= 0.0 || focalMm <= 0.0) return null
    return Math.toDegrees(2.0 * atan(sensorMm / (2.0 * focalMm)))
}

/**
 * Field-of-view calculator. Camera (or a sensor preset), lens, focal length within the lens range
 * and orientation give the horizontal, vertical and diagonal angle of view. The plan handed in
 * pre-fills the choice; "übernehmen" hands the selection to [onApply].
 */
@Composable
fun FieldOfViewScreen(
    store: PhotoProjectStore,
    initialPlan: CameraPlanState?,
    onApply: (FovSelection) -> Unit,
) {
    val cameras = remember(store) { store.allCameras() }
    val lenses = remember(store) { store.allLenses() }

    // A stored camera is chosen by id; without one, a sensor preset stands in (the first one when
    // no camera is stored at all).
    var cameraId by rememberSaveable(initialPlan?.projectId, initialPlan?.cameraId) {
        mutableStateOf(initialPlan?.cameraId?.takeIf { id -> cameras.any { it.id == id } } ?: cameras.firstOrNull()?.id)
    }
    var presetTitle by rememberSaveable(initialPlan?.projectId) {
        mutableStateOf(if (cameraId == null) sensorPresets.first().title else null)
    }
    val camera = cameras.firstOrNull { it.id == cameraId }
    val preset = sensorPresets.firstOrNull { it.title == presetTitle }

    // Same rule as the depth-of-field tool: an empty compatibility list fits every camera.
    val compatibleLenses = lenses.filter { lens ->
        lens.compatibleCameraIds.isEmpty() || camera == null || camera.id in lens.compatibleCameraIds
    }
    var lensId by rememberSaveable(initialPlan?.projectId, initialPlan?.lensId) {
        mutableStateOf(
            compatibleLenses.firstOrNull { it.id == initialPlan?.lensId }?.id ?: compatibleLenses.firstOrNull()?.id,
        )
    }
    val lens = compatibleLenses.firstOrNull { it.id == lensId }
    // A prime lens (or a stored maximum below the minimum) gives a single focal length.
    val focalRange = lens?.let {
        it.minimumFocalLengthMm..maxOf(it.minimumFocalLengthMm, if (it.kind == LensKind.ZOOM) it.maximumFocalLengthMm else it.minimumFocalLengthMm)
    } ?: 18.0..200.0
    var focalLength by rememberSaveable(initialPlan?.projectId, initialPlan?.focalLengthMm) {
        mutableStateOf(initialPlan?.focalLengthMm?.takeIf { it in focalRange } ?: lens?.minimumFocalLengthMm ?: 50.0)
    }
    val focal = focalLength.coerceIn(focalRange.start, focalRange.endInclusive)
    var orientation by rememberSaveable(initialPlan?.projectId, initialPlan?.orientation) {
        mutableStateOf(initialPlan?.orientation ?: ImageOrientation.LANDSCAPE)
    }

    val sensorWidth = camera?.sensorWidthMm ?: preset?.width
    val sensorHeight = camera?.sensorHeightMm ?: preset?.height
    // In portrait the sensor's short side lies across the picture.
    val across = if (orientation == ImageOrientation.LANDSCAPE) sensorWidth else sensorHeight
    val upright = if (orientation == ImageOrientation.LANDSCAPE) sensorHeight else sensorWidth
    val horizontal = horizontalFieldOfViewDegrees(across, focal)
    val vertical = horizontalFieldOfViewDegrees(upright, focal)
    val diagonal = horizontalFieldOfViewDegrees(
        if (sensorWidth != null && sensorHeight != null) hypot(sensorWidth, sensorHeight) else null,
        focal,
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(FovBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Bildwinkel (FOV)", color = FovText, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
        FovCardColumn {
            CameraSelector(
                cameras = cameras,
                selectedCameraId = cameraId,
                label = "Kamera",
                onSelected = { chosen ->
                    cameraId = chosen.id
                    presetTitle = null
                    // Keep the lens when it fits the new camera, else take the first that does.
                    val fitting = lenses.filter { it.compatibleCameraIds.isEmpty() || chosen.id in it.compatibleCameraIds }
                    if (fitting.none { it.id == lensId }) lensId = fitting.firstOrNull()?.id
                },
            )
            Text("Sensorformat", color = FovMuted, fontSize = 12.sp)
            sensorPresets.forEach { option ->
                DofChoiceRow(
                    title = option.title,
                    detail = "${option.width.prettyMm()} × ${option.height.prettyMm()} mm",
                    selected = camera == null && option.title == presetTitle,
                    onClick = {
                        presetTitle = option.title
                        cameraId = null
                    },
                )
            }
        }
        FovCardColumn {
            LensSelector(
                lenses = compatibleLenses,
                selectedLensId = lensId,
                label = "Objektiv",
                onSelected = { chosen ->
                    lensId = chosen.id
                    focalLength = chosen.minimumFocalLengthMm
                },
            )
        }
        FovCardColumn {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Brennweite", color = FovText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text("${focal.prettyMm()} mm", color = FovCopperLight, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            if (focalRange.endInclusive > focalRange.start) {
                Slider(
                    value = focal.toFloat(),
                    onValueChange = { focalLength = it.roundToInt().toDouble() },
                    valueRange = focalRange.start.toFloat()..focalRange.endInclusive.toFloat(),
                    modifier = Modifier.fillMaxWidth(),
                    colors = SliderDefaults.colors(
                        thumbColor = FovCopperLight,
                        activeTrackColor = FovCopper,
                        inactiveTrackColor = FovLine,
                    ),
                )
            }
            ImageOrientation.entries.forEach { option ->
                val (wide, high) = if (option == ImageOrientation.LANDSCAPE) sensorWidth to sensorHeight else sensorHeight to sensorWidth
                DofChoiceRow(
                    title = option.label,
                    detail = if (wide != null && high != null) "${wide.prettyMm()} × ${high.prettyMm()} mm" else "",
                    selected = option == orientation,
                    onClick = { orientation = option },
                )
            }
        }
        FovCardColumn {
            FovValueRow("Horizontal", horizontal)
            FovValueRow("Vertikal", vertical)
            FovValueRow("Diagonal", diagonal)
        }
        Button(
            onClick = { onApply(FovSelection(camera?.id, lens?.id, focal, orientation)) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = FovCopper, contentColor = FovText),
        ) {
            Text("In Planung übernehmen")
        }
    }
}

@Composable
private fun FovCardColumn(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, FovLine, RoundedCornerShape(13.dp)),
        shape = RoundedCornerShape(13.dp),
        color = FovCard,
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            content()
        }
    }
}

@Composable
private fun FovValueRow(label: String, degrees: Double?) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = FovMuted, fontSize = 13.sp)
        Text(
            degrees?.let { String.format(Locale.GERMANY, "%.1f°", it) } ?: "–",
            color = FovCopperLight,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
