package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState

/**
 * Opens the detail view for this target by writing it into the shared state.
 */
internal class AstroAtlasScreenAstroAtlasScreenClosure6x5x1x2x1x1x1x1(
    private val target: AstroTarget,
    private val detailTargetState: MutableState<AstroTarget?>
) : () -> Unit {
    override operator fun invoke() {
        detailTargetState.value = target
    }
}
