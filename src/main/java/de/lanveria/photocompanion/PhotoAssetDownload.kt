/*
 * Pairs a downloaded asset's raw bytes with its content type string.
 */
package de.lanveria.photocompanion

data class PhotoAssetDownload(
    val contentType: String,
    val bytes: ByteArray,
)
