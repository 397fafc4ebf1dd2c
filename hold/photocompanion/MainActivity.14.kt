package de.lanveria.photocompanion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val CardColor = Color(0xFF151311)

private val Copper = Color(0xFFC1845F)

private val WarmWhite = Color(0xFFF2EEE9)

private val SecondaryText = Color(0xFFB8B0A9)

/**
 * Stateless: the field shows only draft, so the caller must store each value from onDraftChange or
 * typing will not appear. Tapping "＋" calls onSave; clearing the draft or skipping blank text is
 * up to the caller.
 */
@Composable
private fun NotesPage(notes: List<String>, draft: String, onDraftChange: (String) -> Unit, onSave: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
        PageTitle("Notizen", "Ideen und Fotospots für später festhalten.")

        // Transparent indicators plus clipping make the field read as a rounded card on CardColor
        // rather than an underlined input.
        TextField(draft, onDraftChange, modifier=Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)), placeholder={ Text("Neue Notiz", color=SecondaryText) }, trailingIcon={ Text("＋", color=Copper, fontSize=24.sp, modifier=Modifier.clickable(onClick=onSave).padding(horizontal=14.dp, vertical=8.dp)) }, colors=TextFieldDefaults.colors(focusedTextColor=WarmWhite, unfocusedTextColor=WarmWhite, focusedContainerColor=CardColor, unfocusedContainerColor=CardColor, cursorColor=Copper, focusedIndicatorColor=Color.Transparent, unfocusedIndicatorColor=Color.Transparent))
        Spacer(Modifier.height(18.dp))

        // Notes render in list order as separate cards in this Column, all composed at once. On
        // each card the bottom padding comes before clip and background, so the gap falls outside
        // the card.
        if (notes.isEmpty()) {
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(CardColor).padding(22.dp), contentAlignment=Alignment.TopStart) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment=Alignment.CenterHorizontally) {
                    Text("✎", color=Copper, fontSize=29.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("Deine Ideen beginnen hier", color=WarmWhite, fontSize=15.sp, fontWeight=FontWeight.SemiBold)
                    Text("Halte Fotospots, Motive und Gedanken direkt fest.", color=SecondaryText, fontSize=12.sp)
                }
            }
        } else notes.forEach { Text(it, color=WarmWhite, fontSize=14.sp, modifier=Modifier.fillMaxWidth().padding(bottom=9.dp).clip(RoundedCornerShape(14.dp)).background(CardColor).padding(16.dp)) }
    }
}
