/*
 * Describes one tool entry: title, subtitle, glyph, group and an optional image resource.
 */
package de.lanveria.photocompanion

internal data class Tool(
    val title: String,
    val subtitle: String,
    val glyph: String,
    val group: String,
    val imageRes: Int? = null,
)
