package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

internal class MainActivityPhotoCompanionAppClosure13x2x1x1x2x2x27x1x1x1(
    private val accountRepository: UntamedAccountRepository,
    private val email: String,
    private val password: String
) : suspend (CoroutineScope) -> CompanionAccount {
    /**
     * The scope argument goes unused; any failure from signIn reaches the caller.
     */
    override suspend fun invoke(scope: CoroutineScope): CompanionAccount =
        accountRepository.signIn(email, password)
}
