package de.lanveria.photocompanion

internal class PhotoPlanningScreenPhotoGallerySectionClosure1x2x1x2x2x1(
    private val onRemove: (PhotoSpotImage) -> Unit,
    private val image: PhotoSpotImage,
) : () -> Unit {
    override fun invoke() {
        // Removes the captured image; the list rebuilding afterwards does not change which image
        // is passed.
        onRemove.invoke(image)
    }
}
