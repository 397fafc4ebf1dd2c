/*
 * Holds a version name with its download URL as one immutable value.
 */
package de.lanveria.photocompanion

internal data class CompanionUpdate(
    val versionName: String,
    val downloadUrl: String,
)
