/*
 * Maps drag and pinch gestures onto SkyGlobeState: each event shifts the centre by pixels times
 * degrees per pixel and divides the field of view by the zoom.
 */
package de.lanveria.photocompanion

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.cos

internal class PanAndZoomSkyGlobe(
    private val state: SkyGlobeState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { centroid, pan, zoom, _ ->
            val width = size.width.coerceAtLeast(1)
            val height = size.height.coerceAtLeast(1)
            val oldFieldOfView = state.fieldOfView
            val oldCenterRa = state.centerRa
            val oldCenterDec = state.centerDec
            val degreesPerPixelX = oldFieldOfView / width
            val degreesPerPixelY = oldFieldOfView / height
            // At dec 60° cos is 0.5, so with fov 60° over 1200 px a 100 px drag moves RA 10°; the
            // 0.15 floor limits the boost near the poles.
            val raCorrection = cos(Math.toRadians(oldCenterDec)).coerceAtLeast(0.15)
            state.centerRa = normalizeRa(
                oldCenterRa - pan.x * degreesPerPixelX / raCorrection,
            )
            state.centerDec = (oldCenterDec + pan.y * degreesPerPixelY).coerceIn(-88.0, 88.0)
            state.fieldOfView = (oldFieldOfView / zoom).coerceIn(18f, 120f)
        }
    }
}
