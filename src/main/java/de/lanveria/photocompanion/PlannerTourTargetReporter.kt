/*
 * Adapts a two-argument layout callback into a call to reportTourTarget, forwarding the tour
 * target and the show-tour and bounds states fixed when this object is built.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

internal class PlannerTourTargetReporter(
    private val currentTourTarget: String?,
    private val showTour: MutableState<Boolean>,
    private val tourTargetBounds: MutableState<Rect?>
) : (String, LayoutCoordinates) -> Unit {
    override fun invoke(target: String, coordinates: LayoutCoordinates) {
        reportTourTarget(currentTourTarget, showTour, tourTargetBounds, target, coordinates)
    }
}
