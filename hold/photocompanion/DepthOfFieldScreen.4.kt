package de.lanveria.photocompanion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.ranges.ClosedFloatingPointRange

private val DofCard = Color(0xFF151311)
private val DofCopper = Color(0xFFB8794F)
private val DofCopperLight = Color(0xFFD19A70)
private val DofText = Color(0xFFF2EEE9)
private val DofLine = Color(0xFF493629)

/**
 * Decoding failures yield null instead of throwing.
 */
private fun decodeDofScene(context: Context, resId: Int): Bitmap? = runCatching {
    // Decodes at half width and height, cutting memory and blur work to a quarter.
    val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
    BitmapFactory.decodeResource(context.resources, resId, opts)
}.getOrNull()

/** Lightweight separable box blur: a horizontal pass followed by a vertical pass. */
internal fun blurDofBitmap(src: Bitmap, radius: Int): Bitmap {
    // Radius zero or negative returns the same bitmap instance, not a copy.
    if (radius <= 0) return src
    val w = src.width
    val h = src.height
    val pixels = IntArray(w * h)
    val tmp = IntArray(w * h)
    val dst = IntArray(w * h)
    src.getPixels(pixels, 0, w, 0, 0, w, h)
    // Every window holds exactly 2*radius+1 samples even at edges, so a fixed divisor keeps
    // channels within 0..255; e.g. radius 3 gives div 7.
    val div = radius * 2 + 1

    for (y in 0 until h) {
        var ra = 0; var rr = 0; var rg = 0; var rb = 0
        // Seeds the window for x = 0; clamped indices count the first pixel radius+1 times,
        // matching the edge clamping used while sliding.
        for (i in -radius..radius) {
            val px = pixels[y * w + i.coerceIn(0, w - 1)]
            ra += AndroidColor.alpha(px); rr += AndroidColor.red(px)
            rg += AndroidColor.green(px); rb += AndroidColor.blue(px)
        }
        // Sliding window: the sum covers pixels x-radius..x+radius; after writing x, subtract the
        // pixel leaving on the left and add the one entering at x+radius+1. Edge indices clamp, so
        // border pixels repeat instead of reading out of range.
        for (x in 0 until w) {
            tmp[y * w + x] = AndroidColor.argb(ra / div, rr / div, rg / div, rb / div)
            val left = pixels[y * w + (x - radius).coerceIn(0, w - 1)]
            val right = pixels[y * w + (x + radius + 1).coerceIn(0, w - 1)]
            ra += AndroidColor.alpha(right) - AndroidColor.alpha(left)
            rr += AndroidColor.red(right) - AndroidColor.red(left)
            rg += AndroidColor.green(right) - AndroidColor.green(left)
            rb += AndroidColor.blue(right) - AndroidColor.blue(left)
        }
    }
    // Vertical pass reads the horizontally blurred tmp, so the two passes together give a square
    // box blur.
    for (x in 0 until w) {
        var ra = 0; var rr = 0; var rg = 0; var rb = 0
        for (i in -radius..radius) {
            val px = tmp[i.coerceIn(0, h - 1) * w + x]
            ra += AndroidColor.alpha(px); rr += AndroidColor.red(px)
            rg += AndroidColor.green(px); rb += AndroidColor.blue(px)
        }
        for (y in 0 until h) {
            dst[y * w + x] = AndroidColor.argb(ra / div, rr / div, rg / div, rb / div)
            val up = tmp[(y - radius).coerceIn(0, h - 1) * w + x]
            val down = tmp[(y + radius + 1).coerceIn(0, h - 1) * w + x]
            ra += AndroidColor.alpha(down) - AndroidColor.alpha(up)
            rr += AndroidColor.red(down) - AndroidColor.red(up)
            rg += AndroidColor.green(down) - AndroidColor.green(up)
            rb += AndroidColor.blue(down) - AndroidColor.blue(up)
        }
    }
    return Bitmap.createBitmap(dst, w, h, Bitmap.Config.ARGB_8888)
}

private fun sceneBlurRadius(
    subjectM: Double,
    focusM: Double,
    aperture: Double,
    focalMm: Double,
): Float {
    // Focus error relative to the farther distance; the 0.1 floor stops division by zero. E.g.
    // subject 2 m, focus 4 m gives 0.5.
    val rel = abs(subjectM - focusM) / maxOf(subjectM, focusM, 0.1)
    // Wider apertures blur more: f/2 gives (11-1)/11 ≈ 0.91, f/22 gives 0; aperture is floored at
    // 0.7 so it cannot divide by zero.
    val ape = (22.0 / aperture.coerceAtLeast(0.7) - 1.0).coerceIn(0.0, 12.0) / 11.0
    // 85 mm is the neutral factor 1.0; e.g. 24 mm clamps to 0.55, 200 mm to 1.65.
    val focal = (focalMm / 85.0).coerceIn(0.55, 1.65)
    return (rel * ape * focal * 10.0).toFloat().coerceIn(0f, 12f)
}

@Composable
private fun DofSliderRow(
    label: String,
    valueLabel: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onValue: (Float) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(DofCard)
            .padding(horizontal = 13.dp, vertical = 6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, color = DofText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(valueLabel, color = DofCopperLight, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        Slider(
            value = value.coerceIn(range.start, range.endInclusive),
            onValueChange = onValue,
            valueRange = range,
            modifier = Modifier.fillMaxWidth(),
            colors = SliderDefaults.colors(
                thumbColor = DofCopperLight,
                activeTrackColor = DofCopper,
                activeTickColor = Color.Transparent,
                inactiveTrackColor = DofLine,
                inactiveTickColor = Color.Transparent,
            ),
        )
    }
}
