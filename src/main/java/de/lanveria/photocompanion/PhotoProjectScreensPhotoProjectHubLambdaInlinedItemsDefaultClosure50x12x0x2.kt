package de.lanveria.photocompanion

/** Maps a lazy list index to the key of the item at that index. */
class PhotoProjectScreensPhotoProjectHubLambdaInlinedItemsDefaultClosure50x12x0x2<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Indexes outside the items list throw; key results should be unique per item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
