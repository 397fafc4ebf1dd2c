/*
 * Click callback that stores its fixed AstroTarget in the shared selection state when invoked.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState

internal class SelectCatalogTarget(
    private val target: AstroTarget,
    private val selectedState: MutableState<AstroTarget?>
) : () -> Unit {
    override operator fun invoke() {
        selectedState.value = target
    }
}
