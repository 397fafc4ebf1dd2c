package de.lanveria.photocompanion

// Default content type of the camera list: always null.
object CameraListNoContentType : Function1<CameraProfile, Nothing?> {
    /**
     * Every camera returns null, so all rows share one content type and can be reused for each
     * other.
     */
    override fun invoke(camera: CameraProfile): Nothing? = null
}
