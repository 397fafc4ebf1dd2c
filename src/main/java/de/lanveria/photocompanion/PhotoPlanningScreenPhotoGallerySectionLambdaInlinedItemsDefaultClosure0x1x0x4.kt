package de.lanveria.photocompanion

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** itemContent of the gallery items in PhotoGallerySection: one thumbnail per image. */
class PhotoPlanningScreenPhotoGallerySectionLambdaInlinedItemsDefaultClosure0x1x0x4(
    private val items: List<PhotoSpotImage>,
    private val onPreview: (PhotoSpotImage) -> Unit,
    private val onRemove: (PhotoSpotImage) -> Unit,
    private val onSetPreferredPhoto: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items is indexed directly, so the list handed to the lazy layout must be the same one
        // this closure captured.
        val image = items[index]
        SpotPhotoThumbnail(
            image = image,
            onPreview = remember(onPreview, image) {
                // Keyed on both the callback and the image, so a changed image or handler builds a
                // new wrapper and recomposition skips otherwise.
                PhotoPlanningScreenPhotoGallerySectionClosure1x2x1x2x1x1(onPreview, image)
            },
            onRemove = remember(onRemove, image) {
                PhotoPlanningScreenPhotoGallerySectionClosure1x2x1x2x2x1(onRemove, image)
            },
            onSetPreferredPhoto = { onSetPreferredPhoto(image.id) },
        )
    }
}
