/*
 * Counts from one sync run: uploads, downloads, conflicts and transferred assets.
 */
package de.lanveria.photocompanion

data class PhotoSyncReport(val uploaded: Int, val downloaded: Int, val conflicts: Int, val assetsTransferred: Int)
