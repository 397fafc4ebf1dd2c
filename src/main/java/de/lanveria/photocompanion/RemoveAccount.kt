package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

internal class MainActivityPhotoCompanionAppClosure13x2x1x1x2x2x32x1x1x1(
    private val repository: UntamedAccountRepository,
    private val password: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs on the caller's dispatcher, and any exception propagates to the caller.
        repository.deleteAccount(password)
    }
}
