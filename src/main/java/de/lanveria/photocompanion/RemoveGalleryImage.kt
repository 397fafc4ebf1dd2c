/*
 * Zero-argument callback that passes its fixed image to the removal handler.
 */
package de.lanveria.photocompanion

internal class RemoveGalleryImage(
    private val onRemove: (PhotoSpotImage) -> Unit,
    private val image: PhotoSpotImage,
) : () -> Unit {
    override fun invoke() {
        onRemove.invoke(image)
    }
}
