/*
 * Holds a package name together with a download URL as one immutable value.
 */
package de.lanveria.photocompanion

internal data class CompanionAppLink(
    val packageName: String,
    val downloadUrl: String,
)
