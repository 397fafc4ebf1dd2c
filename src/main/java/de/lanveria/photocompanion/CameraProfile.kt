/*
 * Describes a camera body with its sensor size and sync metadata; each new profile gets a random
 * UUID id and the current time as creation time.
 */
package de.lanveria.photocompanion

import java.util.UUID

data class CameraProfile(
    val id: String = UUID.randomUUID().toString(),
    val kind: CameraKind,
    val manufacturer: String,
    val model: String,
    val format: String,
    val sensorWidthMm: Double,
    val sensorHeightMm: Double,
    val displayName: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val ownerUserId: String? = null,
    val remoteId: String? = null,
    val syncState: String = "local_only"
) {
    /**
     * Falls back to the non-blank parts of manufacturer and model joined by one space, e.g. a
     * blank manufacturer and model "X100" give "X100".
     */
    val title: String get() = displayName.ifBlank { listOf(manufacturer, model).filter { it.isNotBlank() }.joinToString(" ") }
}
