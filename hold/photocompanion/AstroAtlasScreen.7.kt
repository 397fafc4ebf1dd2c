package de.lanveria.photocompanion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

private val AstroCopper = Color(0xFFB8794F)
private val AstroText = Color(0xFFF2EEE9)
private val AstroMuted = Color(0xFFB8B0A9)
private val AstroLight = Color(0xFFD19A70)

// Content of the selected motif panel: title, location, times and the action buttons.
@Composable
private fun selectedMotifContent(
    hasSite: Boolean,
    date: LocalDate,
    time: LocalTime,
    zone: ZoneId,
    isConfirmed: Boolean,
    position: CelestialPosition,
    bestTime: LocalDateTime?,
    target: AstroTarget,
    captureName: String?,
    onSelect: (LocalDate, LocalTime) -> Unit,
    onClose: () -> Unit,
) {
    Column(Modifier.padding(13.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("AUSGEWÄHLTES MOTIV", color = AstroCopper, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                Text(target.name, Modifier.padding(top = 3.dp), color = AstroText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(target.id, color = AstroLight, fontSize = 12.sp)
            // Only the "×" glyph is clickable; padding is applied after clickable, so it enlarges
            // the spacing but not the touch target.
            Text("×", Modifier.clickable(onClick = onClose).padding(start = 10.dp), color = AstroMuted, fontSize = 20.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            if (hasSite) "Standort aus der Fotoplanung" else "Bitte Standort in der Fotoplanung festlegen",
            color = AstroMuted, fontSize = 11.sp,
        )
        // Unconfirmed selections get a " · Vorschau" suffix, e.g. "05.03.2024 · 22:15 ·
        // Europe/Berlin · Vorschau".
        Text(
            "${date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))} · ${time.format(DateTimeFormatter.ofPattern("HH:mm"))} · ${zone.id}" +
                if (isConfirmed) "" else " · Vorschau",
            Modifier.padding(top = 3.dp), color = AstroMuted, fontSize = 10.sp,
        )
        // Angles are rounded to whole degrees for display only; the visibility check below uses
        // the unrounded altitude.
        Text(
            "Blickrichtung zum Motiv: ${position.azimuth.roundToInt()}°  ·  Höhe ${position.altitude.roundToInt()}°",
            Modifier.padding(top = 5.dp), color = AstroLight, fontSize = 11.sp,
        )
        // A position exactly on the horizon (altitude 0) counts as hidden, so the warning and the
        // alternative time appear from 0° downward.
        if (position.altitude <= 0.0) {
            Text("Dieses Motiv steht zur gewählten Uhrzeit unter dem Horizont.", Modifier.padding(top = 6.dp), color = Color(0xFFE8B38D), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            // A null bestTime means no window was found; the fallback text depends on hasSite,
            // because without a site no times can be computed at all.
            Text(
                bestTime?.let { "Günstiger Zeitpunkt: ${it.format(DateTimeFormatter.ofPattern("dd.MM. · HH:mm"))} · höchster Stand im Zeitfenster" }
                    ?: if (hasSite) "In den nächsten 7 Tagen kein sichtbares Zeitfenster gefunden." else "Lege zuerst einen Standort fest, um passende Zeiten zu berechnen.",
                Modifier.padding(top = 3.dp), color = AstroMuted, fontSize = 10.sp,
            )
        }
        // Descriptions of 24 characters or fewer are omitted entirely; longer ones are cut to two
        // lines with an ellipsis.
        target.description.takeIf { it.length > 24 }?.let {
            Text(it, Modifier.padding(top = 5.dp), color = AstroMuted, fontSize = 10.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        captureName?.let { Text("Aufnahme: $it", Modifier.padding(top = 3.dp), color = AstroMuted, fontSize = 8.sp) }
        Spacer(Modifier.height(9.dp))
        // Commits the currently shown date and time, whether or not the motif is above the
        // horizon.
        Button(
            { onSelect(date, time) }, Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = AstroCopper, contentColor = Color(0xFF160F0B)),
            contentPadding = PaddingValues(vertical = 11.dp),
        ) { astroAtlasButtonLabel() }
        // The suggestion button appears whenever bestTime is set, even when the motif is currently
        // visible; the hint text above only appears when it is not.
        bestTime?.let { suggested ->
            TextButton({ selectedMotifTimeClick(onSelect, suggested) }, Modifier.fillMaxWidth()) { astroAtlasTextButtonLabel() }
        }
    }
}
