/*
 * For each index a lazy list asks for, invoke checks the change mask and then reads that camera.
 * It builds a subtitle from kind, format and sensor size. It then keeps its handlers in remembered
 * slots in a fixed order: edit, delete and, only in planning-selection mode, select. The edit and
 * delete handlers are rebuilt when the camera changes. The select handler is also rebuilt when the
 * selection state object changes. Title, subtitle and handlers then go to GearRow. Invoke itself
 * never reads the MutableState fields; it only passes them to the handlers.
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

// Item content of the camera list: one GearRow per camera, selectable in planning mode.
class CameraListItemContent(
    private val items: List<CameraProfile>,
    private val cameraPlanningSelectionMode: Boolean,
    private val selectedPlanningCameraIdState: MutableState<CameraProfileId?>,
    private val cameraDraftState: MutableState<CameraProfile?>,
    private val deletingGearState: MutableState<GearDeleteTarget?>,
    private val gearPageState: MutableState<ProjectGearPage>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // If the caller has not already decided, the composer's comparison is recorded: 4 for a
        // changed scope, 2 for the same scope. Lower down, 32 or 16 is recorded for the index.
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Returns after skipToGroupEnd when the masked dirty equals 146, before any group below is
        // opened. With changed = 0 and nothing changed, dirty is 18, so the body runs.
        if (!composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
            )
        }
        // items[index] throws if the index is outside the list, so items must match the count the
        // lazy list was given.
        val camera = items.get(index)
        composer.startReplaceGroup(1409438840)
        sourceInformation(
            composer,
            "CN(camera)*182@10403L24,182@10440L40,182@10250L448:PhotoProjectScreens.kt#26s454"
        )
        val title = camera.title
        // The subtitle reads "<kind> · <format> · <width> × <height> mm", with both sensor sizes
        // passed through prettyMm.
        val sub = camera.kind.label + " · " + camera.format + " · " + camera.sensorWidthMm.prettyMm() + " × " + camera.sensorHeightMm.prettyMm() + " mm"

        sourceInformationMarkerStart(composer, -2032739741, "CC(remember):PhotoProjectScreens.kt#9igjgp")
        val editChanged = composer.changed(camera)
        var editValue = composer.rememberedValue()
        // A slot holding Composer.Empty has never been written, so the first composition always
        // builds the handler. Later passes reuse it unless the camera compares as changed.
        if (editChanged || editValue == Composer.Empty) {
            editValue = OpenCameraEditor(camera, cameraDraftState)
            composer.updateRememberedValue(editValue)
        }
        // The cast depends on the slots being read in the same order every composition, so this
        // one returns what was stored just above.
        val onEdit = editValue as Function0<Unit>
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, -2032738541, "CC(remember):PhotoProjectScreens.kt#9igjgp")
        val deleteChanged = composer.changed(camera)
        var deleteValue = composer.rememberedValue()
        if (deleteChanged || deleteValue == Composer.Empty) {
            deleteValue = RequestCameraDeletion(camera, deletingGearState)
            composer.updateRememberedValue(deleteValue)
        }
        val onDeleteCamera = deleteValue as Function0<Unit>
        sourceInformationMarkerEnd(composer)

        val onSelectCamera: Function0<Unit>?
        if (cameraPlanningSelectionMode) {
            composer.startReplaceGroup(1409704664)
            sourceInformation(composer, "182@10527L159")
            sourceInformationMarkerStart(composer, -2032735638, "CC(remember):PhotoProjectScreens.kt#9igjgp")
            // The infix or evaluates both comparisons, so both are recorded even when the first
            // already reports a change.
            val selectChanged = composer.changed(selectedPlanningCameraIdState) or composer.changed(camera)
            var selectValue = composer.rememberedValue()
            if (selectChanged || selectValue == Composer.Empty) {
                selectValue = SelectPlanningCameraAndShowLenses(
                    camera, selectedPlanningCameraIdState, gearPageState
                )
                composer.updateRememberedValue(selectValue)
            }
            onSelectCamera = selectValue as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(1409864530)
            composer.endReplaceGroup()
            onSelectCamera = null
        }
        GearRow(
            title,
            sub,
            onEdit,
            onDeleteCamera,
            onSelectCamera,
            composer,
            0,
            0,
        )
        // Closes the group opened before the camera lookup; the early-return path never opened it.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
