/*
 * Holds one user's account data as an immutable value, with a nullable profile image URL.
 */
package de.lanveria.photocompanion

data class CompanionAccount(
    val id: String,
    val email: String,
    val username: String,
    val location: String,
    val about: String,
    val profileImageUrl: String?,
    val isAdmin: Boolean,
)
