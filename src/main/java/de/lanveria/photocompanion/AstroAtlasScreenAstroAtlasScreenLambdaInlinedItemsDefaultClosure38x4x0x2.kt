package de.lanveria.photocompanion

/**
 * Key lookup by index; an out-of-range index throws.
 */
class AstroAtlasScreenAstroAtlasScreenLambdaInlinedItemsDefaultClosure38x4x0x2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
