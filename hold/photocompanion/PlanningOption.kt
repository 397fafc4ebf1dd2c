/*
 * Holds an id, title and subtitle; private, so usable only inside this file.
 */
package de.lanveria.photocompanion

private data class PlanningOption(val id: String, val title: String, val subtitle: String)
