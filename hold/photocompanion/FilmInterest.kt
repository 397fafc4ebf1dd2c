package de.lanveria.photocompanion

/**
 * Pairs a display symbol with its label.
 */
private data class FilmInterest(val symbol: String, val label: String)
