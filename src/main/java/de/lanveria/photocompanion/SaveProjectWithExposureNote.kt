/*
 * Writes the already updated project with saveProject in whatever context it runs in.
 * SaveExposureToProjectNotes runs it on the IO dispatcher.
 */
package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

// Speichert das aktualisierte Projektobjekt zentral zurück.
class SaveProjectWithExposureNote(
    private val projectStore: PhotoProjectStore,
    private val updated: PhotoProject
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        projectStore.saveProject(updated)
    }

}
