/*
 * Copies the current exposure settings into the notes of the current project and confirms this
 * with a toast. Reading and saving the project run on the IO dispatcher. Rewriting the notes and
 * showing the toast run in the caller's context.
 */
package de.lanveria.photocompanion

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveExposureToProjectNotes(
    private val settings: String,
    private val context: Context,
    private val projectStore: PhotoProjectStore,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With no current project, the method returns here: nothing is saved and no toast appears.
        val existing = withContext(Dispatchers.IO) { projectStore.currentProject() } ?: return
        // Replace any earlier exposure line in the project notes with the current settings; blank
        // lines between paragraphs stay, trailing ones go.
        val notes = existing.notes.lines()
            .filterNot { it.startsWith("Belichtungsmesser:") }
            .dropLastWhile { it.isBlank() }
            .plus("Belichtungsmesser: $settings")
            .joinToString("\n")
        // For example, notes "Stativ\n\nBelichtungsmesser: f/8\n\n" become
        // "Stativ\nBelichtungsmesser: " followed by the settings. The old line is removed and the
        // blank lines left trailing are dropped. Empty notes give just the new line.
        val updated = existing.copy(notes = notes)
        // The write is delegated to SaveProjectWithExposureNote, run on the IO dispatcher.
        withContext(Dispatchers.IO, SaveProjectWithExposureNote(projectStore, updated))
        // The toast is shown only after the save has returned, and not at all if it throws.
        Toast.makeText(context, "Belichtung in die aktuelle Fotoplanung übernommen.", Toast.LENGTH_SHORT).show()
    }
}
