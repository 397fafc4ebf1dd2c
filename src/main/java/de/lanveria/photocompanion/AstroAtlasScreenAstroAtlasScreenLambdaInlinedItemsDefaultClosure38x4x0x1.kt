package de.lanveria.photocompanion

/**
 * Default content type for this list; always null for every item.
 */
object AstroAtlasScreenAstroAtlasScreenLambdaInlinedItemsDefaultClosure38x4x0x1 : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
