/*
 * Signals an expired login with a fixed German message asking the user to sign in again.
 */
package de.lanveria.photocompanion

internal class UnauthorizedException : AccountServiceException("Die Anmeldung ist abgelaufen. Bitte melde dich erneut an.")
