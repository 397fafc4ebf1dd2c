/*
 * Routes an overlay id to handleOverlaySelection through a (String) -> Unit instance that holds
 * the six State holders the routine needs.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.State

internal class HandleFlagTapOnMissingOverlay(
    private val latestAstronomy: State<AstronomyMapState?>,
    private val latestCameraPlan: State<CameraPlanState?>,
    private val latestFocus: State<MapFocus?>,
    private val latestLongPress: State<(Double, Double) -> Unit>,
    private val latestSpots: State<List<PhotoSpot>>,
    private val latestSelect: State<(PhotoSpot) -> Unit>,
) : Function1<String, Unit> {
    /**
     * Nothing is cached between calls, so two taps on the same id can be handled differently if
     * the holders changed in between.
     */
    override fun invoke(overlayId: String) {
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
