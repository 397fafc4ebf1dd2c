package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

private fun selectTargets(state: MutableState<List<AstroTarget>>): List<AstroTarget> {
    return state.value
}

// Looks the target up by its upper-cased name; yields null when the catalogue has no such target.
private fun featuredMotif(
    targets: Map<String, AstroTarget>,
    name: String,
    title: String,
    subtitle: String,
    imageUrl: String,
    rank: Int? = null,
    source: String = "NASA Image and Video Library",
): FeaturedMotif? {
    // Catalogue keys are matched in upper case, so the name is folded first; any other key casing
    // in the map would never be found.
    val target = targets[name.uppercase()] ?: return null
    return FeaturedMotif(target.id, title, subtitle, rank, imageUrl, source)
}

private fun currentQuery(state: MutableState<String>): String {
    return state.value
}

private fun currentFilter(state: MutableState<String>): String {
    return state.value
}

private fun currentSort(state: MutableState<String>): String {
    return state.value
}

private fun selectedTarget(state: MutableState<AstroTarget>): AstroTarget {
    return state.value
}

private fun previewTarget(state: MutableState<AstroTarget>): AstroTarget? {
    return state.value
}

private fun pendingAction(state: MutableState<(() -> Unit)?>): (() -> Unit)? {
    return state.value
}

private fun invokeOrDefault(
    onSelect: (() -> Unit) -> Unit,
    fallback: () -> Unit,
    state: MutableState<(() -> Unit)?>,
) {
    // A pending action, when one is set, wins over the fallback; exactly one of them is handed to
    // onSelect, and neither is invoked here.
    return onSelect(pendingAction(state) ?: fallback)
}

private fun computeTargetPosition(
    target: AstroTarget,
    date: LocalDate,
    time: LocalTime,
    latitude: Double,
    longitude: Double,
    zoneId: ZoneId,
    onPositioned: (AstroTarget, LocalDate, LocalTime, ZoneId, Double, Double, CelestialPosition) -> Unit,
) {
    // The position is computed for this local date and time interpreted in zoneId, not in the
    // device zone.
    val dateTime = date.atTime(time)
    val position =
        AstronomyMath.targetPosition(
            target.id,
            target.raHours,
            target.decDegrees,
            dateTime,
            latitude,
            longitude,
            zoneId,
        )
    // The callback receives the inputs alongside the result, so callers can tell which request a
    // position belongs to.
    return onPositioned(target, date, time, zoneId, latitude, longitude, position)
}

private fun updateQuery(s: String, state: MutableState<String>) {
    return setQuery(state, s)
}
