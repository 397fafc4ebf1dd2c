package de.lanveria.photocompanion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val CardColor = Color(0xFF151311)
/**
 * Private, since only this placeholder card's gradient uses it; the colours above are internal and
 * shared.
 */
private val CardRaised = Color(0xFF241B15)
internal val Copper = Color(0xFFC1845F)
internal val WarmWhite = Color(0xFFF2EEE9)
internal val SecondaryText = Color(0xFFB8B0A9)

// Finds the tool with the given title and shows either the notes editor or a "coming soon" placeholder.
@Composable
private fun ToolPage(
    title: String,
    notes: List<String>,
    noteDraft: String,
    onDraftChange: (String) -> Unit,
    onSaveNote: () -> Unit
) {
    // The match is exact and case-sensitive, and the first entry wins if titles repeat; null when
    // none matches.
    val tool = tools.firstOrNull { it.title == title }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The notes editor is chosen by this exact title string alone, so it shows even when no
        // tool carries that title; any other title gets the placeholder.
        if (title == "Notizen") {
            NotesPage(notes, noteDraft, onDraftChange, onSaveNote)
        } else {
            // With no matching tool, the subtitle and the glyph below fall back to fixed defaults
            // instead of failing.
            PageTitle(title, tool?.subtitle ?: "Dein Fotografie-Werkzeug")
            Box(
                modifier = Modifier.fillMaxWidth().height(175.dp).clip(RoundedCornerShape(20.dp))
                    .background(Brush.linearGradient(listOf(CardRaised, CardColor))),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(tool?.glyph ?: "✦", color = Copper, fontSize = 38.sp)
                    Spacer(Modifier.height(7.dp))
                    Text("IN VORBEREITUNG", color = Copper, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.6.sp)
                }
            }
            Spacer(Modifier.height(15.dp))
            Text("Dieser Bereich wird gerade für dich vorbereitet.", color = WarmWhite, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            Text("Bald findest du hier die passenden Informationen und Berechnungen für deine nächste Aufnahme.", color = SecondaryText, fontSize = 13.sp, lineHeight = 20.sp)
        }
    }
}
