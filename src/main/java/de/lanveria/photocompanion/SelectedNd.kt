/*
 * A chosen ND filter with its strength in stops and an optional link to an accessory.
 */
package de.lanveria.photocompanion

internal data class SelectedNd(
    val key: String,
    val label: String,
    val stops: Double,
    val accessoryId: String? = null,
)
