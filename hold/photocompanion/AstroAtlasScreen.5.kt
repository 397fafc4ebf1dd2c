package de.lanveria.photocompanion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Palette shared by the atlas cards: dark background, copper accents, light and muted text.
 */
private val AstroCard = Color(0xFF191613)

private val AstroCopper = Color(0xFFB8794F)

private val AstroLight = Color(0xFFD19A70)

private val AstroText = Color(0xFFF2EEE9)

private val AstroMuted = Color(0xFFB8B0A9)

// Content of the list item that shows the currently selected target in the atlas.
@Composable
private fun LazyItemScope.SelectedTargetItem(
    target: AstroTarget,
    date: LocalDate?,
    time: LocalTime?,
    latitude: Double,
    longitude: Double,
    zone: ZoneId?,
    hasLocation: Boolean,
    hasDateTime: Boolean,
    motifs: List<FeaturedMotif>,
    onTargetPositioned: (AstroTarget, LocalDate, LocalTime, ZoneId, Double, Double, CelestialPosition) -> Unit,
    selectedTarget: MutableState<AstroTarget?>
) {
    // Callers must pass non-null date, time and zone; the !! casts throw NullPointerException
    // otherwise, even though the parameters are declared nullable.
    SelectedMotifPanel(
        target,
        date!!,
        time!!,
        latitude,
        longitude,
        zone!!,
        hasLocation,
        hasDateTime,
        motifs.firstOrNull { it.id == target.id }?.image,
        motifs.firstOrNull { it.id == target.id }?.credit,
        { selectedDate: LocalDate, selectedTime: LocalTime ->
            val position = AstronomyMath.targetPosition(
                target.id,
                target.raHours,
                target.decDegrees,
                selectedDate.atTime(selectedTime),
                latitude,
                longitude,
                zone!!
            )
            // Reuses the same zone as the calculation, so the callback receives the zone the
            // position was computed in, alongside the date and time picked in the panel rather
            // than the item's own date and time.
            onTargetPositioned(target, selectedDate, selectedTime, zone, latitude, longitude, position)
        },
        { selectedTarget.value = null }
    )
}

@Composable
private fun PlanningSourceCard(
    projectName: String?,
    date: LocalDate,
    time: LocalTime,
    zone: ZoneId,
    hasLocation: Boolean,
    hasDateTime: Boolean,
    onEdit: () -> Unit
) {
    // Shows where the planning values came from; the date and time are always displayed, even when
    // hasDateTime is false and they are only preview defaults.
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = AstroCard) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank or null project name falls back to the generic heading instead of
                // showing an empty name after the separator.
                Text(
                    projectName?.takeIf { it.isNotBlank() }?.let { "AUS FOTOPLANUNG \u00b7 $it" } ?: "AUS DEINER FOTOPLANUNG",
                    color = AstroCopper,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Formats in fixed German order, e.g. 2024-03-09 at 21:05 shows as "09.03.2024 ·
                // 21:05"; zone is not used in the text.
                Text(
                    "${if (hasLocation) "Standort \u00fcbernommen" else "Standort noch offen"}  \u00b7  ${date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))}  \u00b7  ${time.format(DateTimeFormatter.ofPattern("HH:mm"))}",
                    modifier = Modifier.padding(top = 3.dp),
                    color = AstroText,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Explains that the shown date and time are placeholders so they are not mistaken
                // for the plan.
                if (!hasDateTime) {
                    Text(
                        "Datum und Uhrzeit noch nicht festgelegt \u00b7 Standardwerte zur Vorschau",
                        color = AstroMuted,
                        fontSize = 9.sp
                    )
                }
            }
            // Padding is applied after clickable, so the start padding also belongs to the tap
            // area.
            Text(
                "\u00c4NDERN",
                modifier = Modifier.clickable(onClick = onEdit).padding(start = 8.dp),
                color = AstroLight,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
