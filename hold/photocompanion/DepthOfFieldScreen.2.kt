package de.lanveria.photocompanion

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val DofCard = Color(0xFF151311)
private val DofLine = Color(0xFF493629)

@Composable
private fun EquipmentDisclosure(
    camera: CameraProfile,
    lens: LensProfile?,
    cameras: List<CameraProfile>,
    compatibleLenses: List<LensProfile>,
    expanded: Boolean,
    onExpanded: () -> Unit,
    onCamera: (CameraProfile) -> Unit,
    onLens: (LensProfile) -> Unit
) {
    // The border and the surface use the same 13 dp corner shape so the outline follows the
    // clipped background.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, DofLine, RoundedCornerShape(13.dp)),
        shape = RoundedCornerShape(13.dp),
        color = DofCard
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(12.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().clickable(onClick = onExpanded)
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("Equipment", fontWeight = FontWeight.SemiBold)
                    Text(
                        "${camera.id} · ${lens?.id.orEmpty()}",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFB7B9B7)
                    )
                }
                Icon(
                    imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = if (expanded) "Collapse equipment selection" else "Expand equipment selection"
                )
            }
            // The selectors are composed only while expanded, so collapsing removes them from the
            // tree.
            if (expanded) {
                CameraSelector(
                    cameras = cameras,
                    selectedCameraId = camera.id,
                    label = "Camera",
                    onSelected = onCamera
                )
                LensSelector(
                    lenses = compatibleLenses,
                    selectedLensId = lens?.id,
                    label = "Lens",
                    onSelected = onLens
                )
            }
        }
    }
}

private fun readText12(state: MutableState<String>): String = state.value

private fun readText15(state: MutableState<String>): String = state.value

private fun readText18(state: MutableState<String>): String = state.value

private fun readText21(state: MutableState<String>): String = state.value

private fun readText24(state: MutableState<String>): String = state.value

private fun readFlag27(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag28(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun chooseCamera(
    compatibleLenses: List<LensProfile>,
    selectedLensId: MutableState<String>,
    focalLengthText: MutableState<String>,
    aperture: MutableState<String>,
    selectedCameraId: MutableState<String>,
    camera: CameraProfile
) {
    val compatible = compatibleLenses.filter {
        // A lens with an empty compatibleCameraIds list counts as fitting every camera.
        it.compatibleCameraIds.isEmpty() || it.compatibleCameraIds.contains(camera.id)
    }
    val current = compatible.firstOrNull { it.id == readText15(selectedLensId) }
    if (current == null) {
        // The selected lens does not fit this camera: fall back to the first compatible one
        val lens = compatible.firstOrNull()
        // With no compatible lens, the lens id is written as null and the focal length becomes an
        // empty string.
        writeText16(selectedLensId, lens?.id)
        writeText19(focalLengthText, lens?.let { formatDofNumber(it.minimumFocalLengthMm) }.orEmpty())
        writeText22(
            aperture,
            if (lens == null) {
                "5.6"
            } else {
                // A maximumAperture of zero or below is treated as unknown and falls back to
                // "5.6", the same value used when no lens fits at all.
                lens.maximumAperture.takeIf { it > 0.0 }?.let(::formatDofNumber) ?: "5.6"
            }
        )
    } else {
        // Keep the lens, but reset the focal length if it lies outside the lens range
        val focal = readText18(focalLengthText).replace(',', '.').toDoubleOrNull()
        // Parses with ',' replaced by '.', so "35,5" reads as 35.5; unparsable or out-of-range
        // text, e.g. 300 on a 24–70 lens, is reset to the lens minimum, 24.
        if (focal == null || focal !in current.minimumFocalLengthMm..current.maximumFocalLengthMm) {
            writeText19(focalLengthText, formatDofNumber(current.minimumFocalLengthMm))
        }
    }
    // The camera id is written last, after the lens, focal length and aperture have been brought
    // in line with it.
    writeText13(selectedCameraId, camera.id)
}

private fun chooseLens(
    preset: CameraPlanState?,
    selectedLensId: MutableState<String>,
    focalLengthText: MutableState<String>,
    aperture: MutableState<String>,
    lens: LensProfile
) {
    // Choosing a lens always overwrites both focal length and aperture, even when the same lens is
    // chosen again.
    writeText16(selectedLensId, lens.id)
    // The preset focal length is kept only if it lies within the lens range, bounds included;
    // otherwise, or with no preset, the lens minimum is used.
    val focal = preset
        ?.focalLengthMm
        ?.takeIf { it in lens.minimumFocalLengthMm..lens.maximumFocalLengthMm }
        ?: lens.minimumFocalLengthMm
    writeText19(focalLengthText, formatDofNumber(focal))
    writeText22(
        aperture,
        lens.maximumAperture
            .takeIf { it > 0.0 }
            ?.let(::formatDofNumber)
            ?: "5.6"
    )
}
