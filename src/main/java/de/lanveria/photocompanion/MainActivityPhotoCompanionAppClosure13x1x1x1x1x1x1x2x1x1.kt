package de.lanveria.photocompanion

import androidx.compose.material3.DrawerState

import kotlinx.coroutines.CoroutineScope

internal class MainActivityPhotoCompanionAppClosure13x1x1x1x1x1x1x2x1x1(
    private val drawerState: DrawerState
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the drawer close animation finishes; the passed scope is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
