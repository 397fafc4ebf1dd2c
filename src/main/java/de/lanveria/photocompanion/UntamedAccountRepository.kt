/*
 * Signs users in or registers them against a remote account service over HTTPS with JSON, and
 * keeps the returned session token in private SharedPreferences, encrypted with an AES-GCM key
 * held in the Android Keystore. Each authenticated call first decrypts that token with readToken()
 * and sends it as a Bearer header. JSON calls go through request(), which turns HTTP 401 into
 * UnauthorizedException and other non-2xx codes into AccountServiceException. Image and asset
 * transfers open their own connections but follow the same status rules. Removing the stored
 * token, as several 401 paths do, makes later calls behave as signed out. All calls block on
 * network I/O.
 */
package de.lanveria.photocompanion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

class UntamedAccountRepository(context: Context) {
    /**
     * Only the application context is kept; the constructor parameter is not stored as a property,
     * so a passed Activity is not retained.
     */
    private val appContext = context.applicationContext
    private val preferences = context.applicationContext.getSharedPreferences(
        "photo_companion_account",
        Context.MODE_PRIVATE,
    )

    /**
     * Returns null when no token is stored or it cannot be decrypted. On 401 the token is removed
     * and the exception is rethrown, so callers can tell an expired session from no session.
     * Network and other service errors pass through and keep the token.
     */
    fun currentAccount(): CompanionAccount? {
        val token = readToken() ?: return null
        return try {
            profile(token)
        } catch (error: UnauthorizedException) {
            clearSession()
            throw error
        }
    }

    /**
     * The email is trimmed but the password is sent exactly as typed.
     */
    fun signIn(email: String, password: String): CompanionAccount {
        require(email.isNotBlank() && password.isNotEmpty()) {
            "Bitte E-Mail-Adresse und Passwort eingeben."
        }
        val loginRequest = JSONObject().apply {
            put("email", email.trim())
            put("password", password)
        }
        val loginResponse = request("/api/auth/login", "POST", loginRequest)
        val token = loginResponse.findToken()
            ?: throw AccountServiceException("Der Anmeldedienst hat kein Sitzungstoken zurückgegeben.")
        // The token is stored before the profile fetch so that the catch below can remove it
        // again; any failure after login leaves no session behind.
        writeToken(token)
        return try {
            profile(token)
        } catch (error: Exception) {
            clearSession()
            throw error
        }
    }

    /**
     * The about text is sent under the server field name "bio".
     */
    fun register(
        email: String,
        password: String,
        username: String,
        location: String,
        about: String,
    ): CompanionAccount {
        require(email.isNotBlank() && password.isNotEmpty() && username.isNotBlank()) {
            "Bitte E-Mail-Adresse, Passwort und Benutzernamen eingeben."
        }
        val registrationRequest = JSONObject().apply {
            put("email", email.trim())
            put("password", password)
            put("username", username.trim())
            put("location", location.trim())
            put("bio", about.trim())
        }
        val registrationResponse = request("/api/auth/register", "POST", registrationRequest)
        val registrationToken = registrationResponse.findToken()
        // If the registration response has no token, signIn logs in with the same credentials and
        // stores one itself. Its returned account is not used, because the account returned comes
        // from the fetch below.
        if (registrationToken != null) {
            writeToken(registrationToken)
        } else {
            signIn(email, password)
        }
        return try {
            // The token is read back from storage because either branch above has written it
            // there. If decryption fails here, readToken returns null and this path throws.
            val token = readToken()
                ?: throw AccountServiceException("Der Anmeldedienst hat kein Sitzungstoken zurückgegeben.")
            profile(token)
        } catch (error: Exception) {
            clearSession()
            throw error
        }
    }

    /**
     * Unlike the record calls, a 401 here is not caught, so the stored token stays and
     * UnauthorizedException reaches the caller. The PATCH response is ignored and the profile is
     * fetched fresh.
     */
    fun updateProfile(username: String, location: String, about: String): CompanionAccount {
        require(username.isNotBlank()) { "Bitte einen Benutzernamen eingeben." }
        val token = readToken() ?: throw AccountServiceException("Bitte melde dich erneut an.")
        val profileRequest = JSONObject().apply {
            put("username", username.trim())
            put("location", location.trim())
            put("bio", about.trim())
        }
        request("/api/profile", "PATCH", profileRequest, token)
        return profile(token)
    }

    fun uploadProfileImage(uri: Uri): CompanionAccount {
        val token = readToken() ?: throw AccountServiceException("Bitte melde dich erneut an.")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Decoding with inJustDecodeBounds only fills in the dimensions and returns no bitmap.
        val hasBounds = appContext.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
            true
        } ?: false
        if (!hasBounds || bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw AccountServiceException("Das Bild konnte nicht gelesen werden.")
        }

        // Doubles until the longer side fits in 2048 px, using integer division. Example:
        // 5000×3000 gives 5000/1 = 5000 and 5000/2 = 2500, both above 2048, then 5000/4 = 1250, so
        // sampleSize is 4.
        var sampleSize = 1
        while (max(bounds.outWidth, bounds.outHeight) / sampleSize > 2048) {
            sampleSize *= 2
        }

        // The stream is opened a second time because the bounds pass consumed the first one. A
        // null bitmap from decodeStream also leads to the throw.
        val bitmap = appContext.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(
                input,
                null,
                BitmapFactory.Options().apply { inSampleSize = sampleSize },
            )
        } ?: throw AccountServiceException("Das Bild konnte nicht gelesen werden.")

        val jpeg = ByteArrayOutputStream()
        val compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg)
        // The pixels are freed once compression has finished, whether or not it succeeded; only
        // the JPEG bytes are used from here on.
        bitmap.recycle()
        if (!compressed) {
            throw AccountServiceException("Das Bild konnte nicht verarbeitet werden.")
        }
        val bytes = jpeg.toByteArray()
        // The limit is 20 × 1024 × 1024 = 20,971,520 bytes of encoded JPEG.
        if (bytes.size > 20 * 1024 * 1024) {
            throw AccountServiceException("Das Bild darf höchstens 20 MB groß sein.")
        }

        val connection = URL(outsideAddress("https://api.photo-sync.example/api/profile/avatar"))
            .openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "PUT"
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "image/jpeg")
            connection.outputStream.use { output -> output.write(bytes) }

            // Reading responseCode completes the request. The body comes from the error stream for
            // non-2xx codes, and a missing stream yields an empty string.
            val statusCode = connection.responseCode
            val responseBody = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                ?.use { stream -> stream.bufferedReader().readText() }
                .orEmpty()
            // This request bypasses request(), so the session is cleared here directly rather than
            // by the caller catching UnauthorizedException.
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                clearSession()
                throw AccountServiceException("Die Anmeldung ist abgelaufen. Bitte melde dich erneut an.")
            }
            if (statusCode !in 200..299) {
                // A body that is not JSON falls back to an empty object. The server's "message" is
                // preferred, then "error", then a generic text with the status code.
                val payload = runCatching { JSONObject(responseBody) }.getOrDefault(JSONObject())
                throw AccountServiceException(
                    payload.optString("message").takeIf(String::isNotBlank)
                        ?: payload.optString("error").takeIf(String::isNotBlank)
                        ?: "Profilbild konnte nicht gespeichert werden (HTTP $statusCode).",
                )
            }
        } finally {
            connection.disconnect()
        }

        return profile(token)
    }

    /**
     * The confirmation phrase is sent as a fixed string together with the user's current password.
     * The session is cleared only after the DELETE succeeds; a 401 propagates without clearing.
     */
    fun deleteAccount(currentPassword: String) {
        val token = readToken() ?: throw AccountServiceException("Bitte melde dich erneut an.")
        val deleteRequest = JSONObject().apply {
            put("currentPassword", currentPassword)
            put("confirmation", "KONTO LÖSCHEN")
        }
        request("/api/profile", "DELETE", deleteRequest, token)
        clearSession()
    }

    fun signOut() {
        clearSession()
    }

    fun listPhotoRecords(): List<JSONObject> {
        val token = readToken() ?: throw AccountServiceException("Bitte melde dich erneut an.")
        return try {
            val response = request("/api/photo-companion/records", "GET", token = token)
            // A missing "records" array gives an empty list. An element that is not an object
            // makes getJSONObject throw a JSONException.
            val records = response.optJSONArray("records") ?: JSONArray()
            buildList {
                for (index in 0 until records.length()) add(records.getJSONObject(index))
            }
        } catch (error: UnauthorizedException) {
            clearSession()
            throw error
        }
    }

    /**
     * baseVersion and mutationId are passed through unchanged for the server to use. Type and id
     * are inserted into the path as given, without encoding.
     */
    fun savePhotoRecord(
        type: String,
        id: String,
        baseVersion: Int,
        mutationId: String,
        payload: JSONObject,
        deleted: Boolean = false,
    ): JSONObject {
        val token = readToken() ?: throw AccountServiceException("Bitte melde dich erneut an.")
        return try {
            val body = JSONObject().apply {
                put("baseVersion", baseVersion)
                put("mutationId", mutationId)
                put("payload", payload)
                put("deleted", deleted)
            }
            // The server's stored version is returned from the "record" field. If that field is
            // absent, getJSONObject throws a JSONException rather than an AccountServiceException.
            request("/api/photo-companion/records/$type/$id", "PUT", body, token).getJSONObject("record")
        } catch (error: UnauthorizedException) {
            clearSession()
            throw error
        }
    }

    /**
     * The bytes are sent raw with the given MIME type; unlike the avatar upload, no size limit or
     * re-encoding is applied.
     */
    fun uploadPhotoAsset(recordId: String, assetId: String, mimeType: String, bytes: ByteArray) {
        val token = readToken() ?: throw AccountServiceException("Bitte melde dich erneut an.")
        val connection = URL(outsideAddress("https://api.photo-sync.example/api/photo-companion/assets/$recordId/$assetId"))
            .openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "PUT"
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", mimeType)
            connection.outputStream.use { it.write(bytes) }
            val statusCode = connection.responseCode
            val body = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.bufferedReader().readText() }.orEmpty()
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                clearSession()
                throw AccountServiceException("Die Anmeldung ist abgelaufen. Bitte melde dich erneut an.")
            }
            if (statusCode !in 200..299) {
                val error = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
                // Only the server's "error" field is used for the message here, not "message".
                throw AccountServiceException(error.optString("error").ifBlank { "Bildübertragung fehlgeschlagen (HTTP $statusCode)." })
            }
        } finally {
            connection.disconnect()
        }
    }

    fun downloadPhotoAsset(assetId: String): PhotoAssetDownload {
        val token = readToken() ?: throw AccountServiceException("Bitte melde dich erneut an.")
        val connection = URL(outsideAddress("https://api.photo-sync.example/api/photo-companion/assets/$assetId")).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            val statusCode = connection.responseCode
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                clearSession()
                throw AccountServiceException("Die Anmeldung ist abgelaufen. Bitte melde dich erneut an.")
            }
            if (statusCode !in 200..299) throw AccountServiceException("Bild konnte nicht geladen werden (HTTP $statusCode).")
            // Parameters are cut off and the type lowercased, so "image/JPEG; charset=x" becomes
            // "image/jpeg". A missing Content-Type is rejected.
            val mimeType = connection.contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
                ?: throw AccountServiceException("Das Bild hat keinen unterstützten Dateityp.")
            if (mimeType !in setOf("image/jpeg", "image/png", "image/webp")) {
                throw AccountServiceException("Das Bildformat wird nicht unterstützt.")
            }
            // The whole body is read into memory before the connection closes.
            return PhotoAssetDownload(contentType = mimeType, bytes = connection.inputStream.use { it.readBytes() })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Accepts the fields either wrapped in "profile" or at the top level. A 401 from request
     * propagates to callers, which decide whether to clear the session.
     */
    private fun profile(token: String): CompanionAccount {
        val response = request("/api/profile", "GET", token = token)
        val profileJson = response.optJSONObject("profile") ?: response
        val id = profileJson.optString("id")
        val username = profileJson.optString("username")
        // The id must parse as a UUID and is returned in UUID.toString() form, which is lowercase.
        val uuid = runCatching { UUID.fromString(id).toString() }.getOrNull()
            ?: throw AccountServiceException("Das Benutzerprofil enthält keine gültige Wildpfad-Benutzerkennung.")
        if (username.isBlank()) {
            throw AccountServiceException("Im Benutzerprofil fehlt der Anzeigename.")
        }
        return CompanionAccount(
            id = uuid,
            email = profileJson.optString("email"),
            username = username,
            location = profileJson.optString("location"),
            about = profileJson.optString("bio"),
            profileImageUrl = profileJson.optString("avatar_url").takeIf { it.isNotBlank() },
            isAdmin = profileJson.optString("role") == "admin",
        )
    }

    private fun request(
        path: String,
        method: String,
        body: JSONObject? = null,
        token: String? = null,
    ): JSONObject {
        // The path is appended directly to the base address, so it must start with a slash.
        val connection = URL(outsideAddress("https://api.photo-sync.example$path")).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json")
            // Request headers are set before the output stream is opened, because
            // HttpURLConnection rejects header changes once connected.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.outputStream.use { output ->
                    output.write(body.toString().toByteArray(StandardCharsets.UTF_8))
                }
            }
            val statusCode = connection.responseCode
            val responseBody = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                ?.use { stream -> stream.bufferedReader().readText() }
                .orEmpty()
            // Error bodies are parsed too, so their messages can be shown. An empty or non-JSON
            // success body returns an empty object instead of failing.
            val payload = runCatching { JSONObject(responseBody) }.getOrDefault(JSONObject())
            // The 401 check comes before the generic error branch. The session is not cleared
            // here; each caller handles that itself.
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) throw UnauthorizedException()
            if (statusCode !in 200..299) {
                val message = payload.optString("message").takeIf { it.isNotBlank() }
                    ?: payload.optString("error").takeIf { it.isNotBlank() }
                    ?: "Die Verbindung ist fehlgeschlagen (HTTP $statusCode)."
                // The status code and parsed payload go into the exception so callers can inspect
                // server details.
                throw AccountServiceException(message, statusCode, payload)
            }
            return payload
        } finally {
            connection.disconnect()
        }
    }

    // The token may sit at the top level or inside one of several wrapper objects.
    private fun JSONObject.findToken(): String? {
        // Direct keys are checked first, then wrappers depth-first in list order. Non-string
        // values are skipped. Example: {"data":{"session":{"jwt":"x"}}} has no direct key, so the
        // search recurses into data and then session, and returns "x".
        for (key in listOf("token", "accessToken", "access_token", "jwt")) {
            (opt(key) as? String)?.takeIf { it.isNotBlank() }?.let { return it }
        }
        for (key in listOf("data", "user", "result", "auth", "session", "payload")) {
            optJSONObject(key)?.findToken()?.let { return it }
        }
        return null
    }

    private fun writeToken(token: String) {
        // No IV is supplied: the Keystore key requires randomized encryption, so the cipher
        // generates one.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, encryptionKey())
        }
        // For GCM, doFinal appends the authentication tag to the ciphertext; readToken's doFinal
        // checks it.
        val encrypted = cipher.doFinal(token.toByteArray(StandardCharsets.UTF_8))
        // The IV is stored in front of the ciphertext.
        val payload = cipher.iv + encrypted
        // apply() updates the in-memory preferences immediately and writes to disk in the
        // background, so a readToken right after this sees the new value.
        preferences.edit()
            .putString(TOKEN_KEY, Base64.encodeToString(payload, Base64.NO_WRAP))
            .apply()
    }

    /**
     * Expects the layout from writeToken: an IV of IV_SIZE bytes, then ciphertext with its tag.
     * Any failure, such as bad Base64, a too-short payload, a missing or replaced key, or a tag
     * mismatch, removes the stored value and returns null, so the caller sees no session.
     */
    private fun readToken(): String? {
        val encoded = preferences.getString(TOKEN_KEY, null) ?: return null
        return try {
            val payload = Base64.decode(encoded, Base64.NO_WRAP)
            // Rejects payloads that hold no bytes beyond the IV.
            require(payload.size > IV_SIZE)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(
                    Cipher.DECRYPT_MODE,
                    encryptionKey(),
                    GCMParameterSpec(128, payload.copyOfRange(0, IV_SIZE)),
                )
            }
            String(
                cipher.doFinal(payload.copyOfRange(IV_SIZE, payload.size)),
                StandardCharsets.UTF_8,
            )
        } catch (e: Exception) {
            clearSession()
            null
        }
    }

    /**
     * Reuses the key under KEY_ALIAS if it exists, otherwise creates one. A newly created key
     * cannot decrypt an older stored token, so readToken then clears it.
     */
    private fun encryptionKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return keyGenerator.generateKey()
    }

    /**
     * Removes only the stored token; the Keystore key stays and is reused for the next session.
     */
    private fun clearSession() {
        preferences.edit().remove(TOKEN_KEY).apply()
    }

    private companion object {
        const val KEY_ALIAS = "untamed_photo_companion_session"
        const val TOKEN_KEY = "encrypted_session"
        /**
         * Must equal the length of the IV that the cipher produces in writeToken, since readToken
         * splits the stored bytes at this offset.
         */
        const val IV_SIZE = 12
    }
}
