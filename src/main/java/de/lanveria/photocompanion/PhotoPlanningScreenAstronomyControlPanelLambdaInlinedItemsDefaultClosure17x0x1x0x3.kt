package de.lanveria.photocompanion

class PhotoPlanningScreenAstronomyControlPanelLambdaInlinedItemsDefaultClosure17x0x1x0x3(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * Maps a lazy-list index to the content type of its zone string; the index must be within
     * items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
