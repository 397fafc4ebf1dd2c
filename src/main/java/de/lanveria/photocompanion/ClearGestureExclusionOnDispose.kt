package de.lanveria.photocompanion

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat

class ClearGestureExclusionOnDispose(
    private val decor: View,
    private val layoutListener: View.OnLayoutChangeListener,
) : DisposableEffectResult {
    /**
     * Undo the layout hook first, then clear the gesture exclusion rects so no stale areas outlive
     * the composition.
     */
    override fun dispose() {
        decor.removeOnLayoutChangeListener(layoutListener)
        ViewCompat.setSystemGestureExclusionRects(decor, emptyList())
    }
}
