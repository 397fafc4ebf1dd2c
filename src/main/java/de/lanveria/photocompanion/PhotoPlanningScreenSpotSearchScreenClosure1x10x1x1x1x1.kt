package de.lanveria.photocompanion

/**
 * Click handler that opens the captured place.
 */
internal class PhotoPlanningScreenSpotSearchScreenClosure1x10x1x1x1x1(
    private val onOpenPlace: (PlaceResult) -> Unit,
    private val place: PlaceResult
) : () -> Unit {
    override fun invoke() {
        onOpenPlace(place)
    }
}
