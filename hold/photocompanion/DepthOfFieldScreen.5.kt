package de.lanveria.photocompanion

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Colours for the depth-of-field cards.

private val DofCard = Color(0xFF151311)

private val DofCopperLight = Color(0xFFD19A70)

private val DofMuted = Color(0xFFB8B0A9)

private val DofLine = Color(0xFF493629)

// Card that shows a label above a value.
@Composable
private fun DofStat(
    label: String,
    value: String,
    modifier: Modifier,
) {
    // The border repeats this 13.dp radius in its own RoundedCornerShape; change both together or
    // the outline will not follow the clipped surface corners.
    val shape = RoundedCornerShape(13.dp)
    // The caller's modifier comes first, so its size and placement apply before the border is
    // drawn.
    Surface(
        modifier = modifier.border(1.dp, DofLine, RoundedCornerShape(13.dp)),
        color = DofCard,
        shape = shape,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Both texts are capped at one line so every card keeps the same height in a row;
            // longer labels or values are cut off rather than wrapped.
            Text(label, color = DofMuted, fontSize = 10.sp, maxLines = 1)
            Text(value, color = DofCopperLight, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}
