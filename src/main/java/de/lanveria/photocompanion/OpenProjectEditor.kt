/*
 * Writes its project into the draft state, then sets the editor-open flag to true, both through
 * setter functions.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState

class OpenProjectEditor(
    private val project: PhotoProject,
    private val projectDraft: MutableState<PhotoProject?>,
    private val projectEditorOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setProjectDraft(projectDraft, project)
        setProjectEditorOpen(projectEditorOpen, true)
    }
}
