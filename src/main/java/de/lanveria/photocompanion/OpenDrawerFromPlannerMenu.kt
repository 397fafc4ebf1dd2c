/*
 * Launched by the planner's openMenu callback; it opens the modal drawer and leaves the passed
 * scope unused.
 */
package de.lanveria.photocompanion

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class OpenDrawerFromPlannerMenu(
    private val drawerState: DrawerState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.open()
    }
}
