/*
 * Maps drag positions to a clamped horizontal split fraction.
 */
package de.lanveria.photocompanion

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class MoveFilterSplitOnDrag(
    private val onPositionChange: (Float) -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Uses the absolute x, not the drag delta: on a 1000 px wide area, x = 20 clamps to 0.04
        // and x = 500 gives 0.5.
        detectDragGestures { change, _ ->
            onPositionChange((change.position.x / size.width).coerceIn(0.04f, 0.96f))
        }
    }
}
