package de.lanveria.photocompanion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val AstroCard = Color(0xFF191613)
private val AstroText = Color(0xFFF2EEE9)
private val AstroMuted = Color(0xFFB8B0A9)
private val AstroLight = Color(0xFFD19A70)
private val AstroCopper = Color(0xFFB8794F)

@Composable
private fun FeaturedMotifCard(
    motif: FeaturedMotif,
    selected: Boolean,
    onOpen: () -> Unit,
    onUse: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Image loaded for this motif; reset whenever the motif changes.
    var image by remember(motif.id) { mutableStateOf<LoadedNasaImage?>(null) }
    // A selected card gets a warmer background in place of AstroCard; the shape radius must match
    // the image clip below.
    Surface(modifier = modifier, shape = RoundedCornerShape(14.dp), color = if (selected) Color(0xFF2A2019) else AstroCard) {
        Column {
            // Clipping only the top corners makes the image follow the card's 14.dp rounding while
            // the text area below stays square against it; only the image area opens the motif,
            // the button below has its own action.
            Box(Modifier.fillMaxWidth().height(132.dp).clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)).clickable(onClick = onOpen)) {
                // The callback only stores the result; the credit text below reads it, so a load
                // recomposes the card with the image's credit.
                MotifImage(motif, Modifier.fillMaxSize(), onLoaded = { image = it })
                Surface(Modifier.align(Alignment.BottomEnd).padding(7.dp), shape = RoundedCornerShape(50), color = Color(0xB8000000)) {
                    Text("Ansehen", color = AstroText, fontSize = 10.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
                }
            }
            Column(Modifier.padding(horizontal = 11.dp, vertical = 9.dp)) {
                Text(motif.title, color = AstroText, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(motif.subtitle, color = AstroLight, fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp))
                // Shows the credit of the loaded image once MotifImage reports it, and falls back
                // to the motif's own credit while loading or if nothing has loaded; the reset on
                // motif.id keeps an earlier motif's credit from showing.
                Text(
                    text = image?.credit ?: motif.credit,
                    color = AstroMuted,
                    fontSize = 8.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 5.dp),
                )
                // The label is held to one line at 9.sp with tight padding so the button keeps one
                // height on narrow cards.
                Button(
                    onClick = onUse,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    shape = RoundedCornerShape(9.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AstroCopper, contentColor = Color(0xFF160F0B)),
                    contentPadding = PaddingValues(horizontal = 5.dp, vertical = 7.dp),
                ) { Text("Als Hero verwenden", maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold, fontSize = 9.sp) }
            }
        }
    }
}
