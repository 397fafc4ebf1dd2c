/*
 * Stores photo spots, their planning notes and their photos in a local SQLite database, and keeps
 * the photo files in a folder under the app's files directory. save writes a spot and its note in
 * one transaction, and reads join each spot to its live 'photoplan' note. Deletes are soft: they
 * set deleted_at and reset sync_state to local_only, so every query filters on deleted_at. Photos
 * arrive through savePhoto, which decodes, orients, shrinks and re-encodes a picked image, or
 * through importRemotePhoto, which stores checked bytes as they are; both build file names that
 * photoFile accepts. sync_state goes from local_only to pending once a spot has an owner, and to
 * synced through the mark methods and imports.
 */
package de.lanveria.photocompanion

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlin.math.max

/**
 * Schema version 5 is passed to SQLiteOpenHelper; onCreate builds that schema directly, and
 * onUpgrade steps older files up to it.
 */
class PhotoSpotStore(
    context: Context,
    databaseName: String = "untamed_photo_spots.db"
) : SQLiteOpenHelper(context.applicationContext, databaseName, null, 5) {

    /**
     * The application context supplies the content resolver for picked images and filesDir for the
     * photo folder.
     */
    private val appContext = context.applicationContext

    /**
     * PhotoNotebookStore opens the same file through its own instance; opening under one lock for
     * all instances keeps two first opens from both running onCreate.
     */
    override fun getWritableDatabase(): SQLiteDatabase = synchronized(PhotoSpotStore::class.java) { super.getWritableDatabase() }
    override fun getReadableDatabase(): SQLiteDatabase = synchronized(PhotoSpotStore::class.java) { super.getReadableDatabase() }

    /**
     * Runs on every open, before onCreate or onUpgrade, so ON DELETE rules and foreign-key checks
     * apply to every statement. An image insert with an unknown spot_id therefore fails.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * Builds the version-5 schema in one pass. The images table is created by the same helper that
     * upgrades use, and is_preferred is then added just as the version-5 upgrade adds it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE photo_spots (
                id TEXT PRIMARY KEY NOT NULL,
                owner_user_id TEXT,
                remote_id TEXT,
                name TEXT NOT NULL,
                latitude REAL NOT NULL,
                longitude REAL NOT NULL,
                status TEXT NOT NULL CHECK(status IN ('PLANNED', 'UNSURE', 'VISITED')),
                motifs TEXT NOT NULL DEFAULT '',
                main_motif TEXT,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                deleted_at INTEGER,
                sync_state TEXT NOT NULL DEFAULT 'local_only'
            )
            """.trimIndent()
        )
        // A note's spot_id becomes NULL when its spot row is hard-deleted. This store itself only
        // soft-deletes, so notes keep their link.
        db.execSQL(
            """
            CREATE TABLE photo_notes (
                id TEXT PRIMARY KEY NOT NULL,
                owner_user_id TEXT,
                spot_id TEXT REFERENCES photo_spots(id) ON DELETE SET NULL,
                source_tool TEXT NOT NULL DEFAULT 'notebook',
                body TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                deleted_at INTEGER,
                sync_state TEXT NOT NULL DEFAULT 'local_only'
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX photo_spots_updated_idx ON photo_spots(updated_at)")
        db.execSQL("CREATE INDEX photo_spots_owner_idx ON photo_spots(owner_user_id)")
        db.execSQL("CREATE INDEX photo_notes_spot_idx ON photo_notes(spot_id)")
        db.execSQL("CREATE INDEX photo_notes_owner_idx ON photo_notes(owner_user_id)")
        // The partial unique index allows at most one note per (spot, tool) pair. Notes with no
        // spot are exempt, so any number of them may exist.
        db.execSQL(
            "CREATE UNIQUE INDEX photo_notes_spot_tool_idx ON photo_notes(spot_id, source_tool) " +
                "WHERE spot_id IS NOT NULL"
        )
        createPhotoImagesTable(db)
        db.execSQL("ALTER TABLE photo_spot_images ADD COLUMN is_preferred INTEGER NOT NULL DEFAULT 0")
    }

    /**
     * Each block runs when the stored version is below its step, in order. A version-1 file first
     * gets the images table, then motifs and main_motif, then is_preferred; skipping a step would
     * leave a missing column.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            createPhotoImagesTable(db)
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE photo_spots ADD COLUMN motifs TEXT NOT NULL DEFAULT ''")
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE photo_spots ADD COLUMN main_motif TEXT")
        }
        if (oldVersion < 5) {
            db.execSQL(
                "ALTER TABLE photo_spot_images ADD COLUMN is_preferred INTEGER NOT NULL DEFAULT 0"
            )
        }
    }

    /**
     * Returns live spots, newest created first, each carrying its live planning note text or an
     * empty string.
     */
    fun allSpots(): List<PhotoSpot> = querySpots(readableDatabase, "s.deleted_at IS NULL")

    /**
     * Lists soft-deleted spots as (id, owner) pairs. The owner is null for spots that were never
     * owned.
     */
    fun deletedSpots(): List<Pair<String, String?>> {
        val db = readableDatabase
        db.query(
            "photo_spots",
            arrayOf("id", "owner_user_id"),
            "deleted_at IS NOT NULL",
            null,
            null,
            null,
            null
        ).use { cursor ->
            return buildList {
                while (cursor.moveToNext()) {
                    add(cursor.getString(0) to cursor.getString(1))
                }
            }
        }
    }

    /**
     * Filters in memory after loading all live spots. A match is a case-insensitive substring in
     * the name, the note, or any motif's name or label. A blank or whitespace-only query returns
     * every live spot.
     */
    fun findSpots(query: String): List<PhotoSpot> {
        val needle = query.trim()
        if (needle.isBlank()) return allSpots()
        return allSpots().filter {
            it.name.contains(needle, ignoreCase = true) ||
                it.notes.contains(needle, ignoreCase = true) ||
                it.motifs.any { motif ->
                    motif.name.contains(needle, ignoreCase = true) ||
                        motif.label.contains(needle, ignoreCase = true)
                }
        }
    }

    /**
     * An upsert: it tries an UPDATE by id and inserts only when no row matched, all inside one
     * transaction together with the note.
     */
    fun save(spot: PhotoSpot) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val values = ContentValues().apply {
                put("owner_user_id", spot.ownerUserId)
                put("remote_id", spot.remoteId)
                put("name", spot.name.trim())
                put("latitude", spot.latitude)
                put("longitude", spot.longitude)
                put("status", spot.status.name)
                put("motifs", spot.motifs.joinToString(",") { it.name })
                // Keeps mainMotif only if it is among the motifs, otherwise uses the first motif,
                // or null when there are none. With motifs [A, B] and mainMotif C, A is stored.
                put(
                    "main_motif",
                    (spot.mainMotif?.takeIf { spot.motifs.contains(it) }
                        ?: spot.motifs.firstOrNull())?.name
                )
                put("updated_at", System.currentTimeMillis())
                // Clearing deleted_at means saving a soft-deleted spot brings it back.
                put("deleted_at", null as Long?)
                // Ownerless spots stay local_only; owned ones become pending until markSpotSynced
                // runs.
                put("sync_state", if (spot.ownerUserId == null) "local_only" else "pending")
            }
            val updated = db.update(
                "photo_spots",
                values,
                "id = ?",
                arrayOf(spot.id)
            )
            // Zero rows updated means the id is new. Only then are id and created_at added, so an
            // existing row keeps its creation time.
            if (updated == 0) {
                values.put("id", spot.id)
                values.put("owner_user_id", spot.ownerUserId)
                values.put("remote_id", spot.remoteId)
                values.put("created_at", spot.createdAt)
                db.insertOrThrow("photo_spots", null, values)
            }
            // Runs inside the spot's transaction, so a failing note write also rolls back the spot
            // row.
            saveSpotNote(db, spot)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Soft-deletes the spot, every note row linked to it and its live images in one transaction,
     * then removes the image files.
     */
    fun delete(spotId: String) {
        // The file names are read before the rows are marked deleted, because afterwards the
        // deleted_at filter would no longer find them.
        val imageFiles = writableDatabase.query(
            "photo_spot_images",
            arrayOf("local_file_name"),
            "spot_id = ? AND deleted_at IS NULL",
            arrayOf(spotId),
            null,
            null,
            null
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
        val db = writableDatabase
        db.beginTransaction()
        try {
            val now = System.currentTimeMillis()
            val spotValues = ContentValues().apply {
                put("deleted_at", now)
                put("updated_at", now)
                put("sync_state", "local_only")
            }
            // An unknown spotId updates no rows and raises no error.
            db.update(
                "photo_spots",
                spotValues,
                "id = ?",
                arrayOf(spotId)
            )
            val noteValues = ContentValues().apply {
                put("deleted_at", now)
                put("updated_at", now)
                put("sync_state", "local_only")
            }
            db.update(
                "photo_notes",
                noteValues,
                "spot_id = ?",
                arrayOf(spotId)
            )
            val imageValues = ContentValues().apply {
                put("deleted_at", now)
                put("updated_at", now)
                put("sync_state", "local_only")
            }
            db.update(
                "photo_spot_images",
                imageValues,
                "spot_id = ? AND deleted_at IS NULL",
                arrayOf(spotId)
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Files are removed only after the transaction commits. If the transaction throws, this
        // line is never reached and the files stay.
        imageFiles.forEach { photoFile(it).delete() }
    }

    /**
     * The join with photo_spots also hides live images whose spot is soft-deleted.
     */
    fun allImages(): List<PhotoSpotImage> =
        queryImages(readableDatabase, "i.deleted_at IS NULL AND s.deleted_at IS NULL")

    /**
     * Copies a picked image into app storage as a JPEG with a longest side of at most 1280 px,
     * records it, and returns the new record. Throws if the spot is missing or soft-deleted.
     */
    fun savePhoto(spotId: String, sourceUri: Uri): PhotoSpotImage {
        val readable = readableDatabase
        val ownerUserId = readable.rawQuery(
            "SELECT owner_user_id FROM photo_spots WHERE id = ? AND deleted_at IS NULL",
            arrayOf(spotId)
        ).use { cursor ->
            if (!cursor.moveToFirst()) throw IllegalStateException("Fotospot nicht gefunden.")
            cursor.getString(0)
        }
        val id = UUID.randomUUID().toString()
        // A UUID with a .jpg suffix matches the pattern photoFile requires.
        val localFileName = "$id.jpg"
        val output = photoFile(localFileName)
        output.parentFile?.mkdirs()

        var source: Bitmap? = null
        var rotated: Bitmap? = null
        var scaled: Bitmap? = null
        try {
            // This first pass reads only the dimensions, which picks the sample size without
            // holding full-size pixels in memory.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            appContext.contentResolver.openInputStream(sourceUri)?.use {
                BitmapFactory.decodeStream(it, null, bounds)
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw IllegalStateException("Das Bild konnte nicht gelesen werden.")
            }
            // Halve the decode resolution until the longest side fits 2560 px
            var sampleSize = 1
            val largestSide = max(bounds.outWidth, bounds.outHeight)
            // Integer division with doubling. For 6000×4000: 6000 → 3000 → 1500, so sampleSize is
            // 4. For 5120, 5120/2 = 2560 is not above the limit, so sampleSize stops at 2.
            while (largestSide / sampleSize > 2560) {
                sampleSize *= 2
            }
            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            source = appContext.contentResolver.openInputStream(sourceUri)?.use {
                BitmapFactory.decodeStream(it, null, decodeOptions)
            } ?: throw IllegalStateException("Das Bild konnte nicht dekodiert werden.")
            // EXIF is read from a third stream. Any failure, or a null stream, counts as normal
            // orientation.
            val orientation = runCatching {
                appContext.contentResolver.openInputStream(sourceUri)?.use {
                    ExifInterface(it).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                    )
                } ?: ExifInterface.ORIENTATION_NORMAL
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.setRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setRotate(-90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            }
            // For normal or undefined orientation the decoded bitmap is reused rather than copied.
            // That sharing is why the finally block compares references before recycling.
            rotated = if (orientation == ExifInterface.ORIENTATION_NORMAL ||
                orientation == ExifInterface.ORIENTATION_UNDEFINED
            ) {
                source
            } else {
                Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            }

            val maxSide = 1280f
            // Scales only downward. A 1500×1000 decode gives 1280/1500 ≈ 0.853, so the result is
            // 1280×853. Images already within 1280 keep their size. coerceAtLeast(1) keeps very
            // thin images from reaching zero width or height.
            val multiplier = minOf(1f, maxSide / maxOf(rotated.width, rotated.height))
            scaled = if (multiplier < 1f) {
                Bitmap.createScaledBitmap(
                    rotated,
                    (rotated.width * multiplier).toInt().coerceAtLeast(1),
                    (rotated.height * multiplier).toInt().coerceAtLeast(1),
                    true
                )
            } else {
                rotated
            }

            val rawOutput = ByteArrayOutputStream()
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 78, rawOutput)) {
                throw IllegalStateException("Das Bild konnte nicht gespeichert werden.")
            }
            var imageBytes = rawOutput.toByteArray()
            // Above 300 KiB (307200 bytes) the image is encoded once more at quality 75. There is
            // no further retry, so the result may still exceed that size.
            if (imageBytes.size > 300 * 1024) {
                rawOutput.reset()
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, 75, rawOutput)) {
                    throw IllegalStateException("Das Bild konnte nicht gespeichert werden.")
                }
                imageBytes = rawOutput.toByteArray()
            }
            FileOutputStream(output).use { it.write(imageBytes) }

            val createdAt = System.currentTimeMillis()
            val width = scaled.width
            val height = scaled.height
            // The size recorded is the size of the file on disk after the write.
            val byteCount = output.length()
            // The first photo of a spot without a preferred photo becomes the preferred one
            val noPreferredImageYet = readable.rawQuery(
                "SELECT 1 FROM photo_spot_images WHERE spot_id = ? AND is_preferred = 1 AND deleted_at IS NULL LIMIT 1",
                arrayOf(spotId)
            ).use { cursor -> !cursor.moveToFirst() }
            val image = PhotoSpotImage(
                id = id,
                spotId = spotId,
                localFileName = localFileName,
                width = width,
                height = height,
                byteCount = byteCount,
                createdAt = createdAt,
                isPreferred = noPreferredImageYet,
                ownerUserId = ownerUserId
            )
            writableDatabase.insertOrThrow("photo_spot_images", null, ContentValues().apply {
                put("id", image.id)
                put("spot_id", image.spotId)
                put("owner_user_id", image.ownerUserId)
                put("local_file_name", image.localFileName)
                put("mime_type", "image/jpeg")
                put("width", image.width)
                put("height", image.height)
                put("byte_count", image.byteCount)
                put("created_at", createdAt)
                put("updated_at", createdAt)
                put("is_preferred", if (image.isPreferred) 1 else 0)
                put("sync_state", if (ownerUserId == null) "local_only" else "pending")
            })
            return image
        } catch (exception: Exception) {
            output.delete()
            throw exception
        } finally {
            // Each distinct bitmap is recycled exactly once. scaled may be the same object as
            // rotated, and rotated the same as source, so only a distinct object is recycled at
            // each step.
            if (scaled !== rotated && scaled !== source) scaled?.recycle()
            if (rotated !== source) rotated?.recycle()
            source?.recycle()
        }
    }

    /**
     * Soft-deletes one image and returns without error if it is missing or already deleted.
     */
    fun deletePhoto(imageId: String) {
        val image = writableDatabase.query(
            "photo_spot_images",
            arrayOf("local_file_name", "spot_id", "is_preferred"),
            "id = ? AND deleted_at IS NULL",
            arrayOf(imageId),
            null,
            null,
            null
        ).use { cursor ->
            if (!cursor.moveToFirst()) null
            else Triple(cursor.getString(0), cursor.getString(1), cursor.getInt(2) == 1)
        } ?: return

        val now = System.currentTimeMillis()
        writableDatabase.beginTransaction()
        try {
            writableDatabase.update(
                "photo_spot_images",
                ContentValues().apply {
                    put("deleted_at", now)
                    put("updated_at", now)
                    put("sync_state", "local_only")
                    put("is_preferred", 0)
                },
                "id = ?",
                arrayOf(imageId)
            )
            // When the preferred image is removed, the oldest remaining live image of the same
            // spot takes over. If no images remain, nothing is marked.
            if (image.third) {
                writableDatabase.rawQuery(
                    "SELECT id FROM photo_spot_images WHERE spot_id = ? AND deleted_at IS NULL ORDER BY created_at LIMIT 1",
                    arrayOf(image.second)
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        writableDatabase.update(
                            "photo_spot_images",
                            ContentValues().apply { put("is_preferred", 1) },
                            "id = ?",
                            arrayOf(cursor.getString(0))
                        )
                    }
                }
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        // The file goes only after the commit, like delete.
        photoFile(image.first).delete()
    }

    /**
     * Makes exactly one live image of the spot preferred: all live images are cleared first, then
     * the target is set, inside one transaction. Throws if the image is missing or deleted.
     */
    fun setPreferredPhoto(imageId: String) {
        val spotId = writableDatabase.rawQuery(
            "SELECT spot_id FROM photo_spot_images WHERE id = ? AND deleted_at IS NULL",
            arrayOf(imageId)
        ).use { cursor ->
            if (!cursor.moveToFirst()) throw IllegalStateException("Fotografie nicht gefunden.")
            cursor.getString(0)
        }
        writableDatabase.beginTransaction()
        try {
            writableDatabase.update(
                "photo_spot_images",
                ContentValues().apply { put("is_preferred", 0) },
                "spot_id = ? AND deleted_at IS NULL",
                arrayOf(spotId)
            )
            writableDatabase.update(
                "photo_spot_images",
                ContentValues().apply {
                    put("is_preferred", 1)
                    // Only the chosen image gets a new updated_at; the cleared ones keep theirs.
                    put("updated_at", System.currentTimeMillis())
                },
                "id = ?",
                arrayOf(imageId)
            )
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Uses the local image id as remote_id. Soft-deleted images are left unchanged.
     */
    fun markPhotoSynced(imageId: String, ownerUserId: String) {
        writableDatabase.update(
            "photo_spot_images",
            ContentValues().apply {
                put("owner_user_id", ownerUserId)
                put("remote_id", imageId)
                put("sync_state", "synced")
            },
            "id = ? AND deleted_at IS NULL",
            arrayOf(imageId)
        )
    }

    /**
     * A spot becomes synced only when every live image of it is synced and its file exists;
     * otherwise it stays pending. A spot with no images counts as complete, because all() is true
     * on an empty list.
     */
    fun markSpotSynced(spotId: String, ownerUserId: String) {
        // allImages covers only live images of live spots, so a soft-deleted spot yields an empty
        // list here.
        val images = allImages().filter { it.spotId == spotId }
        val complete = images.all { it.syncState == "synced" && photoFile(it.localFileName).isFile }
        writableDatabase.update(
            "photo_spots",
            ContentValues().apply {
                put("owner_user_id", ownerUserId)
                put("remote_id", spotId)
                put("sync_state", if (complete) "synced" else "pending")
            },
            "id = ? AND deleted_at IS NULL",
            arrayOf(spotId)
        )
    }

    /**
     * Stores image bytes under a given id as synced. The call is idempotent when the row and its
     * file already exist.
     */
    @Throws(IOException::class)
    fun importRemotePhoto(
        spotId: String,
        imageId: String,
        contentType: String,
        bytes: ByteArray,
        createdAt: Long,
        preferred: Boolean,
        ownerUserId: String
    ) {
        require(contentType in setOf("image/jpeg", "image/png", "image/webp"))
        // Accepts 1 byte up to 8 MiB (8388608 bytes).
        require(bytes.isNotEmpty() && bytes.size <= 8 * 1024 * 1024)
        // Only 36 characters of hex digits and dashes are accepted, so id + suffix always passes
        // photoFile's name check.
        require(imageId.matches(Regex("[0-9a-fA-F-]{36}")))
        val suffix = when (contentType) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
        val existing = readableDatabase.query(
            "photo_spot_images",
            arrayOf("local_file_name"),
            "id = ? AND deleted_at IS NULL",
            arrayOf(imageId),
            null,
            null,
            null
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        // An existing live row keeps its stored file name; a new one is named from the id and
        // content type.
        val localFileName = existing ?: "$imageId.$suffix"
        val file = photoFile(localFileName)
        // Row and file both present means there is nothing to do. A row whose file is missing
        // falls through, gets its file rewritten and its metadata refreshed.
        if (existing != null && file.isFile) return
        file.parentFile?.mkdirs()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Bytes that cannot be decoded leave outWidth at -1, so they fail here just like
        // dimensions above 12000.
        if (bounds.outWidth !in 1..12_000 || bounds.outHeight !in 1..12_000) {
            throw IllegalStateException("Das Bild hat ungültige Abmessungen.")
        }
        file.writeBytes(bytes)
        // The existing row keeps its created_at and is_preferred; the createdAt and preferred
        // arguments are used only for new rows.
        if (existing != null) {
            writableDatabase.update(
                "photo_spot_images",
                ContentValues().apply {
                    put("owner_user_id", ownerUserId)
                    put("remote_id", imageId)
                    put("mime_type", contentType)
                    put("width", bounds.outWidth)
                    put("height", bounds.outHeight)
                    put("byte_count", bytes.size.toLong())
                    put("sync_state", "synced")
                },
                "id = ? AND deleted_at IS NULL",
                arrayOf(imageId)
            )
            return
        }
        // If the insert fails, for example because spotId names no spot and foreign keys are on,
        // the written file is removed before the error is rethrown.
        try {
            writableDatabase.insertOrThrow("photo_spot_images", null, ContentValues().apply {
                put("id", imageId)
                put("spot_id", spotId)
                put("owner_user_id", ownerUserId)
                put("remote_id", imageId)
                put("local_file_name", localFileName)
                put("mime_type", contentType)
                put("width", bounds.outWidth)
                put("height", bounds.outHeight)
                put("byte_count", bytes.size.toLong())
                put("created_at", createdAt)
                put("updated_at", createdAt)
                put("is_preferred", if (preferred) 1 else 0)
                put("sync_state", "synced")
            })
        } catch (error: Exception) {
            file.delete()
            throw error
        }
    }

    /**
     * Maps a stored file name to a path under filesDir/spot-photos. The pattern allows only hex
     * digits, dashes and one of three suffixes, so no path separator can reach the path; anything
     * else throws IllegalArgumentException.
     */
    fun photoFile(fileName: String): File {
        require(fileName.matches(Regex("[0-9a-fA-F-]+\\.(jpg|png|webp)"))) { "Ungültiger Bilddateiname." }
        return File(appContext.filesDir, "spot-photos/$fileName")
    }

    /**
     * Shared by onCreate and the version-2 upgrade. It creates no is_preferred column; both
     * callers add that column afterwards. CASCADE applies only to hard deletes of spots.
     */
    private fun createPhotoImagesTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE photo_spot_images (
                id TEXT PRIMARY KEY NOT NULL,
                spot_id TEXT NOT NULL REFERENCES photo_spots(id) ON DELETE CASCADE,
                owner_user_id TEXT,
                remote_id TEXT,
                local_file_name TEXT NOT NULL UNIQUE,
                mime_type TEXT NOT NULL,
                width INTEGER NOT NULL,
                height INTEGER NOT NULL,
                byte_count INTEGER NOT NULL,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                deleted_at INTEGER,
                sync_state TEXT NOT NULL DEFAULT 'local_only'
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX photo_spot_images_spot_idx ON photo_spot_images(spot_id, created_at)")
        db.execSQL("CREATE INDEX photo_spot_images_owner_idx ON photo_spot_images(owner_user_id)")
    }

    /**
     * The inner join drops images whose spot row no longer exists. Results come oldest first. The
     * selection is pasted into the SQL text, so only fixed conditions should be passed, with
     * values going through args.
     */
    private fun queryImages(
        db: SQLiteDatabase,
        selection: String,
        args: Array<String> = emptyArray()
    ): List<PhotoSpotImage> = db.rawQuery(
        """
        SELECT i.id, i.spot_id, i.local_file_name, i.width, i.height, i.byte_count,
                i.created_at, i.is_preferred, i.owner_user_id, i.remote_id, i.sync_state
                FROM photo_spot_images i JOIN photo_spots s ON s.id = i.spot_id
                WHERE $selection ORDER BY i.created_at
        """.trimIndent(),
        args
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(
                PhotoSpotImage(
                    id = cursor.getString(0),
                    spotId = cursor.getString(1),
                    localFileName = cursor.getString(2),
                    width = cursor.getInt(3),
                    height = cursor.getInt(4),
                    byteCount = cursor.getLong(5),
                    createdAt = cursor.getLong(6),
                    isPreferred = cursor.getInt(7) == 1,
                    ownerUserId = cursor.getString(8),
                    remoteId = cursor.getString(9),
                    syncState = cursor.getString(10)
                )
            )
        }
    }

    /**
     * Keeps at most one 'photoplan' note per spot. The lookup ignores deleted_at, so an old
     * soft-deleted note row is reused instead of hitting the unique index.
     */
    private fun saveSpotNote(db: SQLiteDatabase, spot: PhotoSpot) {
        val existing = db.query(
            "photo_notes",
            arrayOf("id", "created_at"),
            "spot_id = ? AND source_tool = 'photoplan'",
            arrayOf(spot.id),
            null,
            null,
            null
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) to cursor.getLong(1) else null }

        // A blank note with no existing row writes nothing.
        if (spot.notes.isBlank() && existing == null) return
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("body", spot.notes.trim())
            put("source_tool", "photoplan")
            put("updated_at", now)
            // A blank note soft-deletes the existing row and stores an empty body; a non-blank
            // note clears deleted_at and revives it.
            put("deleted_at", if (spot.notes.isBlank()) now else null)
            put("sync_state", "local_only")
        }
        if (existing == null) {
            values.put("id", UUID.randomUUID().toString())
            values.put("spot_id", spot.id)
            values.put("created_at", now)
            db.insertOrThrow("photo_notes", null, values)
        } else {
            db.update(
                "photo_notes",
                values,
                "id = ?",
                arrayOf(existing.first)
            )
        }
    }

    /**
     * The LEFT JOIN keeps spots without a live note, and COALESCE turns their missing note into an
     * empty string. Column 5 (the note) is read out of order in the constructor below.
     */
    private fun querySpots(db: SQLiteDatabase, selection: String): List<PhotoSpot> =
        db.rawQuery(
            """
                SELECT s.id, s.name, s.latitude, s.longitude, s.status, COALESCE(n.body, ''), s.motifs, s.main_motif,
                s.created_at, s.updated_at, s.owner_user_id, s.remote_id, s.sync_state
                FROM photo_spots s
                LEFT JOIN photo_notes n ON n.spot_id = s.id AND n.source_tool = 'photoplan' AND n.deleted_at IS NULL
                WHERE $selection
                ORDER BY s.created_at DESC
            """.trimIndent(),
            emptyArray()
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        PhotoSpot(
                            id = cursor.getString(0),
                            name = cursor.getString(1),
                            latitude = cursor.getDouble(2),
                            longitude = cursor.getDouble(3),
                            status = SpotStatus.fromStorage(cursor.getString(4)),
                            motifs = SpotMotif.parse(cursor.getString(6)),
                            mainMotif = SpotMotif.fromStorage(cursor.getString(7)),
                            notes = cursor.getString(5),
                            createdAt = cursor.getLong(8),
                            updatedAt = cursor.getLong(9),
                            ownerUserId = cursor.getString(10),
                            remoteId = cursor.getString(11),
                            syncState = cursor.getString(12)
                        )
                    )
                }
            }
        }
}
