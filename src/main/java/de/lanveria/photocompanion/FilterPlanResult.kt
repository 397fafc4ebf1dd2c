/*
 * Pairs a filter plan note with the set of chosen accessory ids.
 */
package de.lanveria.photocompanion

data class FilterPlanResult(val note: String, val accessoryIds: Set<String>)
