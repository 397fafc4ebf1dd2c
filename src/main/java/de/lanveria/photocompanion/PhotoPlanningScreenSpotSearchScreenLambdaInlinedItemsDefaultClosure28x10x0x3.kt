package de.lanveria.photocompanion

class PhotoPlanningScreenSpotSearchScreenLambdaInlinedItemsDefaultClosure28x10x0x3(
  private val contentType: (item: PhotoSpot) -> Any?,
  private val items: List<PhotoSpot>
) : (Int) -> Any? {
  /**
   * Maps a row index to the content type of the spot at that index; the index must be in range.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
