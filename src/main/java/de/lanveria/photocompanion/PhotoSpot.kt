/*
 * Describes one saved location with its motifs, status and sync fields; a new instance gets a
 * random UUID id and the current time as both timestamps.
 */
package de.lanveria.photocompanion

import java.util.UUID

data class PhotoSpot(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val status: SpotStatus = SpotStatus.PLANNED,
    val motifs: Set<SpotMotif> = emptySet(),
    val mainMotif: SpotMotif? = null,
    val notes: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val ownerUserId: String? = null,
    val remoteId: String? = null,
    val syncState: String = "local_only"
)
