package de.lanveria.photocompanion

// Default content type of the lens list: always null.
object PhotoProjectScreensPhotoProjectHubLambdaInlinedItemsDefaultClosure50x9x0x1 : Function1<LensProfile, Void?> {
    /**
     * Always null, so all lens rows share one content type.
     */
    override fun invoke(it: LensProfile): Nothing? = null
}
