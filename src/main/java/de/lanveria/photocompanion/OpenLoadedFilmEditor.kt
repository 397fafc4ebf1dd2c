/*
 * An invocable action that hands its loaded roll and the draft state to setLoadedFilmDraft.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState

class OpenLoadedFilmEditor(
    private val roll: LoadedFilm,
    private val loadedFilmDraft: MutableState<LoadedFilm?>,
) : () -> Unit {
    override fun invoke() = setLoadedFilmDraft(loadedFilmDraft, roll)
}
