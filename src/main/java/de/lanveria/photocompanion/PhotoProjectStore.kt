/*
 * Keeps photo projects and the user's equipment (cameras, lenses, film stocks, loaded rolls,
 * accessories) in a local SQLite database, and keeps the id of the selected project in shared
 * preferences. Every all*() reader returns rows without deleted_at, newest updated_at first.
 * Cursor mappers build model objects from rows, and project spots and lens compatibility come from
 * one extra query per row. Saves upsert whole rows with REPLACE, stamp updated_at, clear
 * deleted_at and set sync_state from whether an owner is present. Deletes mark the main row with
 * deleted_at instead of removing it, and deletedSyncRecords reports those rows.
 */
package de.lanveria.photocompanion

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Holds only the application context, so the store does not keep an activity alive, and the name
 * parameters let a caller open other database and preference files. Schema version 9 decides
 * whether onCreate or onUpgrade runs for a given file.
 */
class PhotoProjectStore(
    context: Context,
    databaseName: String = "untamed_photo_projects.db",
    preferencesName: String = "photo_project_context",
) : SQLiteOpenHelper(context.applicationContext, databaseName, null, 9) {
    /**
     * Stores only the selected project id; it lives outside the database, so database transactions
     * do not cover it.
     */
    private val preferences = context.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    /**
     * Creates the full version 9 schema at once, and every column that onUpgrade adds step by step
     * already appears here. A new column therefore needs both an edit to the CREATE statement and
     * a new upgrade step, or fresh and upgraded installs end up with different tables.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE photo_projects (
                id TEXT PRIMARY KEY NOT NULL, owner_user_id TEXT, remote_id TEXT, name TEXT NOT NULL,
                description TEXT NOT NULL DEFAULT '', planned_date TEXT NOT NULL DEFAULT '', departure_time TEXT NOT NULL DEFAULT '',
                capture_start_time TEXT NOT NULL DEFAULT '', capture_end_time TEXT NOT NULL DEFAULT '', primary_spot_id TEXT,
                motifs TEXT NOT NULL DEFAULT '', camera_id TEXT, lens_id TEXT, planned_focal_mm REAL, capture_mode TEXT NOT NULL DEFAULT 'DIGITAL',
                film_profile_id TEXT, loaded_film_id TEXT, notes TEXT NOT NULL DEFAULT '', status TEXT NOT NULL DEFAULT 'PLANNED',
                camera_latitude REAL, camera_longitude REAL, motif_latitude REAL, motif_longitude REAL, camera_tilt REAL NOT NULL DEFAULT 0,
                orientation TEXT NOT NULL DEFAULT 'LANDSCAPE', camera_azimuth REAL NOT NULL DEFAULT 0,
                camera_accessory_ids TEXT NOT NULL DEFAULT '',
                astronomy_mode TEXT NOT NULL DEFAULT 'BOTH',
                astronomy_zone_id TEXT NOT NULL DEFAULT '',
                celestial_target_id TEXT, celestial_target_name TEXT, celestial_ra_hours REAL, celestial_dec_degrees REAL,
                created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, deleted_at INTEGER,
                sync_state TEXT NOT NULL DEFAULT 'local_only'
            )
        """.trimIndent())
        // Links projects to spots many-to-many. The composite key allows one row per pair, and
        // added_at orders a project's spots on read.
        db.execSQL("CREATE TABLE project_spots (project_id TEXT NOT NULL, spot_id TEXT NOT NULL, added_at INTEGER NOT NULL, PRIMARY KEY(project_id, spot_id))")
        // The primary key index leads with project_id, so this separate index covers lookups by
        // spot id alone.
        db.execSQL("CREATE INDEX project_spots_spot_idx ON project_spots(spot_id)")
        db.execSQL("""
            CREATE TABLE camera_profiles (
                id TEXT PRIMARY KEY NOT NULL, owner_user_id TEXT, remote_id TEXT, kind TEXT NOT NULL, manufacturer TEXT NOT NULL DEFAULT '',
                model TEXT NOT NULL, format TEXT NOT NULL, sensor_width_mm REAL NOT NULL, sensor_height_mm REAL NOT NULL,
                display_name TEXT NOT NULL DEFAULT '', created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, deleted_at INTEGER,
                sync_state TEXT NOT NULL DEFAULT 'local_only'
            )
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE lens_profiles (
                id TEXT PRIMARY KEY NOT NULL, owner_user_id TEXT, remote_id TEXT, manufacturer TEXT NOT NULL DEFAULT '', model TEXT NOT NULL,
                kind TEXT NOT NULL, minimum_focal_mm REAL NOT NULL, maximum_focal_mm REAL NOT NULL, maximum_aperture REAL NOT NULL,
                mount TEXT NOT NULL DEFAULT '', filter_diameter_mm REAL, display_name TEXT NOT NULL DEFAULT '', created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL,
                deleted_at INTEGER, sync_state TEXT NOT NULL DEFAULT 'local_only'
            )
        """.trimIndent())
        // Holds lens-to-camera pairs without timestamps or deleted_at; saveLens rewrites them and
        // deleteLens removes them for good.
        db.execSQL("CREATE TABLE lens_camera_compatibility (lens_id TEXT NOT NULL, camera_id TEXT NOT NULL, PRIMARY KEY(lens_id, camera_id))")
        db.execSQL("""
            CREATE TABLE film_profiles (
                id TEXT PRIMARY KEY NOT NULL, owner_user_id TEXT, remote_id TEXT, manufacturer TEXT NOT NULL DEFAULT '', name TEXT NOT NULL,
                kind TEXT NOT NULL, iso INTEGER NOT NULL, format TEXT NOT NULL, notes TEXT NOT NULL DEFAULT '',
                created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, deleted_at INTEGER, sync_state TEXT NOT NULL DEFAULT 'local_only'
            )
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE loaded_films (
                id TEXT PRIMARY KEY NOT NULL, owner_user_id TEXT, remote_id TEXT, camera_id TEXT NOT NULL, film_profile_id TEXT NOT NULL,
                label TEXT NOT NULL DEFAULT '', frames_total INTEGER NOT NULL DEFAULT 36, frames_used INTEGER NOT NULL DEFAULT 0,
                notes TEXT NOT NULL DEFAULT '', created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, deleted_at INTEGER,
                sync_state TEXT NOT NULL DEFAULT 'local_only'
            )
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE photo_accessories (
                id TEXT PRIMARY KEY NOT NULL, owner_user_id TEXT, remote_id TEXT, kind TEXT NOT NULL, manufacturer TEXT NOT NULL DEFAULT '',
                name TEXT NOT NULL, specification TEXT NOT NULL DEFAULT '', filter_diameter_mm REAL, quantity INTEGER NOT NULL DEFAULT 1,
                notes TEXT NOT NULL DEFAULT '', created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, deleted_at INTEGER,
                sync_state TEXT NOT NULL DEFAULT 'local_only'
            )
        """.trimIndent())
        // These indexes match the updated_at DESC ordering of the all*() readers; loaded_films and
        // photo_accessories get no such index.
        db.execSQL("CREATE INDEX photo_projects_updated_idx ON photo_projects(updated_at)")
        db.execSQL("CREATE INDEX camera_profiles_updated_idx ON camera_profiles(updated_at)")
        db.execSQL("CREATE INDEX lens_profiles_updated_idx ON lens_profiles(updated_at)")
        db.execSQL("CREATE INDEX film_profiles_updated_idx ON film_profiles(updated_at)")
    }

    /**
     * Steps run in ascending order and are cumulative: a version 5 file skips the first four
     * blocks and runs steps 6 through 9. Each step only adds, so existing rows take the column
     * defaults, e.g. camera_tilt 0 and astronomy_mode 'BOTH'.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE photo_projects ADD COLUMN camera_azimuth REAL NOT NULL DEFAULT 0")
        }
        if (oldVersion < 3) {
            // Same definition as the one in onCreate; the two copies must stay identical.
            db.execSQL("""
                CREATE TABLE photo_accessories (
                    id TEXT PRIMARY KEY NOT NULL, owner_user_id TEXT, remote_id TEXT, kind TEXT NOT NULL, manufacturer TEXT NOT NULL DEFAULT '',
                    name TEXT NOT NULL, specification TEXT NOT NULL DEFAULT '', filter_diameter_mm REAL, quantity INTEGER NOT NULL DEFAULT 1,
                    notes TEXT NOT NULL DEFAULT '', created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, deleted_at INTEGER,
                    sync_state TEXT NOT NULL DEFAULT 'local_only'
                )
            """.trimIndent())
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE photo_projects ADD COLUMN camera_accessory_ids TEXT NOT NULL DEFAULT ''")
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE lens_profiles ADD COLUMN filter_diameter_mm REAL")
        }
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE photo_projects ADD COLUMN astronomy_mode TEXT NOT NULL DEFAULT 'BOTH'")
        }
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE photo_projects ADD COLUMN astronomy_zone_id TEXT NOT NULL DEFAULT ''")
        }
        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE photo_projects ADD COLUMN celestial_target_id TEXT")
            db.execSQL("ALTER TABLE photo_projects ADD COLUMN celestial_target_name TEXT")
            db.execSQL("ALTER TABLE photo_projects ADD COLUMN celestial_ra_hours REAL")
            db.execSQL("ALTER TABLE photo_projects ADD COLUMN celestial_dec_degrees REAL")
        }
        // Old rows read the new motif coordinates back as null through doubleOrNull, while
        // camera_tilt becomes 0.
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE photo_projects ADD COLUMN motif_latitude REAL")
            db.execSQL("ALTER TABLE photo_projects ADD COLUMN motif_longitude REAL")
            db.execSQL("ALTER TABLE photo_projects ADD COLUMN camera_tilt REAL NOT NULL DEFAULT 0")
        }
    }

    /**
     * Each returned project costs one more query on project_spots inside projectFrom.
     */
    fun allProjects(): List<PhotoProject> = readableDatabase.query(
        "photo_projects", null, "deleted_at IS NULL", null, null, null, "updated_at DESC",
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.projectFrom()) } }

    // Soft-deleted rows of every synced table as (record kind, id, owner user id).
    fun deletedSyncRecords(): List<Triple<String, String, String>> {
        // Pairs each record kind label with its table, and the label becomes the first element of
        // each triple. project_spots and lens_camera_compatibility are absent because they have no
        // deleted_at column.
        val tables = listOf(
            "project" to "photo_projects",
            "camera" to "camera_profiles",
            "lens" to "lens_profiles",
            "accessory" to "photo_accessories",
            "film_profile" to "film_profiles",
            "loaded_film" to "loaded_films",
        )
        // Results are concatenated in the listed table order, with no ordering inside a table.
        return tables.flatMap { (kind, table) ->
            readableDatabase.query(
                table,
                arrayOf("id", "owner_user_id"),
                "deleted_at IS NOT NULL",
                null,
                null,
                null,
                null,
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        // Column 0 is id and column 1 is owner_user_id, following the projection
                        // above.
                        add(Triple(kind, cursor.getString(0), cursor.getString(1)))
                    }
                }
            }
        }
    }

    /**
     * Returns null both for unknown ids and for soft-deleted projects.
     */
    fun project(id: String): PhotoProject? = readableDatabase.query(
        "photo_projects", null, "id = ? AND deleted_at IS NULL", arrayOf(id), null, null, null,
    ).use { cursor -> if (cursor.moveToFirst()) cursor.projectFrom() else null }

    /**
     * Maps the current row and runs a nested spot query while the outer cursor stays open; spot
     * ids come back ordered by added_at.
     */
    private fun Cursor.projectFrom(): PhotoProject {
        val id = getString(getColumnIndexOrThrow("id"))
        val spotIds = readableDatabase.query("project_spots", arrayOf("spot_id"), "project_id = ?", arrayOf(id), null, null, "added_at").use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }
        // Text read through string() turns NULL into empty. An unknown capture_mode or orientation
        // name falls back to DIGITAL or LANDSCAPE, and a blank astronomy_mode becomes 'BOTH'.
        // Accessory ids are split on commas with blanks dropped, so '' gives an empty set and
        // 'a,,b' gives {a, b}.
        return PhotoProject(
            id = id,
            name = string("name"),
            description = string("description"),
            plannedDate = string("planned_date"),
            departureTime = string("departure_time"),
            captureStartTime = string("capture_start_time"),
            captureEndTime = string("capture_end_time"),
            spotIds = spotIds,
            primarySpotId = stringOrNull("primary_spot_id"),
            motifs = SpotMotif.parse(string("motifs")),
            cameraId = stringOrNull("camera_id"),
            lensId = stringOrNull("lens_id"),
            plannedFocalLengthMm = doubleOrNull("planned_focal_mm"),
            captureMode = enumValue(string("capture_mode"), CaptureMode.DIGITAL),
            filmProfileId = stringOrNull("film_profile_id"),
            loadedFilmId = stringOrNull("loaded_film_id"),
            notes = string("notes"),
            status = ProjectStatus.parse(string("status")),
            cameraLatitude = doubleOrNull("camera_latitude"),
            cameraLongitude = doubleOrNull("camera_longitude"),
            motifLatitude = doubleOrNull("motif_latitude"),
            motifLongitude = doubleOrNull("motif_longitude"),
            orientation = enumValue(string("orientation"), ImageOrientation.LANDSCAPE),
            cameraAzimuthDegrees = double("camera_azimuth"),
            cameraTiltDegrees = double("camera_tilt"),
            astronomyMode = string("astronomy_mode").ifBlank { "BOTH" },
            astronomyZoneId = string("astronomy_zone_id"),
            celestialTargetId = stringOrNull("celestial_target_id"),
            celestialTargetName = stringOrNull("celestial_target_name"),
            celestialRaHours = doubleOrNull("celestial_ra_hours"),
            celestialDecDegrees = doubleOrNull("celestial_dec_degrees"),
            accessoryIds = string("camera_accessory_ids").split(',').filter { it.isNotBlank() }.toSet(),
            createdAt = long("created_at"),
            updatedAt = long("updated_at"),
            ownerUserId = stringOrNull("owner_user_id"),
            remoteId = stringOrNull("remote_id"),
            syncState = string("sync_state"),
        )
    }

    /**
     * Writes the project row and its spot links in one transaction, so a failure leaves both
     * unchanged. created_at comes from the caller, while updated_at and every spot's added_at
     * share the one timestamp taken here.
     */
    fun saveProject(project: PhotoProject) {
        val db = writableDatabase
        val now = System.currentTimeMillis()
        db.beginTransaction()
        try {
            // REPLACE drops any row with the same id and inserts this one with every column set.
            // The stored row therefore reflects only this object, and a soft-deleted project is
            // revived because deleted_at is written as NULL.
            db.insertWithOnConflict("photo_projects", null, ContentValues().apply {
                put("id", project.id)
                put("owner_user_id", project.ownerUserId)
                put("remote_id", project.remoteId)
                put("name", project.name.trim())
                put("description", project.description)
                put("planned_date", project.plannedDate)
                put("departure_time", project.departureTime)
                put("capture_start_time", project.captureStartTime)
                put("capture_end_time", project.captureEndTime)
                // Keeps the primary spot only if it is also in spotIds; e.g. primary 's3' with
                // spots [s1, s2] is stored as NULL.
                put("primary_spot_id", project.primarySpotId?.takeIf { it in project.spotIds })
                // Stores motifs as enum names separated by commas; SpotMotif.parse turns them back
                // on read.
                put("motifs", project.motifs.joinToString(",") { it.name })
                put("camera_id", project.cameraId)
                put("lens_id", project.lensId)
                // Absent optional numbers are written as SQL NULL, so doubleOrNull reads them back
                // as null instead of 0.
                if (project.plannedFocalLengthMm == null) putNull("planned_focal_mm") else put("planned_focal_mm", project.plannedFocalLengthMm)
                put("capture_mode", project.captureMode.name)
                put("film_profile_id", project.filmProfileId)
                put("loaded_film_id", project.loadedFilmId)
                put("notes", project.notes)
                put("status", project.status.name)
                if (project.cameraLatitude == null) putNull("camera_latitude") else put("camera_latitude", project.cameraLatitude)
                if (project.cameraLongitude == null) putNull("camera_longitude") else put("camera_longitude", project.cameraLongitude)
                if (project.motifLatitude == null) putNull("motif_latitude") else put("motif_latitude", project.motifLatitude)
                if (project.motifLongitude == null) putNull("motif_longitude") else put("motif_longitude", project.motifLongitude)
                put("orientation", project.orientation.name)
                put("created_at", project.createdAt)
                // updated_at always comes from now, so the object's own updatedAt is not saved.
                put("updated_at", now)
                put("camera_azimuth", normalizeAzimuth(project.cameraAzimuthDegrees))
                // Clamps tilt to the range -90 to 90; e.g. 120 is stored as 90 and -95 as -90.
                put("camera_tilt", project.cameraTiltDegrees.coerceIn(-90.0, 90.0))
                put("astronomy_mode", project.astronomyMode)
                put("astronomy_zone_id", project.astronomyZoneId)
                put("celestial_target_id", project.celestialTargetId)
                put("celestial_target_name", project.celestialTargetName)
                if (project.celestialRaHours == null) putNull("celestial_ra_hours") else put("celestial_ra_hours", project.celestialRaHours)
                if (project.celestialDecDegrees == null) putNull("celestial_dec_degrees") else put("celestial_dec_degrees", project.celestialDecDegrees)
                // Joined with commas and no spaces, matching the split in projectFrom.
                put("camera_accessory_ids", project.accessoryIds.joinToString(","))
                putNull("deleted_at")
                // Saving always resets sync_state: 'pending' when an owner is set, otherwise
                // 'local_only'.
                put("sync_state", if (project.ownerUserId == null) "local_only" else "pending")
            }, SQLiteDatabase.CONFLICT_REPLACE)
            // Replaces spot links wholesale by deleting the old rows and reinserting the distinct
            // current ids. The distinct() step keeps duplicate ids in spotIds from clashing with
            // the composite key.
            db.delete("project_spots", "project_id = ?", arrayOf(project.id))
            project.spotIds.distinct().forEach { spotId ->
                db.insert("project_spots", null, ContentValues().apply {
                    put("project_id", project.id)
                    put("spot_id", spotId)
                    put("added_at", now)
                })
            }
            // Without this call, endTransaction rolls back every write above.
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Deletes spot link rows outright but only marks the project row, so saving the same object
     * again rewrites both.
     */
    fun deleteProject(id: String) {
        val db = writableDatabase
        val now = System.currentTimeMillis()
        db.beginTransaction()
        try {
            db.delete("project_spots", "project_id = ?", arrayOf(id))
            db.update("photo_projects", ContentValues().apply {
                put("deleted_at", now)
                put("updated_at", now)
                // sync_state becomes 'local_only' even for owned projects; deletedSyncRecords
                // finds them by deleted_at, not by sync_state.
                put("sync_state", "local_only")
            }, "id = ?", arrayOf(id))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        // Clears the selection after the commit, so the stored id does not keep pointing at the
        // project just deleted.
        if (currentProjectId() == id) setCurrentProjectId(null)
    }

    fun currentProjectId(): String? = preferences.getString(KEY_CURRENT_PROJECT_ID, null)

    fun setCurrentProjectId(id: String?) {
        // apply() writes to disk in the background, but the in-memory preferences update at once,
        // so currentProjectId sees the new value right away; null removes the key.
        preferences.edit().putString(KEY_CURRENT_PROJECT_ID, id).apply()
    }

    /**
     * Goes through project(), so a stored id whose project is missing or soft-deleted gives null.
     */
    fun currentProject(): PhotoProject? = currentProjectId()?.let(::project)

    /**
     * Resolves the project's equipment by id. camera, lens, film and this loaded-film query do not
     * filter on deleted_at, so soft-deleted equipment still appears here, and a missing or null id
     * leaves that slot null.
     */
    fun currentProjectContext(): PhotoProjectContext? = currentProject()?.let { project ->
        PhotoProjectContext(
            project = project,
            camera = camera(project.cameraId),
            lens = lens(project.lensId),
            film = film(project.filmProfileId),
            loadedFilm = project.loadedFilmId?.let { id ->
                readableDatabase.query("loaded_films", null, "id = ?", arrayOf(id), null, null, null)
                    .use { cursor ->
                        if (cursor.moveToFirst()) LoadedFilm(
                            cursor.string("id"), cursor.string("camera_id"), cursor.string("film_profile_id"), cursor.string("label"),
                            cursor.int("frames_total"), cursor.int("frames_used"), cursor.string("notes"),
                            cursor.long("created_at"), cursor.long("updated_at"),
                            cursor.stringOrNull("owner_user_id"), cursor.stringOrNull("remote_id"), cursor.string("sync_state"),
                        ) else null
                    }
            },
        )
    }

    fun allCameras(): List<CameraProfile> = readableDatabase.query(
        "camera_profiles", null, "deleted_at IS NULL", null, null, null, "updated_at DESC",
    ).use { c -> buildList { while (c.moveToNext()) add(c.cameraFrom()) } }

    /**
     * A null id returns null without a query; soft-deleted rows are still returned.
     */
    fun camera(id: String?): CameraProfile? = id?.let {
        readableDatabase.query("camera_profiles", null, "id = ?", arrayOf(it), null, null, null)
            .use { c -> if (c.moveToFirst()) c.cameraFrom() else null }
    }

    /**
     * An unknown kind name falls back to DIGITAL.
     */
    private fun Cursor.cameraFrom() = CameraProfile(
        id = string("id"), kind = enumValue(string("kind"), CameraKind.DIGITAL),
        manufacturer = string("manufacturer"), model = string("model"), format = string("format"),
        sensorWidthMm = double("sensor_width_mm"), sensorHeightMm = double("sensor_height_mm"),
        displayName = string("display_name"), createdAt = long("created_at"),
        updatedAt = long("updated_at"), ownerUserId = stringOrNull("owner_user_id"),
        remoteId = stringOrNull("remote_id"), syncState = string("sync_state"),
    )

    /**
     * Trims the name fields but stores format and sensor sizes as given; saveProfile fills in
     * updated_at, deleted_at and sync_state.
     */
    fun saveCamera(camera: CameraProfile) = saveProfile("camera_profiles", ContentValues().apply {
        put("id", camera.id); put("owner_user_id", camera.ownerUserId); put("remote_id", camera.remoteId)
        put("kind", camera.kind.name); put("manufacturer", camera.manufacturer.trim()); put("model", camera.model.trim())
        put("format", camera.format); put("sensor_width_mm", camera.sensorWidthMm); put("sensor_height_mm", camera.sensorHeightMm)
        put("display_name", camera.displayName.trim()); put("created_at", camera.createdAt)
    })

    fun deleteCamera(id: String) = softDelete("camera_profiles", id)

    fun allLenses(): List<LensProfile> = readableDatabase.query(
        "lens_profiles", null, "deleted_at IS NULL", null, null, null, "updated_at DESC",
    ).use { c -> buildList { while (c.moveToNext()) add(c.lensFrom()) } }

    fun lens(id: String?): LensProfile? = id?.let {
        readableDatabase.query("lens_profiles", null, "id = ?", arrayOf(it), null, null, null)
            .use { c -> if (c.moveToFirst()) c.lensFrom() else null }
    }

    /**
     * Loads compatible camera ids with a nested query per lens, and an unknown kind falls back to
     * PRIME. The arguments are positional, so their order must match the LensProfile constructor.
     */
    private fun Cursor.lensFrom(): LensProfile {
        val id = string("id")
        val compatible = readableDatabase.query("lens_camera_compatibility", arrayOf("camera_id"), "lens_id = ?", arrayOf(id), null, null, null)
            .use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }
        return LensProfile(id, string("manufacturer"), string("model"), enumValue(string("kind"), LensKind.PRIME),
            double("minimum_focal_mm"), double("maximum_focal_mm"), double("maximum_aperture"),
            string("mount"), doubleOrNull("filter_diameter_mm"), string("display_name"), compatible, long("created_at"),
            long("updated_at"), stringOrNull("owner_user_id"), stringOrNull("remote_id"), string("sync_state"))
    }

    /**
     * Runs the row upsert and the compatibility rewrite in one transaction, using the saveProfile
     * overload that takes the open db so both writes share it.
     */
    fun saveLens(lens: LensProfile) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            saveProfile(db, "lens_profiles", ContentValues().apply {
                put("id", lens.id); put("owner_user_id", lens.ownerUserId); put("remote_id", lens.remoteId)
                put("manufacturer", lens.manufacturer.trim()); put("model", lens.model.trim()); put("kind", lens.kind.name)
                put("minimum_focal_mm", lens.minimumFocalLengthMm); put("maximum_focal_mm", lens.maximumFocalLengthMm)
                put("maximum_aperture", lens.maximumAperture); put("mount", lens.mount.trim())
                put("display_name", lens.displayName.trim()); put("created_at", lens.createdAt)
                if (lens.filterDiameterMm == null) putNull("filter_diameter_mm")
                else put("filter_diameter_mm", lens.filterDiameterMm)
            })
            // Rewrites compatibility in full: the old pairs are removed, then one row is added per
            // id in compatibleCameraIds.
            db.delete("lens_camera_compatibility", "lens_id = ?", arrayOf(lens.id))
            lens.compatibleCameraIds.forEach { cameraId ->
                db.insert("lens_camera_compatibility", null, ContentValues().apply {
                    put("lens_id", lens.id); put("camera_id", cameraId)
                })
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Compatibility rows are removed permanently, while the lens row is only soft-deleted.
     */
    fun deleteLens(id: String) {
        writableDatabase.delete("lens_camera_compatibility", "lens_id = ?", arrayOf(id))
        softDelete("lens_profiles", id)
    }

    fun allFilms(): List<FilmProfile> = readableDatabase.query(
        "film_profiles", null, "deleted_at IS NULL", null, null, null, "updated_at DESC",
    ).use { c -> buildList { while (c.moveToNext()) add(c.filmFrom()) } }

    fun film(id: String?): FilmProfile? = id?.let {
        readableDatabase.query("film_profiles", null, "id = ?", arrayOf(it), null, null, null)
            .use { c -> if (c.moveToFirst()) c.filmFrom() else null }
    }

    /**
     * An unknown kind name falls back to COLOR_NEGATIVE.
     */
    private fun Cursor.filmFrom() = FilmProfile(
        id = string("id"), manufacturer = string("manufacturer"), name = string("name"),
        kind = enumValue(string("kind"), FilmKind.COLOR_NEGATIVE), iso = int("iso"),
        format = string("format"), notes = string("notes"), createdAt = long("created_at"),
        updatedAt = long("updated_at"), ownerUserId = stringOrNull("owner_user_id"),
        remoteId = stringOrNull("remote_id"), syncState = string("sync_state"),
    )

    /**
     * Notes are stored untrimmed, unlike manufacturer and name.
     */
    fun saveFilm(film: FilmProfile) = saveProfile("film_profiles", ContentValues().apply {
        put("id", film.id); put("owner_user_id", film.ownerUserId); put("remote_id", film.remoteId)
        put("manufacturer", film.manufacturer.trim()); put("name", film.name.trim()); put("kind", film.kind.name)
        put("iso", film.iso); put("format", film.format); put("notes", film.notes)
        put("created_at", film.createdAt)
    })

    fun deleteFilm(id: String) = softDelete("film_profiles", id)

    /**
     * Maps rows inline with positional arguments in the same order as the loaded-film lookup in
     * currentProjectContext.
     */
    fun allLoadedFilms(): List<LoadedFilm> = readableDatabase.query(
        "loaded_films", null, "deleted_at IS NULL", null, null, null, "updated_at DESC",
    ).use { c ->
        buildList {
            while (c.moveToNext()) add(LoadedFilm(
                c.string("id"), c.string("camera_id"), c.string("film_profile_id"), c.string("label"), c.int("frames_total"),
                c.int("frames_used"), c.string("notes"), c.long("created_at"), c.long("updated_at"),
                c.stringOrNull("owner_user_id"), c.stringOrNull("remote_id"), c.string("sync_state"),
            ))
        }
    }

    /**
     * Only the label is trimmed; frame counts and notes are stored as given.
     */
    fun saveLoadedFilm(roll: LoadedFilm) = saveProfile("loaded_films", ContentValues().apply {
        put("id", roll.id); put("owner_user_id", roll.ownerUserId); put("remote_id", roll.remoteId)
        put("camera_id", roll.cameraId); put("film_profile_id", roll.filmProfileId); put("label", roll.label.trim())
        put("frames_total", roll.framesTotal); put("frames_used", roll.framesUsed)
        put("notes", roll.notes); put("created_at", roll.createdAt)
    })

    fun deleteLoadedFilm(id: String) = softDelete("loaded_films", id)

    fun allAccessories(): List<PhotoAccessory> = readableDatabase.query(
        "photo_accessories", null, "deleted_at IS NULL", null, null, null, "updated_at DESC",
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.accessoryFrom()) } }

    /**
     * An unknown kind name falls back to OTHER.
     */
    private fun android.database.Cursor.accessoryFrom() = PhotoAccessory(
        id = string("id"),
        kind = enumValue(string("kind"), EquipmentKind.OTHER),
        manufacturer = string("manufacturer"),
        name = string("name"),
        specification = string("specification"),
        filterDiameterMm = doubleOrNull("filter_diameter_mm"),
        quantity = int("quantity"),
        notes = string("notes"),
        createdAt = long("created_at"),
        updatedAt = long("updated_at"),
        ownerUserId = stringOrNull("owner_user_id"),
        remoteId = stringOrNull("remote_id"),
        syncState = string("sync_state"),
    )

    fun saveAccessory(accessory: PhotoAccessory) = saveProfile(
        "photo_accessories",
        ContentValues().apply {
            put("id", accessory.id)
            put("owner_user_id", accessory.ownerUserId)
            put("remote_id", accessory.remoteId)
            put("kind", accessory.kind.name)
            put("manufacturer", accessory.manufacturer.trim())
            put("name", accessory.name.trim())
            put("specification", accessory.specification.trim())
            if (accessory.filterDiameterMm == null) {
                putNull("filter_diameter_mm")
            } else {
                put("filter_diameter_mm", accessory.filterDiameterMm)
            }
            // Stores a quantity of at least 1; e.g. 0 or -3 become 1.
            put("quantity", accessory.quantity.coerceAtLeast(1))
            put("notes", accessory.notes.trim())
            put("created_at", accessory.createdAt)
        },
    )

    fun deleteAccessory(id: String) = softDelete("photo_accessories", id)

    /**
     * Runs a single upsert on writableDatabase outside any transaction.
     */
    private fun saveProfile(table: String, values: ContentValues) = saveProfile(writableDatabase, table, values)

    // Upserts a row; rows with an owner are marked for sync, others stay local.
    private fun saveProfile(db: SQLiteDatabase, table: String, values: ContentValues) {
        val now = System.currentTimeMillis()
        // Ownership is read before apply adds the bookkeeping columns, and that apply changes the
        // caller's ContentValues object itself.
        val hasOwner = values.getAsString("owner_user_id") != null
        // REPLACE rewrites the whole row, so any column missing from values goes back to its
        // schema default instead of keeping its old value.
        db.insertWithOnConflict(table, null, values.apply {
            put("updated_at", now)
            putNull("deleted_at")
            put("sync_state", if (hasOwner) "pending" else "local_only")
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Sets deleted_at and updated_at to the same instant and resets the row to 'local_only'; an
     * unknown id updates no rows and raises no error.
     */
    private fun softDelete(table: String, id: String) {
        val now = System.currentTimeMillis()
        writableDatabase.update(table, ContentValues().apply {
            put("deleted_at", now)
            put("updated_at", now)
            put("sync_state", "local_only")
        }, "id = ?", arrayOf(id))
    }

    private companion object { const val KEY_CURRENT_PROJECT_ID = "current_project_id" }
}

/**
 * Formats millimetres without trailing zeros: 50.0 gives '50', 2.80 gives '2.8', and 18.25 stays
 * '18.25'.
 */
fun Double.prettyMm(): String = if (this % 1.0 == 0.0) toInt().toString() else toString().trimEnd('0').trimEnd('.')

/**
 * Returns the fallback for null and for any name that does not match a constant exactly;
 * enumValueOf is case-sensitive, so 'landscape' falls back as well.
 */
private inline fun <reified T : Enum<T>> enumValue(value: String?, fallback: T): T = value?.let { runCatching { enumValueOf<T>(it) }.getOrDefault(fallback) } ?: fallback

/**
 * NULL becomes an empty string; each helper here throws IllegalArgumentException if the column is
 * not in the cursor.
 */
internal fun Cursor.string(column: String): String = getString(getColumnIndexOrThrow(column)).orEmpty()
internal fun Cursor.stringOrNull(column: String): String? = getString(getColumnIndexOrThrow(column))
internal fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))
internal fun Cursor.int(column: String): Int = getInt(getColumnIndexOrThrow(column))
internal fun Cursor.double(column: String): Double = getDouble(getColumnIndexOrThrow(column))
/**
 * Checks isNull first so that NULL reads as null; double() does no such check.
 */
internal fun Cursor.doubleOrNull(column: String): Double? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getDouble(it) }
