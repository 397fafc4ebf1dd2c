/*
 * Pairs the current tour target and showTour flag with a bounds state that holds a non-null Rect.
 * Each target name is turned into a Modifier by passing all four to tourTargetModifier.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect

class SkyAtlasTourTargetModifier(
    private val currentTourTarget: String,
    private val showTour: MutableState<Boolean>,
    private val tourTargetBounds: MutableState<Rect>
) : (String) -> Modifier {
    override fun invoke(target: String): Modifier =
        tourTargetModifier(currentTourTarget, showTour, tourTargetBounds, target)
}
