/*
 * Turns the tour state into a function from target name to Modifier, so callers can build each
 * target's modifier by passing only its name.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect

// Bound reference to tourTargetModifier with the tour state captured.
internal class TourTargetModifierFunction(
    private val currentTourTarget: String?,
    private val showTour: MutableState<Boolean>,
    private val tourTargetBounds: MutableState<Rect?>,
) : (String) -> Modifier {
    /**
     * Every call forwards the same captured state, and only target changes between calls.
     */
    override fun invoke(target: String): Modifier = tourTargetModifier(
        currentTourTarget = currentTourTarget,
        showTour = showTour,
        tourTargetBounds = tourTargetBounds,
        target = target
    )
}
