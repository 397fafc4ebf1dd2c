/*
 * Wraps a sign-in with the captured email and password as a suspending function of a
 * CoroutineScope, returning the repository's account result.
 */
package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

internal class SignInAccount(
    private val accountRepository: UntamedAccountRepository,
    private val email: String,
    private val password: String
) : suspend (CoroutineScope) -> CompanionAccount {
    override suspend fun invoke(scope: CoroutineScope): CompanionAccount =
        accountRepository.signIn(email, password)
}
