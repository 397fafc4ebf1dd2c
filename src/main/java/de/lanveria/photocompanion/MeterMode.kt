/*
 * Lists three metering modes, each paired with a German display title.
 */
package de.lanveria.photocompanion

internal enum class MeterMode(val title: String) { MULTI_FIELD("Mehrfeld"), CENTER_WEIGHTED("Mittenbetont"), SPOT("Spot") }
