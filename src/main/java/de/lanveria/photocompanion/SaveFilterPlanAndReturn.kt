/*
 * Stores a filter calculation in the current project, then leaves the filter tool. The note and
 * accessory ids are merged into the project on the IO dispatcher. The toast and the tool switch
 * run afterwards in the caller's context.
 */
package de.lanveria.photocompanion

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveFilterPlanAndReturn(
    private val context: Context,
    private val projectStore: PhotoProjectStore,
    private val result: FilterPlanResult,
    private val filterReturnTarget: MutableState<String>,
    private val selectedTool: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            // Without a current project, a new one named "Fotoplanung" is used.
            val current = projectStore.currentProject() ?: PhotoProject(name = "Fotoplanung")
            // Replace any earlier filter calculator line in the notes with the new result
            val notes = current.notes.lines()
                .filterNot { it.startsWith("Filterrechner:") }
                .plus(result.note)
                .filter(String::isNotBlank)
            // The blank filter removes every empty line, including gaps between paragraphs, and
            // drops result.note if it is blank. For example, "A\n\nFilterrechner: ND8" with note
            // "Filterrechner: ND64" becomes "A\nFilterrechner: ND64". The accessory ids are
            // combined with +.
            val updated = current.copy(
                notes = notes.joinToString("\n"),
                accessoryIds = current.accessoryIds + result.accessoryIds,
            )
            // The project is saved before it is made current, so the current id names a stored
            // project.
            projectStore.saveProject(updated)
            projectStore.setCurrentProjectId(updated.id)
        }
        Toast.makeText(context, "Filterberechnung in der Fotoplanung gespeichert.", Toast.LENGTH_SHORT).show()
        // Only the two known return targets are passed through as tools. Any other value of
        // filterReturnTarget sets null.
        selectedTool.value = when (filterReturnTarget.value) {
            "Fotoplanung" -> "Fotoplanung"
            "Belichtungsmesser" -> "Belichtungsmesser"
            else -> null
        }
    }
}
