package de.lanveria.photocompanion

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Renders one archive row per spot, picking a thumbnail from the shared image list.
 */
class PhotoPlanningScreenSpotArchiveScreenLambdaInlinedItemsDefaultClosure4x3x0x4(
    private val items: List<PhotoSpot>,
    private val images: List<PhotoSpotImage>,
    private val onOpenSpot: (PhotoSpot) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val spot = items[index]
        // Prefer the spot's preferred image, otherwise any image of the spot
        val preferredImage = images.firstOrNull { image ->
            image.spotId == spot.id && image.isPreferred
        } ?: images.firstOrNull { image -> image.spotId == spot.id }
        // Remembering the click lambda per spot and callback keeps its identity stable across
        // recompositions; with no image the row gets null.
        SpotRow(
            spot,
            preferredImage,
            remember(onOpenSpot, spot) { { onOpenSpot(spot) } }
        )
    }
}
