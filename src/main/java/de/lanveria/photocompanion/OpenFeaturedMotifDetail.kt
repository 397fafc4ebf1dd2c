package de.lanveria.photocompanion


/**
 * Opens the detail view for this target by handing it to the screen.
 */
internal class OpenFeaturedMotifDetail(
    private val target: AstroTarget,
    private val onTargetSelected: (AstroTarget) -> Unit
) : () -> Unit {
    /**
     * The target is fixed at construction, so every call hands over the same target.
     */
    override operator fun invoke() {
        onTargetSelected(target)
    }
}
