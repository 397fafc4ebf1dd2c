/*
 * Draws a dimmed full-screen tour overlay for one step, with a rounded cut-out and white outline
 * around a target rectangle and quarter-circle arcs beside it, and places the step's guide message
 * with back and next controls at the bottom. The step's text and button label come from
 * companionTourSteps at stepIndex. The target rectangle is checked before anything is drawn. Taps
 * on the overlay box call onDismiss, and back and next are passed on to the guide.
 */
package de.lanveria.photocompanion

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * Renders nothing inside the constraints box when targetBounds is null or fails the sanity check,
 * so a missing or off-screen target hides the guide and the tap-to-dismiss area as well.
 */
@Composable
private fun CompanionTourSpotlight(
    stepIndex: Int,
    targetBounds: Rect?,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onDismiss: () -> Unit,
) {
    // stepIndex must address an entry of companionTourSteps; back is enabled for any stepIndex
    // above zero.
    val step = companionTourSteps[stepIndex]
    val density = LocalDensity.current
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            // Offscreen compositing so the BlendMode.Clear cut-outs punch through the dimmed overlay.
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
    ) {
        // The container height in pixels is the reference for rejecting targets that lie far below
        // the visible area.
        val expectedHeightPx = with(density) { maxHeight.toPx() }
        // A target is kept only if its left and top are non-negative, its width and height are
        // positive, and its bottom is within 1.35 times the container height. With an 800px
        // container, a bottom of up to 1080px passes. A zero height, which can occur before
        // measurement, skips the height test.
        val bounds = targetBounds?.takeIf {
            it.left >= 0f && it.top >= 0f && it.right > it.left && it.bottom > it.top &&
                (expectedHeightPx <= 0f || it.bottom <= expectedHeightPx * 1.35f)
        } ?: return@BoxWithConstraints

        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(stepIndex) {
                    // Any tap on the overlay dismisses the tour. Keying pointerInput on stepIndex
                    // restarts the detector whenever the step changes.
                    detectTapGestures { onDismiss() }
                }
                .drawWithCompositedLayers {
                    // Dims the whole layer first so the later BlendMode.Clear shapes have
                    // something to erase.
                    drawRect(Color.Black.copy(alpha = 0.78f))
                    // All sizes are converted from dp here, so the frame and handles keep their
                    // on-screen size across densities.
                    val strokeWidth = 3.dp.toPx()
                    val inset = strokeWidth / 2f
                    val white = Color.White.copy(alpha = 0.6f)
                    val filmFrameRadius = 7.dp.toPx()
                    val framePadding = 8.dp.toPx()
                    // 45 degrees, measured clockwise from the positive x axis as Compose arcs are.
                    // Each arc below sweeps IEEEremainder(π + 2·45°, 2π), which is 3π/2 − 2π, so
                    // −90 degrees: a counter-clockwise quarter circle.
                    val circleHandleAngle = Math.PI.toFloat() / 4f
                    val circleHandleOffset = 21.dp.toPx()
                    val circleHandleRadius = 30.dp.toPx()
                    // Arcs on the left are centred at leftHandleEndX, one offset plus the frame
                    // padding left of the target. Arcs on the right are drawn from
                    // rightHandleStartX, so their centre lies at rightHandleEndX plus one radius.
                    val leftHandleEndX = bounds.left - framePadding - circleHandleOffset
                    val leftHandleStartX = leftHandleEndX - circleHandleRadius
                    val rightHandleEndX = bounds.right + framePadding + circleHandleOffset
                    val rightHandleStartX = rightHandleEndX + circleHandleRadius
                    // The upper and lower arcs sit one offset above and below the target's
                    // vertical centre.
                    val handleTopY = bounds.center.y - circleHandleOffset
                    val handleBottomY = bounds.center.y + circleHandleOffset
                    val circleHandleStrokeWidth = 2.dp.toPx()

                    // Clears a rounded rectangle that extends framePadding past the target on
                    // every side, letting the target show through the dim.
                    drawRoundRect(
                        color = Color.Transparent,
                        topLeft = Offset(bounds.left - framePadding, bounds.top - framePadding),
                        size = Size(
                            bounds.width + framePadding * 2f,
                            bounds.height + framePadding * 2f,
                        ),
                        cornerRadius = CornerRadius(filmFrameRadius, filmFrameRadius),
                        blendMode = BlendMode.Clear,
                    )
                    // A stroke is centred on its path. Insetting by half the width and shrinking
                    // by the full width keeps the outline's outer edge on the cleared area's edge.
                    // For example, a 6px stroke is inset by 3px.
                    drawRoundRect(
                        color = white,
                        topLeft = Offset(
                            bounds.left - framePadding + inset,
                            bounds.top - framePadding + inset,
                        ),
                        size = Size(
                            bounds.width + framePadding * 2f - strokeWidth,
                            bounds.height + framePadding * 2f - strokeWidth,
                        ),
                        cornerRadius = CornerRadius(filmFrameRadius, filmFrameRadius),
                        style = Stroke(width = strokeWidth),
                    )

                    // Clears a pie wedge (useCenter) from 45 to −45 degrees around the upper-left
                    // centre, which is the arc's side facing the target. This gives the white arc
                    // below a clear background.
                    drawArc(
                        color = Color.Transparent,
                        startAngle = Math.toDegrees(circleHandleAngle.toDouble()).toFloat(),
                        sweepAngle = Math.toDegrees(Math.IEEEremainder(
                            Math.PI + circleHandleAngle.toDouble() * 2.0,
                            Math.PI * 2.0,
                        )).toFloat(),
                        useCenter = true,
                        topLeft = Offset(
                            bounds.left - framePadding - circleHandleOffset - circleHandleRadius,
                            handleTopY - circleHandleRadius,
                        ),
                        size = Size(circleHandleRadius * 2f, circleHandleRadius * 2f),
                        blendMode = BlendMode.Clear,
                    )
                    // Start is 135 degrees, so the cleared wedge runs from 135 to 45 degrees and
                    // covers the bottom quarter of the lower-left circle.
                    drawArc(
                        color = Color.Transparent,
                        startAngle = Math.toDegrees(circleHandleAngle + Math.PI / 2.0).toFloat(),
                        sweepAngle = Math.toDegrees(Math.IEEEremainder(
                            Math.PI + circleHandleAngle.toDouble() * 2.0,
                            Math.PI * 2.0,
                        )).toFloat(),
                        useCenter = true,
                        topLeft = Offset(
                            bounds.left - framePadding - circleHandleOffset - circleHandleRadius,
                            handleBottomY - circleHandleRadius,
                        ),
                        size = Size(circleHandleRadius * 2f, circleHandleRadius * 2f),
                        blendMode = BlendMode.Clear,
                    )
                    // The white outline arcs reuse the same start and sweep as the cleared wedges,
                    // so each outline follows the curved edge of its wedge.
                    drawArc(
                        color = white,
                        startAngle = Math.toDegrees(circleHandleAngle.toDouble()).toFloat(),
                        sweepAngle = Math.toDegrees(Math.IEEEremainder(
                            Math.PI + circleHandleAngle.toDouble() * 2.0,
                            Math.PI * 2.0,
                        )).toFloat(),
                        useCenter = false,
                        topLeft = Offset(leftHandleStartX, handleTopY - circleHandleRadius),
                        size = Size(circleHandleRadius * 2f, circleHandleRadius * 2f),
                        style = Stroke(width = circleHandleStrokeWidth),
                    )
                    drawArc(
                        color = white,
                        startAngle = Math.toDegrees(circleHandleAngle + Math.PI / 2.0).toFloat(),
                        sweepAngle = Math.toDegrees(Math.IEEEremainder(
                            Math.PI + circleHandleAngle.toDouble() * 2.0,
                            Math.PI * 2.0,
                        )).toFloat(),
                        useCenter = false,
                        topLeft = Offset(leftHandleStartX, handleBottomY - circleHandleRadius),
                        size = Size(circleHandleRadius * 2f, circleHandleRadius * 2f),
                        style = Stroke(width = circleHandleStrokeWidth),
                    )
                    // The start is IEEEremainder(5π/4, 2π) = −3π/4, so −135 degrees. The arc runs
                    // to −225 degrees through 180, the side of the upper-right circle that faces
                    // the target.
                    drawArc(
                        color = white,
                        startAngle = Math.toDegrees(Math.IEEEremainder(
                            circleHandleAngle + Math.PI.toDouble(),
                            Math.PI * 2.0,
                        )).toFloat(),
                        sweepAngle = Math.toDegrees(Math.IEEEremainder(
                            Math.PI + circleHandleAngle.toDouble() * 2.0,
                            Math.PI * 2.0,
                        )).toFloat(),
                        useCenter = false,
                        topLeft = Offset(rightHandleStartX, handleTopY - circleHandleRadius),
                        size = Size(circleHandleRadius * 2f, circleHandleRadius * 2f),
                        style = Stroke(width = circleHandleStrokeWidth),
                    )
                    // The start of −45 degrees sweeps to −135 degrees through −90, drawing the top
                    // quarter of the lower-right circle.
                    drawArc(
                        color = white,
                        startAngle = Math.toDegrees(Math.IEEEremainder(
                            circleHandleAngle - Math.PI.toDouble() / 2.0,
                            Math.PI * 2.0,
                        )).toFloat(),
                        sweepAngle = Math.toDegrees(Math.IEEEremainder(
                            Math.PI + circleHandleAngle.toDouble() * 2.0,
                            Math.PI * 2.0,
                        )).toFloat(),
                        useCenter = false,
                        topLeft = Offset(rightHandleStartX, handleBottomY - circleHandleRadius),
                        size = Size(circleHandleRadius * 2f, circleHandleRadius * 2f),
                        style = Stroke(width = circleHandleStrokeWidth),
                    )
                },
        )

        // Drawn after the overlay box, so the guide sits above the dim and its cut-outs, anchored
        // bottom-start with fixed padding.
        UntamedAssistantGuide(
            message = step.message,
            onBack = onBack,
            onNext = onNext,
            nextLabel = step.continueLabel,
            backEnabled = stepIndex > 0,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            imageSize = 92.dp,
            contentPadding = 14.dp,
            compactButtons = false,
        )
    }
}
