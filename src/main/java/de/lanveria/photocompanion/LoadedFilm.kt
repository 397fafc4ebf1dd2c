/*
 * Records one film roll loaded in a camera, tying a camera id to a film profile id and counting
 * frames used against a total that defaults to 36.
 */
package de.lanveria.photocompanion

import java.util.UUID

data class LoadedFilm(
    val id: String = UUID.randomUUID().toString(),
    val cameraId: String,
    val filmProfileId: String,
    val label: String = "",
    val framesTotal: Int = 36,
    val framesUsed: Int = 0,
    val notes: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val ownerUserId: String? = null,
    val remoteId: String? = null,
    val syncState: String = "local_only"
)
