package de.lanveria.photocompanion

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val Copper = Color(0xFFC1845F)
val WarmWhite = Color(0xFFF2EEE9)

// A clickable drawer row: glyph in a fixed-width column, followed by the label.
@Composable
private fun DrawerItem(label: String, glyph: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Modifier order matters: the outer padding insets the ripple from the drawer edges, clip
    // comes before clickable so the ripple is rounded, and the inner padding lies inside the touch
    // area.
    Row(
        Modifier.fillMaxWidth().then(modifier).padding(horizontal = 12.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(13.dp)).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed width keeps labels aligned across rows whatever the glyph's width.
        Text(glyph, Modifier.width(34.dp), color = Copper, fontSize = 19.sp)
        Text(label, color = WarmWhite, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
