package de.lanveria.photocompanion

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class MainActivityPhotoCompanionAppClosure13x2x1x1x2x2x1x1x1(
    private val drawerState: DrawerState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the drawer's open animation ends or is cancelled.
        drawerState.open()
    }
}
