/*
 * Maps a tap to a horizontal split fraction, clamped the same way as the drag handler's value.
 */
package de.lanveria.photocompanion

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class MoveFilterSplitOnTap(
    private val onPositionChange: (Float) -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A tap at x = 990 on a 1000 px wide area gives 0.99, which is clamped to 0.96.
        detectTapGestures { offset ->
            onPositionChange((offset.x / size.width).coerceIn(0.04f, 0.96f))
        }
    }
}
