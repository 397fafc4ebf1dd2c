package de.lanveria.photocompanion

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

private val Background = Color(0xFF0E0D0C)
private val CardColor = Color(0xFF151311)
private val BorderColor = Color(0xFF493629)
private val WarmWhite = Color(0xFFF2EEE9)
private val SecondaryText = Color(0xFFB8B0A9)
private val Copper = Color(0xFFC1845F)

// Spotlight overlay of the companion tour: dims the screen, cuts out the target
// and places the step card above or below it, whichever side has more room.
@Composable
private fun BoxWithConstraintsScope.TourSpotlightContent(
    density: Density,
    rect: Rect?,
    stepIndex: Int,
    step: CompanionTourStep,
    onSkip: () -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit
) {
    val screenHeight = constraints.maxHeight.toFloat()
    // 72 dp below the status bar and 94 dp above the navigation bar are kept free of the card.
    val topInset = with(density) { WindowInsets.statusBars.getTop(this).toFloat() + 72.dp.toPx() }
    val bottomInset = with(density) { WindowInsets.navigationBars.getBottom(this).toFloat() + 94.dp.toPx() }
    val maxCardBottom = screenHeight - bottomInset
    val gap = with(density) { 12.dp.toPx() }
    val spaceBelow = max(if (rect == null) maxCardBottom - topInset else maxCardBottom - rect.bottom - gap, 0f)
    // With no target there is no space above, so cardOnTop stays false.
    val spaceAbove = if (rect == null) 0f else max(rect.top - topInset - gap, 0f)
    // Ties place the card below, and with no target it always goes below.
    val cardOnTop = rect != null && spaceAbove > spaceBelow
    // The card height is clamped to 280–360 dp whatever the free space is, so when a side has less
    // than 280 dp the card overlaps the highlighted target instead of shrinking. For example, 200
    // dp free gives a 280 dp card.
    val availableHeight = with(density) { max(if (cardOnTop) spaceAbove else spaceBelow, 0f).toDp() }
        .coerceIn(280.dp, 360.dp)
    val availableHeightPx = with(density) { availableHeight.toPx() }
    val cardTopPx = if (rect == null) {
        // With no target, the card sits against the bottom limit but never above topInset.
        max(maxCardBottom - availableHeightPx, topInset)
    } else if (cardOnTop) {
        max(rect.top - availableHeightPx - gap, topInset)
    } else {
        // The card starts just below the target but slides up so its bottom stays at
        // maxCardBottom, and it never rises above topInset.
        min(rect.bottom + gap, max(maxCardBottom - availableHeightPx, topInset))
    }
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            // Swallows taps so the UI below the overlay stays untouched
            .pointerInput(stepIndex) {
                detectTapGestures { }
            }
    ) {
        drawRect(Color.Black.copy(alpha = 0.74f))
        if (rect != null) {
            val pad = 7.dp.toPx()
            // The hole is padded 7 dp around the target but kept 5 dp inside the canvas edges.
            val left = max(rect.left - pad, 5.dp.toPx())
            val top = max(rect.top - pad, 5.dp.toPx())
            val right = min(rect.right + pad, size.width - 5.dp.toPx())
            val bottom = min(rect.bottom + pad, size.height - 5.dp.toPx())
            val topLeft = Offset(left, top)
            // If clamping inverts the edges, for example when the target is off-screen, the size
            // drops to zero instead of going negative.
            val highlightSize = Size(max(right - left, 0f), max(bottom - top, 0f))
            val corner = CornerRadius(16.dp.toPx())
            // BlendMode.Clear erases the dim layer inside the rounded rect so the target shows
            // through undimmed. The tint and strokes below must be drawn after this, or the clear
            // would erase them too.
            drawRoundRect(
                color = Color.Transparent,
                topLeft = topLeft,
                size = highlightSize,
                cornerRadius = corner,
                blendMode = BlendMode.Clear
            )
            drawRoundRect(
                color = Copper.copy(alpha = 0.09f),
                topLeft = topLeft,
                size = highlightSize,
                cornerRadius = corner
            )
            // This wide, translucent stroke under the thin outline reads as a glow.
            drawRoundRect(
                color = Copper.copy(alpha = 0.48f),
                topLeft = topLeft,
                size = highlightSize,
                cornerRadius = corner,
                style = Stroke(width = 9.dp.toPx())
            )
            drawRoundRect(
                color = Color(0xFFD19A70),
                topLeft = topLeft,
                size = highlightSize,
                cornerRadius = corner,
                style = Stroke(width = 2.5.dp.toPx())
            )
        }
    }
    Column(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .offset { IntOffset(x = 0, y = cardTopPx.roundToInt()) }
            .fillMaxWidth()
            .widthIn(max = 560.dp)
            .padding(horizontal = 14.dp)
            .height(availableHeight)
            .clip(RoundedCornerShape(20.dp))
            .background(CardColor)
            .border(1.dp, Copper, RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "UN PHOTO COMPANION · EINFÜHRUNG",
            color = Copper,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.25.sp
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (step.finalStep) "Abschluss" else "Schritt ${stepIndex + 1} von ${companionTourSteps.size}",
                color = SecondaryText,
                fontSize = 13.sp
            )
            if (!step.finalStep) {
                Text(
                    text = "●".repeat(stepIndex + 1) + "○".repeat(companionTourSteps.lastIndex - stepIndex),
                    color = Copper,
                    fontSize = 10.sp,
                    letterSpacing = 1.5.sp
                )
            }
        }
        // Because the card height is fixed, weight(1f) with scrolling lets long descriptions
        // scroll while the header and buttons stay visible.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = step.title,
                color = WarmWhite,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 27.sp
            )
            Text(
                text = step.description,
                color = SecondaryText,
                fontSize = 15.sp,
                lineHeight = 22.sp
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // There is no "back" button on the first step.
            if (stepIndex > 0) {
                Text(
                    text = "Zurück",
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .border(1.dp, BorderColor, RoundedCornerShape(12.dp))
                        .clickable(onClick = onBack)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    color = WarmWhite,
                    fontSize = 14.sp
                )
            }
            Text(
                text = if (step.finalStep) "Fertig" else "Weiter",
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Copper)
                    .clickable(onClick = onNext)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                color = Background,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
        // On the final step only "Fertig" ends the tour, so skipping is not offered.
        if (!step.finalStep) {
            Text(
                text = "Überspringen",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onSkip)
                    .padding(vertical = 3.dp),
                color = SecondaryText,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
