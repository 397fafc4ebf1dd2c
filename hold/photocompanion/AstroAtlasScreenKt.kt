package de.lanveria.photocompanion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

private val AstroCard = Color(0xFF191613)
private val AstroLight = Color(0xFFD19A70)
private val AstroText = Color(0xFFF2EEE9)

@Composable
private fun SearchResultRow(
    target: AstroTarget,
    selected: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) Color(0xFF2A2019) else AstroCard
    ) {
        Row(Modifier.padding(horizontal = 13.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(target.name, color = AstroText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Blank id, category or constellation parts are dropped so the line never shows
                // empty separators. Underscores in the category are shown as spaces.
                Text(listOf(target.id, target.category.replace('_', ' '), target.constellation).filter { it.isNotBlank() }.joinToString(" · "),
                    color = AstroLight, fontSize = 10.sp, modifier = Modifier.padding(top = 3.dp), overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // The label is shown only when the row is selected, alongside the darker row
            // background.
            if (selected) Text("AUSGEWÄHLT", color = AstroLight, fontSize = 8.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun SelectedMotifPanel(
    target: AstroTarget,
    date: LocalDate,
    time: LocalTime,
    latitude: Double,
    longitude: Double,
    zone: ZoneId,
    hasLocation: Boolean,
    hasDateTime: Boolean,
    image: Int?,
    credit: String?,
    onUse: (LocalDate, LocalTime) -> Unit,
    onClear: () -> Unit
) {
    // Keyed on the id and the observing inputs, so the position is recomputed only when the
    // target, moment or place changes, not on every recomposition.
    val position = remember(target.id, date, time, latitude, longitude, zone) {
        AstronomyMath.targetPosition(target.id, target.raHours, target.decDegrees, date.atTime(time), latitude, longitude, zone)
    }
    val altitude = position.altitude
    // The keys include altitude and hasLocation because both decide whether a search happens at
    // all. The search runs up to 48 + 7×48 = 384 position calculations, so it is only redone when
    // one of these inputs changes.
    val visibleTime = remember(target.id, date, time, latitude, longitude, zone, hasLocation, altitude) {
        // Picks the 30-minute step with the greatest altitude above the horizon, or null if none is above it.
        fun highestVisible(start: LocalDateTime, steps: Int): LocalDateTime? =
            (1..steps).map { start.plusMinutes(it * 30L) }
                .map { it to AstronomyMath.targetPosition(target.id, target.raHours, target.decDegrees, it, latitude, longitude, zone).altitude }
                .filter { it.second > 0.0 }
                .maxByOrNull { it.second }
                ?.first

        // Returns null when there is no GPS or the target is already above the horizon. Otherwise
        // it first scans the next 24 hours in 48 half-hour steps from the chosen time. If none of
        // those is above the horizon, it scans each of the next seven days from midnight and takes
        // the first day that has a visible step. The window therefore always starts after the
        // chosen moment, never at it.
        if (!hasLocation || position.altitude > 0.0) null else highestVisible(date.atTime(time), 48)
            ?: (1L..7L).asSequence().mapNotNull { offset ->
                highestVisible(date.plusDays(offset).atStartOfDay(), 48)
            }.firstOrNull()
    }
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = AstroCard) {
        Column(Modifier.padding(13.dp)) {
            Surface(modifier = Modifier.fillMaxWidth().height(96.dp), shape = RoundedCornerShape(12.dp), color = Color(0xFF0B1114)) {
                Box(contentAlignment = Alignment.Center) { MoonScene(size = 76.dp) }
            }
            Text(target.name, color = AstroText, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 11.dp))
            Text(credit ?: "Offizielles Katalogmotiv folgt noch", color = AstroLight, fontSize = 10.5.sp, modifier = Modifier.padding(top = 3.dp))
            // The same parts in a different order: category first, id last.
            Text(listOf(target.category.replace('_', ' '), target.constellation, target.id).filter { it.isNotBlank() }.joinToString(" · "),
                color = AstroLight, fontSize = 10.sp, modifier = Modifier.padding(top = 5.dp))
            Row(Modifier.fillMaxWidth().padding(top = 11.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                InfoBlock("Größe", target.size.ifBlank { "—" }, Modifier.weight(1f))
                InfoBlock("Helligkeit", target.magnitude.ifBlank { "—" }, Modifier.weight(1f))
                // RA and Dec both at exactly zero are shown as a dash, so a target really located
                // at 0h/0° would display the same way.
                InfoBlock("RA/Dec", if (target.raHours == 0.0 && target.decDegrees == 0.0) "—" else "RA ${target.ra} · Dec ${target.dec}", Modifier.weight(1f))
            }
            Text(if (!hasLocation) "Für Höhe und Azimut braucht der Katalog GPS."
                else "Jetzt: Alt. ${altitude.toInt()}° · Az. ${position.azimuth.toInt()}° ${position.cardinalDirection} · ${if (altitude > 0) "sichtbar" else "unter Horizont"}",
                color = Color(0xFF9FD7D2), fontSize = 10.5.sp, modifier = Modifier.padding(top = 12.dp))
            Text(when {
                !hasLocation -> "Sichtbarkeitsfenster braucht GPS"
                altitude > 0.0 -> "Fenster heute: jetzt sichtbar"
                // formatHour gets hasDateTime, so the window text can depend on whether a date and
                // time were given.
                visibleTime != null -> "Fenster: ${visibleTime.formatHour(hasDateTime)}"
                else -> "Keine Sichtbarkeit in 7 Tagen"
            }, color = Color(0xFFFFBC42), fontSize = 10.5.sp)
            // The button is enabled only when a later window was found. A target that is visible
            // now, or any target without GPS, leaves visibleTime null and disables it.
            val pointOptimizable = visibleTime != null
            // The date and time handed to onUse are the current ones when the target is visible
            // now. Otherwise they are the found window, falling back to the current values when
            // nothing was found.
            val targetDate = when {
                hasLocation && altitude > 0.0 -> date
                visibleTime != null -> visibleTime.toLocalDate()
                else -> date
            }
            val targetTime = when {
                hasLocation && altitude > 0.0 -> time
                visibleTime != null -> visibleTime.toLocalTime()
                else -> time
            }
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { onUse(targetDate, targetTime) },
                    modifier = Modifier.weight(1f),
                    enabled = pointOptimizable,
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AstroLight,
                        contentColor = AstroCard
                    )
                ) { Text("Im Profi optimieren", fontWeight = FontWeight.Bold) }
                OutlinedButton(onClick = onClear, modifier = Modifier.weight(1f), shape = RoundedCornerShape(999.dp)) { Text("Suche löschen") }
            }
            // The hint is chosen by whether the handed-over date differs from the current one. A
            // window later the same day still counts as the same date.
            Text(when {
                pointOptimizable && targetDate == date -> "Motiv, Datum und Uhrzeit werden übernommen und der Profi-Tab geöffnet."
                targetDate != date -> "GPS, Motiv, Datum und Uhrzeit werden übernommen und der Profi-Tab geöffnet."
                else -> "Suche löschen entfernt nur den Motivpunkt; Standort bleibt für Mond/Wetter erhalten."
            }, color = AstroLight, fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }
}
