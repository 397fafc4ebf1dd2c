/*
 * Callback that gives setDeletingGear the shared state and a pair of "lens" and the lens's id.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState

class RequestLensDeletion(
    private val lens: LensProfile,
    private val deletingGear: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() = setDeletingGear(deletingGear, "lens" to lens.id)
}
