package de.lanveria.photocompanion

// Default content type of the lens list: always null.
object LensListNoContentType : Function1<LensProfile, Nothing?> {
    /**
     * Always null, so all lens rows share one content type.
     */
    override fun invoke(lens: LensProfile): Nothing? = null
}
