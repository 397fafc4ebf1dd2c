package de.lanveria.photocompanion

// Default content type of the camera list: always null.
object PhotoProjectScreensPhotoProjectHubLambdaInlinedItemsDefaultClosure50x7x0x1 : Function1<CameraProfile, Void?> {
    /**
     * Every camera returns null, so all rows share one content type and can be reused for each
     * other.
     */
    override fun invoke(camera: CameraProfile): Nothing? = null
}
