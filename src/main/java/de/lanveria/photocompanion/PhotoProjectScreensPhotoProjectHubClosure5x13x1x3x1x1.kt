package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState

/**
 * Puts this film profile into the film draft state for editing.
 */
class PhotoProjectScreensPhotoProjectHubClosure5x13x1x3x1x1(
    private val film: FilmProfile,
    private val filmDraft: MutableState<FilmProfile?>,
) : () -> Unit {
    override fun invoke() = setFilmDraft(filmDraft, film)
}
