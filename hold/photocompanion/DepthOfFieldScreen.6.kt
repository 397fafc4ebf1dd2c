package de.lanveria.photocompanion

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max

private val DofCopper = Color(0xFFB8794F)
private val DofCopperLight = Color(0xFFD19A70)
private val DofText = Color(0xFFF2EEE9)
private val DofMuted = Color(0xFFB8B0A9)
private val DofLine = Color(0xFF493629)

// Draws the near, focus and far distances on a logarithmic scale, with a small camera icon at the left.
@Composable
private fun DepthOfFieldDiagram(result: DepthOfFieldResult?, focusDistanceMeters: Double?) {
    Canvas(modifier = Modifier.fillMaxWidth().height(78.dp)) {
        val left = 38f
        val right = size.width - 8f
        // A canvas narrower than the icon margin gives no room for the scale, so nothing is drawn.
        if (right <= left) return@Canvas
        val y = size.height * 0.62f
        val focus = focusDistanceMeters ?: 3.0
        val farEnd = when {
            result == null -> focus * 3.5
            // The far limit is padded by 20%, or to 1.35 × focus if that is larger, so the far
            // marker sits inside the track rather than on its end; e.g. far 5 m, focus 3 m gives
            // farEnd 6 m.
            result.farMeters != null -> max(result.farMeters * 1.2, focus * 1.35)
            else -> focus * 4.0
        }.coerceAtLeast(0.3)
        val maxLog = ln(farEnd + 1.0)

        drawLine(DofLine, Offset(left, y), Offset(right, y), strokeWidth = 5f, cap = StrokeCap.Round)
        if (result != null) {
            val nearX = dofXAt(farEnd, maxLog, left, right, result.nearMeters)
            // A null far limit is treated as infinite, so the band runs to the right edge and no
            // far tick is drawn.
            val farX = if (result.farMeters != null) dofXAt(farEnd, maxLog, left, right, result.farMeters) else right
            drawLine(
                DofCopper.copy(alpha = 0.36f),
                Offset(nearX, y),
                Offset(farX, y),
                strokeWidth = 20f,
                cap = StrokeCap.Round,
            )
            drawLine(DofCopperLight, Offset(nearX, y - 13f), Offset(nearX, y + 13f), strokeWidth = 2f)
            if (result.farMeters != null) drawLine(DofCopperLight, Offset(farX, y - 13f), Offset(farX, y + 13f), strokeWidth = 2f)
            val focusX = dofXAt(farEnd, maxLog, left, right, result.focusMeters)
            drawLine(DofText, Offset(focusX, y - 24f), Offset(focusX, y + 20f), strokeWidth = 2f)
            drawCircle(DofCopperLight, radius = 5f, center = Offset(focusX, y))
        }

        drawRoundRect(DofText, topLeft = Offset(left - 35f, y - 10f), size = Size(22f, 17f), cornerRadius = CornerRadius(3f, 3f))
        drawCircle(DofMuted, radius = 5f, center = Offset(left - 9f, y - 1f))
        drawLine(DofMuted, Offset(left - 28f, y + 8f), Offset(left - 33f, y + 17f), strokeWidth = 2f)
        drawLine(DofMuted, Offset(left - 28f, y + 8f), Offset(left - 21f, y + 17f), strokeWidth = 2f)
    }
}

private fun dofXAt(farEnd: Double, maxLog: Double, left: Float, right: Float, meters: Double): Float {
    // Clamping to 0..farEnd keeps the ln argument at 1 or more, so v stays in 0..1 and markers
    // never leave the track; the +1 maps 0 m to the left edge.
    val v = ln(meters.coerceIn(0.0, farEnd) + 1.0) / maxLog
    return left + v.toFloat() * (right - left)
}

private fun distanceToSlider(distance: Double, minimum: Double, maximum: Double): Float {
    val minV = ln(minimum.coerceAtLeast(0.01))
    // The floor of minimum + 0.01 keeps maxV above minV, so the divisions in both slider mappings
    // never divide by zero.
    val maxV = ln(maximum.coerceAtLeast(minimum + 0.01))
    val value = ln(distance.coerceIn(minimum, maximum))
    return ((value - minV) / (maxV - minV)).toFloat().coerceIn(0f, 1f)
}

private fun sliderToDistance(value: Float, minimum: Double, maximum: Double): Double {
    val minV = ln(minimum.coerceAtLeast(0.01))
    val maxV = ln(maximum.coerceAtLeast(minimum + 0.01))
    // This is the inverse of distanceToSlider: 0 gives minimum, 1 gives maximum, and 0.5 gives the
    // geometric mean, e.g. 1 m in the range 0.1–10 m.
    val distance = exp(minV + (maxV - minV) * value.coerceIn(0f, 1f))
    return distance.coerceIn(minimum, maximum)
}

private fun formatDofDistance(meters: Double): String = when {
    meters < 1.0 -> "${String.format(Locale.GERMANY, "%.0f", meters * 100.0)} cm"
    meters >= 1_000.0 -> "${String.format(Locale.GERMANY, "%.2f", meters / 1_000.0)} km"
    else -> "${formatDofNumber(meters)} m"
}

private fun formatDofNumber(value: Double): String {
    if (!value.isFinite()) return ""
    return if (value % 1.0 == 0.0) {
        value.toInt().toString()
    } else {
        // German format uses a decimal comma, so trailing zeros and then a bare comma are trimmed:
        // 2.50 becomes "2,5".
        String.format(Locale.GERMANY, "%.2f", value).trimEnd('0').trimEnd(',')
    }
}
