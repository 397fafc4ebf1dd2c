package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ClearCelestialTarget(
    private val store: PhotoProjectStore,
    private val projectId: String?,
    private val refresh: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            val project = projectId?.let(store::project)
            if (project != null) {
                store.saveProject(
                    project.copy(
                        celestialTargetId = null,
                        celestialTargetName = null,
                        celestialRaHours = null,
                        celestialDecDegrees = null,
                    ),
                )
            }
        }
        // The refresh counter is bumped on the caller's context after the IO write finishes, even
        // when no project was found, so observers reload the cleared event fields.
        refresh.value = refresh.value + 1
    }
}
