package de.lanveria.photocompanion

import androidx.compose.material3.DrawerState

import kotlinx.coroutines.CoroutineScope

internal class CloseDrawerOnIntroSelected(
    private val drawerState: DrawerState
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the drawer close animation finishes; the passed scope is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
