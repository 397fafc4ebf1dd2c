package de.lanveria.photocompanion


/**
 * Opens the detail view for this target by handing it to the screen.
 */
internal class AstroAtlasScreenAstroAtlasScreenClosure6x5x1x2x1x1x1x1(
    private val target: AstroTarget,
    private val onTargetSelected: (AstroTarget) -> Unit
) : () -> Unit {
    override operator fun invoke() {
        onTargetSelected(target)
    }
}
