/*
 * Holds one stored record: type, id, JSON payload, optional owner and deletion flag.
 */
package de.lanveria.photocompanion

import org.json.JSONObject

internal data class LocalPhotoRecord(
    val type: String,
    val id: String,
    val payload: JSONObject,
    val ownerUserId: String? = null,
    val deleted: Boolean = false
)
