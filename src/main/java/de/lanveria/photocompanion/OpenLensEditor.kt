/*
 * An invocable action that stores its lens in the lens draft via setLensDraft.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState

class OpenLensEditor(
    private val lens: LensProfile,
    private val lensDraft: MutableState<LensProfile?>,
) : () -> Unit {
    override fun invoke() = setLensDraft(lensDraft, lens)
}
