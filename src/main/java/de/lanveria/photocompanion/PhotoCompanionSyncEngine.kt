/*
 * Two-way synchronization of one account's photo-planning records (projects, cameras, lenses,
 * accessories, film profiles, loaded films, spots and notes) plus spot photo files with a remote
 * account service. Local stores and the remote record list are flattened into JSON payloads keyed
 * by "type:id", and each key is judged by a three-way comparison against a per-record baseline
 * kept in the metadata store. The outcome is an upload, a download, a baseline update or a
 * recorded conflict. A second pass moves photo files for spots, and the counts come back as a
 * report.
 */
package de.lanveria.photocompanion

import org.json.JSONArray
import org.json.JSONObject

/**
 * All state lives in the injected stores; the engine keeps no fields of its own between calls, so
 * each synchronize call re-reads everything.
 */
class PhotoCompanionSyncEngine(
    private val accountRepository: UntamedAccountRepository,
    private val account: CompanionAccount,
    private val projects: PhotoProjectStore,
    private val spots: PhotoSpotStore,
    private val notebook: PhotoNotebookStore,
    private val metadata: PhotoSyncMetadataStore,
) {
    /**
     * Runs in order: fetch remote records, build local records, reconcile every key in sorted
     * order, retry photo transfers for spots, then mark the first sync complete. A non-409 service
     * exception from push, or any exception from the repository or stores, escapes and ends the
     * run early.
     */
    fun synchronize(): PhotoSyncReport {
        var uploaded = 0
        var downloaded = 0
        var photos = 0
        // associateBy keeps the last record for a repeated key, so if the remote list holds one
        // type and id twice, only the later entry is considered.
        val remoteByKey = accountRepository.listPhotoRecords()
            .associateBy { recordKey(it.optString("record_type"), it.optString("record_id")) }
        // Tombstones are added after live records in localRecords, so when a record is both live
        // and listed as deleted, associateBy keeps the deleted entry.
        val localByKey = localRecords().associateBy { recordKey(it.type, it.id) }

        (remoteByKey.keys + localByKey.keys).toSortedSet().forEach { key ->
            val remote = remoteByKey[key]
            val localRecord = localByKey[key]
            // Type and id come from the local record when present; the remote fields fill in only
            // for keys that exist remotely alone.
            val type = localRecord?.type ?: remote?.optString("record_type").orEmpty()
            val id = localRecord?.id ?: remote?.optString("record_id").orEmpty()
            // The baseline is the last state both sides agreed on; null means this record has
            // never been synced or reconciled for this account.
            val base = metadata.get(account.id, type, id)
            val ownerId = localRecord?.ownerUserId
            // Records owned by another account are left untouched; a missing local record or a
            // null owner does not trigger this skip.
            if (ownerId != null && ownerId != account.id) return@forEach
            when {
                // A local tombstone is only meaningful when the remote still has the record; with
                // no remote copy there is nothing to delete.
                localRecord?.deleted == true -> {
                    if (remote == null) return@forEach
                    // Without a baseline there is no proof the remote copy is the one the user
                    // deleted, so it becomes a conflict with no local state.
                    if (base == null) metadata.setConflict(account.id, type, id, state = null, remote = remote)
                    else if (!remote.isNull("deleted_at")) {
                        // Both sides already agree on deletion, so only the baseline is advanced
                        // to the remote version, falling back to the old baseline payload.
                        metadata.setBaseline(account.id, type, id, remote.optInt("version"), remote.optJSONObject("payload") ?: JSONObject(base.payload))
                    } else if (remote.optInt("version") != base.version) {
                        // The remote changed since the last sync, so deleting it would discard
                        // someone else's edit.
                        metadata.setConflict(account.id, type, id, base, remote)
                    } else {
                        // The delete is sent with the baseline version as the expected version; a
                        // null result means push already recorded a conflict.
                        push(type, id, JSONObject(base.payload), deleted = true, base)?.let {
                            metadata.setBaseline(account.id, type, id, it.optInt("version"), it.optJSONObject("payload") ?: JSONObject(base.payload))
                            uploaded += 1
                        }
                    }
                }

                // From here on the local record is not a tombstone but the remote has no copy at
                // all.
                remote == null -> {
                    // A baseline with a positive version means the record once existed remotely,
                    // and with no local record either, a deletion is pushed to settle the server.
                    if (base != null && base.version > 0 && localRecord == null) {
                        if (push(type, id, JSONObject(base.payload), deleted = true, base) != null) uploaded += 1
                        return@forEach
                    }
                    // The record once existed remotely but is gone now while a local copy remains,
                    // which cannot be resolved automatically.
                    if (base != null && base.version > 0) metadata.setConflict(account.id, type, id, base, remote = null)
                    else if (localRecord != null) {
                        // With no baseline or a baseline version of zero the record is new, so it
                        // is created remotely and the server's returned payload and version are
                        // imported and stored as the baseline.
                        push(type, id, localRecord.payload, deleted = false, base)?.let { remoteAfterUpload ->
                            importRecord(type, id, remoteAfterUpload.getJSONObject("payload"), remoteAfterUpload.optInt("version"), remoteAfterUpload.optBoolean("deleted"), emptyList())
                            metadata.setBaseline(account.id, type, id, remoteAfterUpload.optInt("version"), remoteAfterUpload.getJSONObject("payload"))
                            uploaded += 1
                            // Photo files are sent only after the spot record exists remotely, and
                            // the spot is marked synced afterwards.
                            if (type == "spot") {
                                photos += uploadAssets(id, localRecord.payload)
                                spots.markSpotSynced(id, account.id)
                            }
                        }
                    }
                }

                else -> {
                    // A missing remote payload is treated as an empty object and a missing version
                    // as 0.
                    val remotePayload = remote.optJSONObject("payload") ?: JSONObject()
                    val remoteVersion = remote.optInt("version")
                    // A record is live when deleted_at is absent or JSON null.
                    val remoteLive = remote.isNull("deleted_at")
                    // A remote record with no local copy is downloaded if live; a remote tombstone
                    // only updates the baseline, so it is not re-created locally.
                    if (localRecord == null) {
                        if (!remoteLive) metadata.setBaseline(account.id, type, id, remoteVersion, remotePayload)
                        else {
                            importRecord(type, id, remotePayload, remoteVersion, deleted = false, assets = emptyList())
                            metadata.setBaseline(account.id, type, id, remoteVersion, remotePayload)
                            downloaded += 1
                            if (type == "spot") {
                                photos += downloadAssets(id, remotePayload, remoteVersion)
                                spots.markSpotSynced(id, account.id)
                            }
                        }
                        return@forEach
                    }
                    // Only projects with a baseline get merged; every other type compares its
                    // local payload as is.
                    val mergedPayload = mergeProjectPayload(type, localRecord.payload, base)
                    // No baseline but identical payloads on both sides are adopted silently; any
                    // difference is a conflict with no local state.
                    if (base == null) {
                        if (mergedPayload.canonical() == remotePayload.canonical()) metadata.setBaseline(account.id, type, id, remoteVersion, remotePayload)
                        else metadata.setConflict(account.id, type, id, state = null, remote = remote)
                        return@forEach
                    }
                    // Three-way comparison of local and remote state against the last synced baseline.
                    val localChanged = mergedPayload.canonical() != base.payload
                    // A version bump or a remote deletion counts as a remote change even when the
                    // payload text is unchanged.
                    val remoteChanged = remotePayload.canonical() != base.payload || remoteVersion != base.version || !remoteLive
                    // Branch order matters: equality wins first, then a pure remote change, then a
                    // pure local change. Everything else, including both sides changed or a remote
                    // deletion against an unchanged local copy, falls through to a conflict.
                    when {
                        // Both sides already match, so only the baseline moves to the remote
                        // version.
                        mergedPayload.canonical() == remotePayload.canonical() && remoteLive -> metadata.setBaseline(account.id, type, id, remoteVersion, remotePayload)
                        // Local is untouched since the last sync, so the remote copy overwrites it
                        // and its photos are fetched.
                        !localChanged && remoteChanged && remoteLive -> {
                            importRecord(type, id, remotePayload, remoteVersion, deleted = false, assets = emptyList())
                            metadata.setBaseline(account.id, type, id, remoteVersion, remotePayload)
                            downloaded += 1
                            if (type == "spot") {
                                photos += downloadAssets(id, remotePayload, remoteVersion)
                                spots.markSpotSynced(id, account.id)
                            }
                        }
                        // Only the local side changed, so the merged payload is pushed against the
                        // baseline version.
                        localChanged && !remoteChanged -> {
                            push(type, id, mergedPayload, deleted = false, base)?.let { remoteAfterUpload ->
                                val effectivePayload = remoteAfterUpload.optJSONObject("payload") ?: localRecord.payload
                                importRecord(type, id, effectivePayload, remoteAfterUpload.optInt("version"), deleted = false, assets = emptyList())
                                metadata.setBaseline(account.id, type, id, remoteAfterUpload.optInt("version"), effectivePayload)
                                uploaded += 1
                                if (type == "spot") {
                                    photos += uploadAssets(id, localRecord.payload)
                                    spots.markSpotSynced(id, account.id)
                                }
                            }
                        }
                        else -> metadata.setConflict(account.id, type, id, base, remote)
                    }
                }
            }
        }

        // Second pass over spots retries photo transfers that may have failed or been skipped
        // earlier, since assets are not tied to record versions. Spots missing or deleted remotely,
        // in conflict or owned by another account are skipped.
        spots.allSpots().forEach { spot ->
            if ((spot.ownerUserId ?: account.id) != account.id || metadata.get(account.id, "spot", spot.id)?.conflictRemote != null) return@forEach
            // Only spots that still exist live remotely get the photo retry; their asset list is
            // taken from the remote payload.
            val remote = remoteByKey[recordKey("spot", spot.id)] ?: return@forEach
            if (!remote.isNull("deleted_at")) return@forEach
            val payload = remote.optJSONObject("payload") ?: JSONObject()
            // Uploads run before downloads, so a local photo just sent is not fetched back within
            // the same spot pass.
            photos += uploadAssets(spot.id, payload)
            photos += downloadAssets(spot.id, payload, remote.optInt("version"))
            spots.markSpotSynced(spot.id, account.id)
        }
        // Reached only when every step above finished without an exception.
        metadata.markFirstSyncComplete(account.id)
        // The conflict count comes from the metadata store, so it includes conflicts left over
        // from earlier runs, not just this one.
        return PhotoSyncReport(uploaded, downloaded, metadata.conflictCount(account.id), photos)
    }

    /**
     * Starts from the baseline payload and overwrites it with every local key, so keys missing
     * locally keep their baseline value. For example, base {name:"A", notes:"x"} with local
     * {name:"B"} gives {name:"B", notes:"x"}.
     */
    private fun mergeProjectPayload(type: String, local: JSONObject, base: SyncBase?): JSONObject {
        if (type != "project" || base == null) return local
        return JSONObject(base.payload).apply {
            local.keys().forEach { key -> put(key, local.get(key)) }
        }
    }

    /**
     * Saves one record with the baseline version as the expected version (0 when there is no
     * baseline). It returns the server's response, or null after storing a conflict.
     */
    private fun push(type: String, id: String, payload: JSONObject, deleted: Boolean, base: SyncBase?): JSONObject? {
        // The mutation id is computed by the metadata store from the account, type, id, payload
        // and baseline, and is sent along with the save.
        val mutationId = metadata.mutationId(account.id, type, id, payload, base)
        return try {
            accountRepository.savePhotoRecord(type, id, base?.version ?: 0, mutationId, payload, deleted)
        } catch (exception: AccountServiceException) {
            // Only HTTP-style 409 responses are turned into conflicts; the remote copy is taken
            // from the response body's "remote" object when present.
            if (exception.statusCode != 409) throw exception
            metadata.setConflict(account.id, type, id, base, remote = exception.responseBody?.optJSONObject("remote"))
            null
        }
    }

    /**
     * Builds one record per live item of every synced type, then appends tombstones; the order
     * matters because later duplicates win in associateBy.
     */
    private fun localRecords(): List<LocalPhotoRecord> = buildList {
        projects.allProjects().forEach { add(LocalPhotoRecord("project", it.id, it.toPayload(), it.ownerUserId)) }
        projects.allCameras().forEach { add(LocalPhotoRecord("camera", it.id, it.toPayload(), it.ownerUserId)) }
        projects.allLenses().forEach { add(LocalPhotoRecord("lens", it.id, it.toPayload(), it.ownerUserId)) }
        projects.allAccessories().forEach { add(LocalPhotoRecord("accessory", it.id, it.toPayload(), it.ownerUserId)) }
        projects.allFilms().forEach { add(LocalPhotoRecord("film_profile", it.id, it.toPayload(), it.ownerUserId)) }
        projects.allLoadedFilms().forEach { add(LocalPhotoRecord("loaded_film", it.id, it.toPayload(), it.ownerUserId)) }
        // Images are grouped once so that each spot's payload lists the ids of its own images
        // under "assets".
        val imagesBySpot = spots.allImages().groupBy { it.spotId }
        spots.allSpots().forEach { spot ->
            val assetArray = JSONArray().apply { imagesBySpot[spot.id].orEmpty().forEach { put(it.id) } }
            add(LocalPhotoRecord("spot", spot.id, spot.toPayload(assetArray), spot.ownerUserId))
        }
        notebook.allNotes().forEach { add(LocalPhotoRecord("note", it.id, JSONObject().put("body", it.body).put("createdAt", it.createdAt), it.ownerUserId)) }
        // Tombstones carry an empty payload; the deletion path only uses the baseline payload,
        // never this one.
        projects.deletedSyncRecords().forEach { (recordType, recordId, ownerId) ->
            add(LocalPhotoRecord(recordType, recordId, JSONObject(), ownerId, deleted = true))
        }
        spots.deletedSpots().forEach { (spotId, ownerId) ->
            add(LocalPhotoRecord("spot", spotId, JSONObject(), ownerId, deleted = true))
        }
    }

    /**
     * Sends every image of the spot that lacks a remote id or is not yet marked synced, and
     * returns how many were sent.
     */
    private fun uploadAssets(spotId: String, payload: JSONObject): Int {
        var uploaded = 0
        spots.allImages().filter { it.spotId == spotId && (it.remoteId == null || it.syncState != "synced") }.forEach { image ->
            val file = spots.photoFile(image.localFileName)
            // Missing files and files over 8 MiB (8 × 1024 × 1024 = 8,388,608 bytes) are skipped
            // silently and stay unsynced for a later run.
            if (!file.isFile || file.length() > 8L * 1024 * 1024) return@forEach
            // Every upload is labelled image/jpeg regardless of the file's actual contents.
            accountRepository.uploadPhotoAsset(spotId, image.id, "image/jpeg", file.readBytes())
            spots.markPhotoSynced(image.id, account.id)
            uploaded += 1
        }
        return uploaded
    }

    /**
     * Fetches each asset listed in the remote payload that is not yet stored locally and returns
     * the number imported; a missing "assets" array yields 0.
     */
    private fun downloadAssets(spotId: String, payload: JSONObject, version: Int): Int {
        val assets = payload.optJSONArray("assets") ?: return 0
        var downloaded = 0
        // Counts only images whose file really exists, so a record whose file was lost is
        // downloaded again.
        val existing = spots.allImages().filter { it.spotId == spotId && spots.photoFile(it.localFileName).isFile }.map { it.id }.toMutableSet()
        repeat(assets.length()) { index ->
            val value = assets.opt(index)
            val assetId = when (value) {
                is JSONObject -> value.optString("assetId")
                is String -> value
                else -> null
            } ?: return@repeat
            // The set grows as assets are imported, so an id listed twice is fetched only once.
            if (assetId in existing) return@repeat
            val asset = accountRepository.downloadPhotoAsset(assetId)
            // Plain string entries carry no metadata, so they are never preferred.
            val preferred = value is JSONObject && value.optBoolean("preferred")
            // When no creation time is given, the import time is used instead.
            val createdAt = if (value is JSONObject) value.optLong("createdAt", System.currentTimeMillis()) else System.currentTimeMillis()
            spots.importRemotePhoto(spotId, assetId, asset.contentType, asset.bytes, createdAt, preferred, account.id)
            existing.add(assetId)
            downloaded += 1
        }
        return downloaded
    }

    /**
     * Writes one remote payload into the matching local store as a synced record owned by this
     * account. Deleted records are skipped and unknown types are ignored.
     */
    private fun importRecord(type: String, id: String, payload: JSONObject, version: Int, deleted: Boolean, assets: List<String>) {
        if (deleted) return
        // The existing project is read before saving, because the save below replaces it.
        val fallbackProject = if (type == "project") projects.project(id) else null
        when (type) {
            "accessory" -> projects.saveAccessory(PhotoAccessory(
                id = id,
                kind = runCatching { EquipmentKind.valueOf(payload.optString("kind")) }.getOrDefault(EquipmentKind.OTHER),
                manufacturer = payload.optString("manufacturer"),
                name = payload.optString("name"),
                specification = payload.optString("specification"),
                filterDiameterMm = payload.optDoubleOrNull("filterDiameterMm"),
                quantity = payload.optInt("quantity", 1),
                notes = payload.optString("notes"),
                ownerUserId = account.id, remoteId = id, syncState = "synced",
            ))
            "camera" -> projects.saveCamera(CameraProfile(
                id = id,
                kind = runCatching { CameraKind.valueOf(payload.optString("kind")) }.getOrDefault(CameraKind.DIGITAL),
                manufacturer = payload.optString("manufacturer"),
                model = payload.optString("model"),
                format = payload.optString("format"),
                sensorWidthMm = payload.optDouble("sensorWidthMm"), sensorHeightMm = payload.optDouble("sensorHeightMm"),
                displayName = payload.optString("displayName"),
                ownerUserId = account.id, remoteId = id, syncState = "synced",
            ))
            "lens" -> projects.saveLens(LensProfile(
                id = id,
                manufacturer = payload.optString("manufacturer"),
                model = payload.optString("model"),
                kind = runCatching { LensKind.valueOf(payload.optString("kind")) }.getOrDefault(LensKind.PRIME),
                minimumFocalLengthMm = payload.optDouble("minimumFocalLengthMm"),
                maximumFocalLengthMm = payload.optDouble("maximumFocalLengthMm"),
                maximumAperture = payload.optDouble("maximumAperture"),
                mount = payload.optString("mount"),
                filterDiameterMm = payload.optDoubleOrNull("filterDiameterMm"),
                displayName = payload.optString("displayName"),
                compatibleCameraIds = payload.optStringArray("compatibleCameraIds").toSet(),
                ownerUserId = account.id, remoteId = id, syncState = "synced",
            ))
            "film_profile" -> projects.saveFilm(FilmProfile(
                id = id,
                manufacturer = payload.optString("manufacturer"),
                name = payload.optString("name"),
                kind = runCatching { FilmKind.valueOf(payload.optString("kind")) }.getOrDefault(FilmKind.COLOR_NEGATIVE),
                iso = payload.optInt("iso", 100),
                format = payload.optString("format"), notes = payload.optString("notes"),
                ownerUserId = account.id, remoteId = id, syncState = "synced",
            ))
            "loaded_film" -> projects.saveLoadedFilm(LoadedFilm(
                id = id,
                cameraId = payload.optString("cameraId"),
                filmProfileId = payload.optString("filmProfileId"),
                label = payload.optString("label"),
                framesTotal = payload.optInt("framesTotal", 36),
                framesUsed = payload.optInt("framesUsed", 0),
                notes = payload.optString("notes"),
                ownerUserId = account.id, remoteId = id, syncState = "synced",
            ))
            "project" -> {
                // Fields missing from the remote payload keep the existing local project's values.
                val mergedPayload = fallbackProject?.let { existing ->
                    JSONObject(existing.toPayload().toString()).apply {
                        // Remote keys overwrite local ones, so a remote payload with only
                        // {name:"B"} renames the project and keeps every other local field.
                        payload.keys().forEach { key -> put(key, payload.get(key)) }
                    }
                } ?: payload
                // Missing enum names fall back to defaults through runCatching, and the azimuth
                // and tilt angles default to 0.0.
                projects.saveProject(PhotoProject(
                    id = id,
                    name = mergedPayload.optString("name"), description = mergedPayload.optString("description"),
                    plannedDate = mergedPayload.optString("plannedDate"),
                    departureTime = mergedPayload.optString("departureTime"),
                    captureStartTime = mergedPayload.optString("captureStartTime"),
                    captureEndTime = mergedPayload.optString("captureEndTime"),
                    spotIds = mergedPayload.optStringArray("spotIds"),
                    primarySpotId = mergedPayload.optStringOrNull("primarySpotId"),
                    motifs = SpotMotif.parse(mergedPayload.optStringArray("motifs").joinToString(",")),
                    cameraId = mergedPayload.optStringOrNull("cameraId"),
                    lensId = mergedPayload.optStringOrNull("lensId"),
                    plannedFocalLengthMm = mergedPayload.optDoubleOrNull("plannedFocalLengthMm"),
                    captureMode = runCatching { CaptureMode.valueOf(mergedPayload.optString("captureMode")) }.getOrDefault(CaptureMode.DIGITAL),
                    filmProfileId = mergedPayload.optStringOrNull("filmProfileId"),
                    loadedFilmId = mergedPayload.optStringOrNull("loadedFilmId"),
                    notes = mergedPayload.optString("notes"),
                    status = ProjectStatus.parse(mergedPayload.optString("status")),
                    cameraLatitude = mergedPayload.optDoubleOrNull("cameraLatitude"),
                    cameraLongitude = mergedPayload.optDoubleOrNull("cameraLongitude"),
                    motifLatitude = mergedPayload.optDoubleOrNull("motifLatitude"),
                    motifLongitude = mergedPayload.optDoubleOrNull("motifLongitude"),
                    orientation = runCatching { ImageOrientation.valueOf(mergedPayload.optString("orientation")) }.getOrDefault(ImageOrientation.LANDSCAPE),
                    cameraAzimuthDegrees = mergedPayload.optDouble("cameraAzimuthDegrees", 0.0),
                    cameraTiltDegrees = mergedPayload.optDouble("cameraTiltDegrees", 0.0),
                    astronomyMode = mergedPayload.optString("astronomyMode", "BOTH"),
                    astronomyZoneId = mergedPayload.optString("astronomyZoneId"),
                    celestialTargetId = mergedPayload.optStringOrNull("celestialTargetId"),
                    celestialTargetName = mergedPayload.optStringOrNull("celestialTargetName"),
                    celestialRaHours = mergedPayload.optDoubleOrNull("celestialRaHours"),
                    celestialDecDegrees = mergedPayload.optDoubleOrNull("celestialDecDegrees"),
                    accessoryIds = mergedPayload.optStringArray("accessoryIds").toSet(),
                    ownerUserId = account.id,
                    remoteId = id,
                    syncState = "synced",
                ))
            }
            "note" -> notebook.importRemote(NotebookNote(
                id,
                payload.optString("body"),
                payload.optLong("createdAt", System.currentTimeMillis()),
                account.id,
            ))
            "spot" -> spots.save(PhotoSpot(
                id = id,
                name = payload.optString("name"), latitude = payload.optDouble("latitude"), longitude = payload.optDouble("longitude"),
                status = SpotStatus.fromStorage(payload.optString("status")),
                motifs = SpotMotif.parse(payload.optStringArray("motifs").joinToString(",")),
                mainMotif = SpotMotif.fromStorage(payload.optString("mainMotif")), notes = payload.optString("notes"),
                ownerUserId = account.id, remoteId = id, syncState = "synced",
            ))
        }
    }

    /**
     * Absent values are written as JSON null rather than left out, so the key is always present.
     * This lets a cleared field overwrite the baseline value in mergeProjectPayload and read back
     * as null through optStringOrNull.
     */
    private fun PhotoProject.toPayload(): JSONObject = JSONObject().apply {
        put("name", name); put("description", description); put("plannedDate", plannedDate)
        put("departureTime", departureTime)
        put("captureStartTime", captureStartTime); put("captureEndTime", captureEndTime)
        put("spotIds", JSONArray(spotIds)); put("primarySpotId", primarySpotId ?: JSONObject.NULL)
        put("motifs", JSONArray(motifs.map { it.name }))
        put("cameraId", cameraId ?: JSONObject.NULL); put("lensId", lensId ?: JSONObject.NULL)
        put("plannedFocalLengthMm", plannedFocalLengthMm ?: JSONObject.NULL)
        put("captureMode", captureMode.name)
        put("filmProfileId", filmProfileId ?: JSONObject.NULL)
        put("loadedFilmId", loadedFilmId ?: JSONObject.NULL); put("notes", notes)
        put("status", status.name)
        put("cameraLatitude", cameraLatitude ?: JSONObject.NULL)
        put("cameraLongitude", cameraLongitude ?: JSONObject.NULL)
        put("motifLatitude", motifLatitude ?: JSONObject.NULL)
        put("motifLongitude", motifLongitude ?: JSONObject.NULL)
        put("orientation", orientation.name)
        put("cameraAzimuthDegrees", cameraAzimuthDegrees)
        put("cameraTiltDegrees", cameraTiltDegrees); put("astronomyMode", astronomyMode)
        put("astronomyZoneId", astronomyZoneId)
        put("celestialTargetId", celestialTargetId ?: JSONObject.NULL)
        put("celestialTargetName", celestialTargetName ?: JSONObject.NULL)
        put("celestialRaHours", celestialRaHours ?: JSONObject.NULL)
        put("celestialDecDegrees", celestialDecDegrees ?: JSONObject.NULL)
        // Set-like lists are sorted so equal sets serialize identically and do not show up as a
        // false change in the canonical comparison.
        put("accessoryIds", JSONArray(accessoryIds.sorted()))
    }
    /**
     * Motifs are sorted here, but the asset array keeps the order in which the image store
     * returned them.
     */
    private fun PhotoSpot.toPayload(assets: JSONArray): JSONObject = JSONObject().apply {
        put("name", name); put("latitude", latitude); put("longitude", longitude); put("status", status.name)
        put("motifs", JSONArray(motifs.map { it.name }.sorted())); put("mainMotif", mainMotif?.name ?: JSONObject.NULL)
        put("notes", notes); put("assets", assets)
    }
    /**
     * Camera sensor sizes are always written, with no null fallback.
     */
    private fun CameraProfile.toPayload(): JSONObject = JSONObject().apply { put("kind", kind.name); put("manufacturer", manufacturer); put("model", model); put("format", format); put("sensorWidthMm", sensorWidthMm); put("sensorHeightMm", sensorHeightMm); put("displayName", displayName) }
    /**
     * Compatible camera ids are sorted, like other set-valued fields, for a stable comparison.
     */
    private fun LensProfile.toPayload(): JSONObject = JSONObject().apply { put("manufacturer", manufacturer); put("model", model); put("kind", kind.name); put("minimumFocalLengthMm", minimumFocalLengthMm); put("maximumFocalLengthMm", maximumFocalLengthMm); put("maximumAperture", maximumAperture); put("mount", mount); put("filterDiameterMm", filterDiameterMm ?: JSONObject.NULL); put("displayName", displayName); put("compatibleCameraIds", JSONArray(compatibleCameraIds.sorted())) }
    /**
     * Filter diameter is the only nullable accessory field and is written as JSON null.
     */
    private fun PhotoAccessory.toPayload(): JSONObject = JSONObject().apply { put("kind", kind.name); put("manufacturer", manufacturer); put("name", name); put("specification", specification); put("filterDiameterMm", filterDiameterMm ?: JSONObject.NULL); put("quantity", quantity); put("notes", notes) }
    /**
     * Film profiles have no nullable fields, so every key is written directly.
     */
    private fun FilmProfile.toPayload(): JSONObject = JSONObject().apply { put("manufacturer", manufacturer); put("name", name); put("kind", kind.name); put("iso", iso); put("format", format); put("notes", notes) }
    /**
     * Camera and film ids are written as plain strings, matching how importRecord reads them back.
     */
    private fun LoadedFilm.toPayload(): JSONObject = JSONObject().apply { put("cameraId", cameraId); put("filmProfileId", filmProfileId); put("label", label); put("framesTotal", framesTotal); put("framesUsed", framesUsed); put("notes", notes) }

    /**
     * The colon-joined key is used both for matching local and remote records and for the sort
     * order of the reconcile loop.
     */
    private fun recordKey(type: String, id: String) = "$type:$id"
}

/** Null for a missing key or a JSON null. */
private fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else optString(key)

/**
 * A missing key, JSON null, or a value that does not parse as a number (which optDouble reports as
 * NaN) all become null.
 */
private fun JSONObject.optDoubleOrNull(key: String): Double? = if (isNull(key)) null else optDouble(key).takeUnless { it.isNaN() }

/** Empty for a missing key or a value that is no array. */
private fun JSONObject.optStringArray(key: String): List<String> = optJSONArray(key)?.let { array -> List(array.length()) { array.optString(it) } }.orEmpty()
