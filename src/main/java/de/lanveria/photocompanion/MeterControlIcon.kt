/*
 * Lists four icon kinds: three share names with MeterMode, and HOLD has no counterpart there.
 */
package de.lanveria.photocompanion

internal enum class MeterControlIcon { MULTI_FIELD, CENTER_WEIGHTED, SPOT, HOLD }
