/*
 * Callback that gives setDeletingGear the shared state and a pair of "loaded" and the roll's id.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState

class RequestLoadedFilmDeletion(
    private val roll: LoadedFilm,
    private val deletingGear: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() = setDeletingGear(deletingGear, "loaded" to roll.id)
}
