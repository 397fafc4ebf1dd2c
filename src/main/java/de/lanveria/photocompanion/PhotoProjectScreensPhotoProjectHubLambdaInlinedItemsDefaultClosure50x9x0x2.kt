package de.lanveria.photocompanion

// Maps an item index of the lens list to its key.
class PhotoProjectScreensPhotoProjectHubLambdaInlinedItemsDefaultClosure50x9x0x2(
    private val key: Function1<LensProfile, Any>,
    private val items: List<LensProfile>
) : Function1<Int, Any> {
    /**
     * Returns the key of the lens at that index; the index must be valid.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
