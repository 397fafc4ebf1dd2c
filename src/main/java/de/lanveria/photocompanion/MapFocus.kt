/*
 * Holds a named map target whose token defaults to a fresh random UUID, so two otherwise equal
 * focuses compare unequal.
 */
package de.lanveria.photocompanion

import java.util.UUID

data class MapFocus(
    val latitude: Double,
    val longitude: Double,
    val name: String,
    val token: String = UUID.randomUUID().toString()
)
