/*
 * Gives handleOverlaySelection a (String) -> Unit shape for overlay taps and keeps the State
 * holders it reads as constructor fields.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.State

internal class HandleFlagTapOnMapLoaded(
    private val latestAstronomy: State<AstronomyMapState?>,
    private val latestCameraPlan: State<CameraPlanState?>,
    private val latestFocus: State<MapFocus?>,
    private val latestLongPress: State<(Double, Double) -> Unit>,
    private val latestSpots: State<List<PhotoSpot>>,
    private val latestSelect: State<(PhotoSpot) -> Unit>,
) : Function1<String, Unit> {
    override fun invoke(overlayId: String) {
        // The long-press and select callbacks are also read through State, so a callback replaced
        // after construction is still the one that handleOverlaySelection receives.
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
