/*
 * When invoked, it passes its film profile and draft state to setFilmDraft to start editing.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState

class OpenFilmProfileEditor(
    private val film: FilmProfile,
    private val filmDraft: MutableState<FilmProfile?>,
) : () -> Unit {
    override fun invoke() = setFilmDraft(filmDraft, film)
}
