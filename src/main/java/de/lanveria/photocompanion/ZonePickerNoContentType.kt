package de.lanveria.photocompanion

// Default content type for zone list items: none.
object ZonePickerNoContentType : (String) -> Any? {
    /**
     * Always null, so every zone row shares one content type and any row can be reused for any
     * other.
     */
    override fun invoke(item: String): Nothing? = null
}
