package de.lanveria.photocompanion

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The AppHeader composable: the logo, the two-line title and the menu button, which shows a close
// or menu symbol depending on whether the menu is open.
@Composable
private fun AppHeader(menuOpen: Boolean, onMenu: () -> Unit, tourModifier: Modifier = Modifier) {
    // Brand header: round logo, two-line title and menu button.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 18.dp, end = 18.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Crop fills the 54dp square before the circular clip, so the logo has no empty bands
        // inside its border.
        Image(
            painter = painterResource(R.drawable.untamed_nature_logo),
            contentDescription = "Wild Meadow Logo",
            modifier = Modifier
                .size(54.dp)
                .clip(CircleShape)
                .border(1.dp, Color(0xFFB8794F), CircleShape),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(13.dp))
        // Weight 1f takes all the width the logo and button leave over, which pushes the menu
        // button to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text("PHOTO COMPANION", color = Color(0xFFF4F0EB), fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.1.sp, lineHeight = 24.sp)
            Spacer(Modifier.height(3.dp))
            Text("WILD MEADOW", color = Color(0xFFAAA29A), fontSize = 10.sp, letterSpacing = 2.1.sp)
        }
        // The caller's tourModifier comes first, so whatever it measures or decorates covers the
        // whole 48dp button, including its click area. The clip comes before background and
        // clickable so both follow the 14dp rounded corners.
        Box(
            modifier = tourModifier
                .size(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFF1C1815))
                .border(1.dp, Color(0xFF5A4435), RoundedCornerShape(14.dp))
                .clickable(onClick = onMenu),
            contentAlignment = Alignment.Center
        ) {
            // The symbol is the only sign of the open state. onMenu decides what a tap does.
            Text(
                if (menuOpen) "×" else "☰",
                color = Color(0xFFB8794F),
                fontSize = 26.sp
            )
        }
    }
}
