package de.lanveria.photocompanion

/**
 * Default content type for accessory rows; always null.
 */
object PhotoProjectScreensPhotoProjectHubLambdaInlinedItemsDefaultClosure50x16x0x1 : Function1<PhotoAccessory, Nothing?> {
  override operator fun invoke(it: PhotoAccessory): Nothing? = null
}
