package de.lanveria.photocompanion

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Lazy list item showing one search result. */
class AstroAtlasScreenAstroAtlasScreenLambdaInlinedItemsDefaultClosure38x4x0x8(
    private val items: List<AstroTarget>,
    private val selectedState: MutableState<AstroTarget?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val target = items[index]
        // Comparison is by id, so a different instance with the same id still shows as selected.
        val selected = selectedState.value
        SearchResultRow(
            target = target,
            selected = selected?.id == target.id,
            onClick = remember(target) {
                // Remembered per target so the row keeps one click handler until its target
                // changes.
                AstroAtlasScreenAstroAtlasScreenClosure6x5x1x6x1x1(target, selectedState)
            },
        )
    }
}
