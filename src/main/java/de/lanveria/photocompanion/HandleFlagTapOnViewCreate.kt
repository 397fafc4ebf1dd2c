/*
 * Exposes overlay-id taps as a Function1<String, Unit> that delegates to handleOverlaySelection,
 * with the astronomy, camera-plan, focus, spot and callback holders supplied once at construction.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.State

/** Reference to handleOverlaySelection, always reading the latest state. */
internal class HandleFlagTapOnViewCreate(
    private val latestAstronomy: State<AstronomyMapState?>,
    private val latestCameraPlan: State<CameraPlanState?>,
    private val latestFocus: State<MapFocus?>,
    private val latestLongPress: State<(Double, Double) -> Unit>,
    private val latestSpots: State<List<PhotoSpot>>,
    private val latestSelect: State<(PhotoSpot) -> Unit>,
) : Function1<String, Unit> {
    override fun invoke(overlayId: String) {
        // overlayId is passed on untouched, and this class does no lookup of its own, so how an
        // unknown id is handled depends entirely on handleOverlaySelection.
        handleOverlaySelection(
            latestAstronomy = latestAstronomy,
            latestCameraPlan = latestCameraPlan,
            latestFocus = latestFocus,
            latestLongPress = latestLongPress,
            latestSpots = latestSpots,
            latestSelect = latestSelect,
            overlayId = overlayId,
        )
    }
}
