/*
 * Wraps navigateBackOneLevel as a no-argument callback that carries the drawer state, the
 * coroutine scope and the page, tool, section, return-target and seed holders. These are
 * MutableState references, so the callback can be created once and still act on the navigation
 * state that is current when it fires. Each invocation passes them all on unchanged.
 */
package de.lanveria.photocompanion

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Navigiert um eine Ebene zurück. */
internal class NavigateBackOneLevel(
    private val drawerState: DrawerState,
    private val scope: CoroutineScope,
    private val nestedBackAction: MutableState<(() -> Unit)?>,
    private val page: MutableState<String>,
    private val accountScreen: MutableState<String>,
    private val infoPage: MutableState<String?>,
    private val menuReturnPage: MutableState<String>,
    private val menuReturnTool: MutableState<String?>,
    private val selectedTool: MutableState<String?>,
    private val menuReturnSection: MutableState<PlannerSection>,
    private val plannerSection: MutableState<PlannerSection>,
    private val filterReturnTarget: MutableState<String>,
    private val atlasReturnToPlanner: MutableState<Boolean>,
    private val atlasReturnSection: MutableState<PlannerSection>,
    private val atlasPlanningSeed: MutableState<AtlasPlanningSeed?>,
    private val fovReturnToPlanner: MutableState<Boolean>,
    private val fovPlanSeed: MutableState<CameraPlanState?>,
    private val dofReturnToPlanner: MutableState<Boolean>,
    private val dofPlanSeed: MutableState<CameraPlanState?>,
) : () -> Unit {
    override fun invoke() {
        // The arguments are positional and many share a type, such as the Boolean return flags and
        // the CameraPlanState seeds, so adding, removing or reordering one here must match
        // navigateBackOneLevel's parameter list, or holders could be swapped with no compile
        // error.
        navigateBackOneLevel(
            drawerState,
            scope,
            nestedBackAction,
            page,
            accountScreen,
            infoPage,
            menuReturnPage,
            menuReturnTool,
            selectedTool,
            menuReturnSection,
            plannerSection,
            filterReturnTarget,
            atlasReturnToPlanner,
            atlasReturnSection,
            atlasPlanningSeed,
            fovReturnToPlanner,
            fovPlanSeed,
            dofReturnToPlanner,
            dofPlanSeed,
        )
    }
}
