package de.lanveria.photocompanion

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes every pointer event so none reaches the content underneath.
internal object TourSpotlightTouchBlocker : PointerInputEventHandler {
    /**
     * Consuming marks each change as handled. Later handlers that check consumption therefore
     * ignore the event.
     */
    override suspend fun PointerInputScope.invoke() {
        // The loop has no exit and ends only when the pointer-input coroutine is cancelled.
        awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } }
    }
}
