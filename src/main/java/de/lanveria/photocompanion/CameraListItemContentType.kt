package de.lanveria.photocompanion

// Maps an item index of the camera list to its content type.
class CameraListItemContentType(
    private val contentType: Function1<CameraProfile, Any?>,
    private val items: List<CameraProfile>
) : Function1<Int, Any?> {
    /**
     * Looks up the camera at index and returns the content type of that camera; a bad index
     * throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
