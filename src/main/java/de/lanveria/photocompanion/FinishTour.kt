/*
 * Packages the tour-ending routine as a no-argument callback: the constructor captures the
 * preferences, coroutine scope, drawer state and the MutableState holders, and each invocation
 * passes them all to finishTour unchanged.
 */
package de.lanveria.photocompanion

import android.content.SharedPreferences
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope

/**
 * The holders are kept as MutableState references, not values, so a callback built once still lets
 * finishTour read and write the UI state that is current when it fires.
 */
internal class FinishTour(
    private val tourPreferences: SharedPreferences,
    private val scope: CoroutineScope,
    private val showTour: MutableState<Boolean>,
    private val tourTargetBounds: MutableState<Rect?>,
    private val infoPage: MutableState<String?>,
    private val tourReturnPage: MutableState<String>,
    private val page: MutableState<String>,
    private val tourReturnTool: MutableState<String?>,
    private val selectedTool: MutableState<String?>,
    private val tourReturnSection: MutableState<PlannerSection>,
    private val plannerSection: MutableState<PlannerSection>,
    private val openGearRequestedFromDrawer: MutableState<Boolean>,
    private val nestedBackAction: MutableState<(() -> Unit)?>,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        // The arguments are positional, and several share a type (tourReturnSection and
        // plannerSection, for one), so a reordering here would swap them without a compile error.
        finishTour(
            tourPreferences,
            scope,
            showTour,
            tourTargetBounds,
            infoPage,
            tourReturnPage,
            page,
            tourReturnTool,
            selectedTool,
            tourReturnSection,
            plannerSection,
            openGearRequestedFromDrawer,
            nestedBackAction,
            drawerState,
        )
    }
}
