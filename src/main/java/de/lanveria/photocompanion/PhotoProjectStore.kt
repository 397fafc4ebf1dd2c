package de.lanveria.photocompanion

import android.database.Cursor

/**
 * Whole values drop the decimal part: 50.0 gives "50", 2.8 gives "2.8".
 */
fun Double.prettyMm(): String = if (this % 1.0 == 0.0) toInt().toString() else toString().trimEnd('0').trimEnd('.')

/**
 * Null or an unknown name yields the fallback instead of throwing.
 */
private inline fun <reified T : Enum<T>> enumValue(value: String?, fallback: T): T = value?.let { runCatching { enumValueOf<T>(it) }.getOrDefault(fallback) } ?: fallback

/**
 * A missing column throws, while a SQL NULL becomes an empty string.
 */
internal fun Cursor.string(column: String): String = getString(getColumnIndexOrThrow(column)).orEmpty()
internal fun Cursor.stringOrNull(column: String): String? = getString(getColumnIndexOrThrow(column))
internal fun Cursor.long_(column: String): Long = getLong(getColumnIndexOrThrow(column))
internal fun Cursor.int_(column: String): Int = getInt(getColumnIndexOrThrow(column))
internal fun Cursor.double_(column: String): Double = getDouble(getColumnIndexOrThrow(column))
/**
 * Checks isNull first because getDouble would report NULL as 0.0.
 */
internal fun Cursor.doubleOrNull(column: String): Double? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getDouble(it) }
