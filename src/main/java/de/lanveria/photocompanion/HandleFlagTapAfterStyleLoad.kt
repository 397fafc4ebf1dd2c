/*
 * Wraps handleOverlaySelection as a (String) -> Unit, so a tag selected after the map style loads
 * is routed with the State holders captured here.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.State

internal class HandleFlagTapAfterStyleLoad(
    private val latestAstronomy: State<AstronomyMapState?>,
    private val latestCameraPlan: State<CameraPlanState?>,
    private val latestFocus: State<MapFocus?>,
    private val latestLongPress: State<(Double, Double) -> Unit>,
    private val latestSpots: State<List<PhotoSpot>>,
    private val latestSelect: State<(PhotoSpot) -> Unit>,
) : (String) -> Unit {
    override fun invoke(selectedTag: String) {
        // These arguments are positional: the tag goes last, and the holders must stay in
        // handleOverlaySelection's parameter order.
        handleOverlaySelection(
            latestAstronomy,
            latestCameraPlan,
            latestFocus,
            latestLongPress,
            latestSpots,
            latestSelect,
            selectedTag,
        )
    }
}
