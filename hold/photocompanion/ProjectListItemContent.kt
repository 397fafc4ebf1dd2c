/*
 * For each index the lazy list asks for, invoke checks the change mask and then reads the project.
 * It marks the project active when its id equals the active-id state. It then resolves camera,
 * lens and film by id, trying the current database state first and the store second. Edit,
 * activate and delete handlers are kept in three remembered slots in that order. Each is rebuilt
 * when its keys change and is then passed with the resolved gear to ProjectCard. The draft,
 * editor, active-id and deleting states are written only through these handlers.
 */
package de.lanveria.photocompanion

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Item content of the project list: one ProjectCard per project, with its gear resolved.
class ProjectListItemContent(
    private val items: List<PhotoProject>,
    private val spots: List<ShootingLocation>,
    private val images: List<ExposureRecord>,
    private val store: PhotoProjectStore,
    private val activeProjectIdState: MutableState<String>,
    private val dataState: MutableState<PhotoGearDatabase>,
    private val projectDraftState: MutableState<PhotoProject?>,
    private val projectEditorOpenState: MutableState<Boolean>,
    private val deletingProjectState: MutableState<PhotoProject?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Returns without opening any group when masked dirty equals 146. With changed = 0 and an
        // unchanged scope and index, dirty is 18, so the card is composed.
        if (!composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
            )
        }
        val project = items.get(index)
        composer.startReplaceGroup(-1103216345)
        sourceInformation(
            composer,
            "CN(project)*159@8666L52,160@8767L265,165@9077L29,151@8004L1132:PhotoProjectScreens.kt#26s454"
        )
        // Reading activeProjectIdState.value here means a change of active id reaches this row on
        // its next composition.
        val isActive = project.id == activeProjectIdState.value
        // The whole spots and images lists go to every card unfiltered; this row does nothing to
        // narrow them to the project.
        val projectSpots = spots
        val projectImages = images
        // Each lookup takes the first id match from dataState.value and falls back to the store
        // only when none is found. The result may still be null.
        val camera = dataState.value.cameras.firstOrNull { it.id == project.cameraId } ?: store.camera(project.cameraId)
        val lens = dataState.value.lenses.firstOrNull { it.id == project.lensId } ?: store.lens(project.lensId)
        val film = dataState.value.films.firstOrNull { it.id == project.filmProfileId } ?: store.film(project.filmProfileId)

        sourceInformationMarkerStart(composer, 102979812, "CC(remember):PhotoProjectScreens.kt#9igjgp")
        // changedInstance compares the project by identity. An equal but newly created project
        // instance still rebuilds the handler.
        val editChanged = composer.changedInstance(project)
        var editValue = composer.rememberedValue()
        if (editChanged || editValue == Composer.Empty) {
            editValue = OpenProjectEditor(
                project, projectDraftState, projectEditorOpenState
            )
            composer.updateRememberedValue(editValue)
        }
        val onEdit = editValue as Function0<Unit>
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, 102983257, "CC(remember):PhotoProjectScreens.kt#9igjgp")
        // The activate handler is rebuilt if the active-id state object, the project instance or
        // the store instance changes. The infix or evaluates all three, so each comparison is
        // recorded.
        val activateChanged = composer.changed(activeProjectIdState) or composer.changedInstance(project) or
            composer.changedInstance(store)
        var activateValue = composer.rememberedValue()
        if (activateChanged || activateValue == Composer.Empty) {
            // ToggleActiveProject receives the store and the active-id state, so activating is
            // done by the handler and not by this row.
            activateValue = ToggleActiveProject(project, store, activeProjectIdState)
            composer.updateRememberedValue(activateValue)
        }
        val onActivate = activateValue as Function0<Unit>
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, 102992941, "CC(remember):PhotoProjectScreens.kt#9igjgp")
        val deleteChanged = composer.changedInstance(project)
        var deleteValue = composer.rememberedValue()
        if (deleteChanged || deleteValue == Composer.Empty) {
            deleteValue = RequestProjectDeletion(project, deletingProjectState)
            composer.updateRememberedValue(deleteValue)
        }
        val onDelete = deleteValue as Function0<Unit>
        sourceInformationMarkerEnd(composer)

        ProjectCard(
            project,
            isActive,
            projectSpots,
            projectImages,
            camera,
            lens,
            film,
            onEdit,
            onActivate,
            onDelete,
            composer,
            0,
        )
        // Closes the project replace group; the skip path returned before opening it.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
