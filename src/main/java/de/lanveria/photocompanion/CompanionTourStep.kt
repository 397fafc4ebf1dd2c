/*
 * Describes one tour step: title and description text, a required target, and the page, tool,
 * section and panel flags it shows.
 */
package de.lanveria.photocompanion

/**
 * Unless set, a step stays on the Start page's MAP section with no tool and nothing open.
 */
internal data class CompanionTourStep(
    val title: String,
    val description: String,
    val page: String = "Start",
    val tool: String? = null,
    val section: PlannerSection = PlannerSection.MAP,
    val target: String,
    val drawerOpen: Boolean = false,
    val openGear: Boolean = false,
    val finalStep: Boolean = false,
)
