package de.lanveria.photocompanion

/**
 * Default content type for untyped items; always null regardless of input.
 */
object PhotoProjectScreensPhotoProjectHubLambdaInlinedItemsDefaultClosure50x4x0x1 : Function1<Any?, Nothing?> {
  override operator fun invoke(it: Any?): Nothing? = null
}
