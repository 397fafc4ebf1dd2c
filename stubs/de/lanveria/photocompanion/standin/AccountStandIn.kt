// Stand-in for the account and photo sync service (https://api.photo-sync.example) and the host
// that serves its profile pictures (https://api.wildpfad.example), for runs and tests only: plain
// in-memory users, sessions, profiles, avatars, versioned sync records and photo assets, shaped
// after what UntamedAccountRepository sends and reads. Nothing is kept on disk.
package de.lanveria.photocompanion.standin

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AccountStandIn : StandInHost {
    private class User(
        val id: String,
        val email: String,
        val password: String,
        var username: String,
        var location: String,
        var bio: String,
    ) {
        var avatar: ByteArray? = null
        var avatarVersion = 0
    }

    private class SyncRecord(val type: String, val id: String, val version: Int, val payload: JSONObject, val deletedAt: String?)

    private val users = mutableMapOf<String, User>()
    private val sessions = mutableMapOf<String, String>()
    private val records = mutableMapOf<String, SyncRecord>()
    private val mutations = mutableMapOf<String, JSONObject>()
    private val assets = mutableMapOf<String, Pair<String, ByteArray>>()

    /** The avatar host: GET /avatars/<user id>.jpg, without sign-in, as AccountAvatar loads it. */
    val avatars = StandInHost { request ->
        synchronized(this) {
            val user = users[request.path.removePrefix("/avatars/").removeSuffix(".jpg")]
            val image = user?.avatar
            if (request.method != "GET" || image == null) StandInResponse.json(404, """{"message":"Kein Profilbild vorhanden."}""")
            else StandInResponse(200, "image/jpeg", image)
        }
    }

    @Synchronized
    override fun handle(request: StandInRequest): StandInResponse {
        val route = "${request.method} ${request.path}"
        when (route) {
            "POST /api/auth/login" -> return login(request.json())
            "POST /api/auth/register" -> return register(request.json())
        }
        val user = request.headers["authorization"]?.removePrefix("Bearer ")?.let(sessions::get)?.let(users::get)
            ?: return error(401, "Bitte melde dich an.")
        val parts = request.path.removePrefix("/api/").split('/')
        return when {
            route == "GET /api/profile" -> JSONObject().put("profile", profile(user)).reply()
            route == "PATCH /api/profile" -> updateProfile(user, request.json())
            route == "DELETE /api/profile" -> deleteAccount(user, request.json())
            route == "PUT /api/profile/avatar" -> uploadAvatar(user, request)
            route == "GET /api/photo-companion/records" -> JSONObject().put(
                "records",
                JSONArray(records.filterKeys { it.startsWith("${user.id}/") }.values.map(::recordJson)),
            ).reply()
            request.method == "PUT" && parts.size == 4 && parts[1] == "records" -> saveRecord(user, parts[2], parts[3], request.json())
            request.method == "PUT" && parts.size == 4 && parts[1] == "assets" -> uploadAsset(user, parts[2], parts[3], request)
            request.method == "GET" && parts.size == 3 && parts[1] == "assets" -> assets["${user.id}/${parts[2]}"]
                ?.let { (contentType, bytes) -> StandInResponse(200, contentType, bytes) }
                ?: error(404, "Bild nicht gefunden.")
            else -> error(404, "Unbekannte Adresse.")
        }
    }

    private fun login(body: JSONObject): StandInResponse {
        val user = users.values.firstOrNull { it.email.equals(body.optString("email").trim(), ignoreCase = true) }
        // Not 401: the app reads 401 as an expired session, while a wrong password is the
        // service's own message.
        if (user == null || user.password != body.optString("password")) return error(400, "E-Mail-Adresse oder Passwort ist falsch.")
        return JSONObject().put("token", openSession(user)).reply()
    }

    private fun register(body: JSONObject): StandInResponse {
        val email = body.optString("email").trim()
        val password = body.optString("password")
        val username = body.optString("username").trim()
        return when {
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> error(400, "Bitte eine gültige E-Mail-Adresse eingeben.")
            username.isBlank() -> error(400, "Bitte einen Benutzernamen eingeben.")
            password.length < 12 -> error(400, "Das Passwort muss mindestens 12 Zeichen lang sein.")
            users.values.any { it.email.equals(email, ignoreCase = true) } -> error(409, "Für diese E-Mail-Adresse besteht bereits ein Konto.")
            else -> {
                val user = User(UUID.randomUUID().toString(), email, password, username, body.optString("location").trim(), body.optString("bio").trim())
                users[user.id] = user
                JSONObject().put("data", JSONObject().put("token", openSession(user)).put("profile", profile(user))).reply(201)
            }
        }
    }

    private fun updateProfile(user: User, body: JSONObject): StandInResponse {
        val username = body.optString("username").trim()
        if (username.isBlank()) return error(400, "Bitte einen Benutzernamen eingeben.")
        user.username = username
        user.location = body.optString("location").trim()
        user.bio = body.optString("bio").trim()
        return JSONObject().put("profile", profile(user)).reply()
    }

    /** Removes the user with their sessions, records, assets and avatar. */
    private fun deleteAccount(user: User, body: JSONObject): StandInResponse {
        if (body.optString("confirmation") != "KONTO LÖSCHEN" || body.optString("currentPassword").isBlank()) {
            return error(400, "Die Löschung wurde nicht bestätigt.")
        }
        users.remove(user.id)
        sessions.values.removeAll { it == user.id }
        records.keys.removeAll { it.startsWith("${user.id}/") }
        mutations.keys.removeAll { it.startsWith("${user.id}/") }
        assets.keys.removeAll { it.startsWith("${user.id}/") }
        return JSONObject().put("deleted", true).reply()
    }

    private fun uploadAvatar(user: User, request: StandInRequest): StandInResponse {
        if (!request.contentType().startsWith("image/")) return error(415, "Bitte ein Bild hochladen.")
        if (request.body.isEmpty() || request.body.size > 20 * 1024 * 1024) return error(413, "Das Bild darf höchstens 20 MB groß sein.")
        user.avatar = request.body
        user.avatarVersion += 1
        return JSONObject().put("profile", profile(user)).reply()
    }

    /**
     * Accepts a write only against the stored version (0 for a new record) and answers a stale
     * baseVersion with 409 and the stored record; a mutationId seen before gets its first answer.
     */
    private fun saveRecord(user: User, type: String, id: String, body: JSONObject): StandInResponse {
        if (type !in RECORD_TYPES) return error(400, "Unbekannter Datensatztyp.")
        mutations["${user.id}/${body.optString("mutationId")}"]?.let { return it.reply() }
        val key = recordKey(user, type, id)
        val stored = records[key]
        if (body.optInt("baseVersion", -1) != (stored?.version ?: 0)) {
            return JSONObject()
                .put("message", "Der Datensatz wurde inzwischen auf einem anderen Gerät geändert.")
                .put("remote", stored?.let(::recordJson) ?: JSONObject.NULL)
                .reply(409)
        }
        val deleted = body.optBoolean("deleted")
        val saved = SyncRecord(
            type, id, (stored?.version ?: 0) + 1,
            body.optJSONObject("payload") ?: stored?.payload ?: JSONObject(),
            if (deleted) stored?.deletedAt ?: Instant.now().toString() else null,
        )
        records[key] = saved
        val answer = JSONObject().put("record", recordJson(saved))
        if (body.optString("mutationId").isNotBlank()) mutations["${user.id}/${body.optString("mutationId")}"] = answer
        return answer.reply()
    }

    private fun uploadAsset(user: User, recordId: String, assetId: String, request: StandInRequest): StandInResponse {
        val contentType = request.contentType()
        if (contentType !in setOf("image/jpeg", "image/png", "image/webp")) return error(415, "Das Bildformat wird nicht unterstützt.")
        if (request.body.isEmpty() || request.body.size > 8 * 1024 * 1024) return error(413, "Das Bild darf höchstens 8 MB groß sein.")
        if (records[recordKey(user, "spot", recordId)] == null) return error(404, "Der Fotospot ist nicht gespeichert.")
        assets["${user.id}/$assetId"] = contentType to request.body
        return JSONObject().put("assetId", assetId).reply()
    }

    private fun openSession(user: User): String = UUID.randomUUID().toString().also { sessions[it] = user.id }

    private fun profile(user: User) = JSONObject()
        .put("id", user.id)
        .put("username", user.username)
        .put("email", user.email)
        .put("location", user.location)
        .put("bio", user.bio)
        .put("avatar_url", if (user.avatar == null) "" else "https://api.wildpfad.example/avatars/${user.id}.jpg?v=${user.avatarVersion}")
        .put("role", "user")

    private fun recordJson(record: SyncRecord) = JSONObject()
        .put("record_type", record.type)
        .put("record_id", record.id)
        .put("version", record.version)
        .put("payload", record.payload)
        .put("deleted", record.deletedAt != null)
        .put("deleted_at", record.deletedAt ?: JSONObject.NULL)

    private fun recordKey(user: User, type: String, id: String) = "${user.id}/$type/$id"

    private fun StandInRequest.json(): JSONObject = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrDefault(JSONObject())

    private fun StandInRequest.contentType() = headers["content-type"].orEmpty().substringBefore(';').trim().lowercase()

    private fun JSONObject.reply(status: Int = 200) = StandInResponse.json(status, toString())

    private fun error(status: Int, message: String) = JSONObject().put("message", message).reply(status)

    private companion object {
        val RECORD_TYPES = setOf("project", "camera", "lens", "accessory", "film_profile", "loaded_film", "spot", "note")
    }
}
