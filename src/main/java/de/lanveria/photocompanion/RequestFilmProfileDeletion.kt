/*
 * Callback that gives setDeletingGear the shared state and a pair of "film" and the film profile's
 * id.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState

class RequestFilmProfileDeletion(
    private val film: FilmProfile,
    private val deletingGear: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() = setDeletingGear(deletingGear, "film" to film.id)
}
