/*
 * Pairs a symbol with a label; equality compares both fields.
 */
package de.lanveria.photocompanion

internal data class FilmInterest(val symbol: String, val label: String)
