package de.lanveria.photocompanion

class AccessoryListItemKey(
    private val key: Function1<PhotoAccessory, Any>,
    private val items: List<PhotoAccessory>,
) : Function1<Int, Any> {
  /**
   * Turns an index into the accessory's key for stable row identity.
   */
  override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
