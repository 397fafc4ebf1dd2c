package de.lanveria.photocompanion

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val AstroLight = Color(0xFFD19A70)
private val AstroMuted = Color(0xFFB8B0A9)

/**
 * Zerlegt das LocalDateTime in Datum und Uhrzeit und reicht beide an den Setter weiter.
 */
private fun dispatchDateTime(
    setter: (LocalDate, LocalTime) -> Unit,
    value: LocalDateTime,
) = setter(value.toLocalDate(), value.toLocalTime())

/**
 * Shows the motif's bundled image, or loads a NASA image once per motif id and reports the result
 * through onLoaded.
 */
@Composable
private fun MotifImage(
    motif: FeaturedMotif,
    modifier: Modifier = Modifier,
    // Wird mit dem geladenen Bild aufgerufen; bei lokalen Bildern mit null.
    onLoaded: (LoadedNasaImage?) -> Unit = {},
) {
    val context = LocalContext.current
    // Immer den aktuellsten Callback verwenden, ohne den Ladejob neu zu starten.
    val currentOnLoaded by rememberUpdatedState(onLoaded)
    val key = motif.id
    // remoteImage is keyed on motif.id, so switching to another motif resets it to null and shows
    // the placeholder instead of the previous motif's picture.
    var remoteImage by remember(key) { mutableStateOf<LoadedNasaImage?>(null) }

    when {
        // A motif with a bundled image resource never starts a remote load, so only motifs without
        // one reach the NASA branch.
        motif.image != null -> {
            Image(
                painter = painterResource(motif.image),
                contentDescription = "Echte astronomische Aufnahme: ${motif.title}",
                modifier = modifier,
                contentScale = ContentScale.Crop,
            )
            // Lokale Bilder brauchen kein Nachladen; der Callback erhält null.
            LaunchedEffect(key) { currentOnLoaded(null) }
        }

        else -> {
            LaunchedEffect(key) {
                // The load runs on Dispatchers.IO so fetching and decoding never block the main
                // thread; the effect is cancelled if the key changes or the composable leaves.
                val image = withContext(Dispatchers.IO, AstroAtlasScreenMotifImageClosure3x1x1(context, motif))
                remoteImage = image
                // The callback receives the freshly loaded value, which may be null if the loader
                // returns nothing; the placeholder then stays visible.
                currentOnLoaded(remoteImage)
            }
            // The !! below is only reached after this null check, within the same composition
            // pass.
            if (remoteImage != null) {
                Image(
                    bitmap = remoteImage!!.bitmap.asImageBitmap(),
                    contentDescription = "Echte NASA-Aufnahme: ${remoteImage!!.title}",
                    modifier = modifier,
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Platzhalter, solange die NASA-Aufnahme lädt.
                Box(modifier.background(Color(0xFF090B11)), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("✦", color = AstroLight, fontSize = 26.sp)
                        Text("NASA-Aufnahme wird geladen", color = AstroMuted, fontSize = 9.sp)
                    }
                }
            }
        }
    }
}
