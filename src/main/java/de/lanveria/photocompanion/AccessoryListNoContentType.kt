package de.lanveria.photocompanion

/**
 * Default content type for accessory rows; always null.
 */
object AccessoryListNoContentType : Function1<PhotoAccessory, Nothing?> {
  override operator fun invoke(it: PhotoAccessory): Nothing? = null
}
