package de.lanveria.photocompanion

/**
 * Maps a list index to its item's content type via the given selector.
 */
class PhotoPlanningScreenSpotArchiveScreenLambdaInlinedItemsDefaultClosure4x3x0x3(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
