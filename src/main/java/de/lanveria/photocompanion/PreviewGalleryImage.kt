/*
 * Zero-argument callback that hands its fixed image to the preview handler when invoked.
 */
package de.lanveria.photocompanion

internal class PreviewGalleryImage(
    private val onPreview: (PhotoSpotImage) -> Unit,
    private val image: PhotoSpotImage,
) : () -> Unit {
    override fun invoke() {
        onPreview.invoke(image)
    }
}
