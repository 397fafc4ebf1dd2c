/*
 * Open exception carrying an optional status code and JSON response body with its message.
 */
package de.lanveria.photocompanion

import org.json.JSONObject

open class AccountServiceException(
    message: String,
    val statusCode: Int? = null,
    val responseBody: JSONObject? = null,
) : Exception(message)
