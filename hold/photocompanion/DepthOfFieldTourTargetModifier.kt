/*
 * Captures the tour's current target, its visibility flag and its bounds state. Invoking it with a
 * target name delegates to tourTargetModifier, so callers get a Modifier per target without
 * passing the three values again.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect

internal class DepthOfFieldTourTargetModifier(
    private val currentTourTarget: String,
    private val showTour: MutableState<Boolean>,
    private val tourTargetBounds: MutableState<Rect?>,
) : (String) -> Modifier {
    override fun invoke(target: String): Modifier =
        tourTargetModifier(
            currentTourTarget = currentTourTarget,
            showTour = showTour,
            tourTargetBounds = tourTargetBounds,
            target = target,
        )
}
