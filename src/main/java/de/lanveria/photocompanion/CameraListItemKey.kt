package de.lanveria.photocompanion

// Maps an item index of the camera list to its key.
class CameraListItemKey(
    private val key: Function1<CameraProfile, Any>,
    private val items: List<CameraProfile>
) : Function1<Int, Any> {
    /**
     * The index must be valid for items; the key comes from the camera at that position, not from
     * the index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
