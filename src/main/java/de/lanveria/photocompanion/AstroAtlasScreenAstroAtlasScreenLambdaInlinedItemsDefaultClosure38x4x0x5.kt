package de.lanveria.photocompanion

object AstroAtlasScreenAstroAtlasScreenLambdaInlinedItemsDefaultClosure38x4x0x5 : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
