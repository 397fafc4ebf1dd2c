/*
 * Record of one spot image; defaults leave it unpreferred, with no owner or remote id and
 * syncState "local_only".
 */
package de.lanveria.photocompanion

data class PhotoSpotImage(
    val id: String,
    val spotId: String,
    val localFileName: String,
    val width: Int,
    val height: Int,
    val byteCount: Long,
    val createdAt: Long,
    val isPreferred: Boolean = false,
    val ownerUserId: String? = null,
    val remoteId: String? = null,
    val syncState: String = "local_only",
)
