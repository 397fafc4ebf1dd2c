/*
 * Suspend block launched by the header's menu action; it opens the modal drawer and leaves the
 * given scope unused.
 */
package de.lanveria.photocompanion

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class OpenDrawerFromHeader(
    private val drawerState: DrawerState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.open()
    }
}
