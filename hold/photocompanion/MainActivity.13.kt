package de.lanveria.photocompanion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

private val CardColor = Color(0xFF151311)
private val Copper = Color(0xFFC1845F)
private val WarmWhite = Color(0xFFF2EEE9)
private val SecondaryText = Color(0xFFB8B0A9)

// Lists the tools of one category as tappable rows under a heading.
@Composable
private fun CategoryPage(
    title: String,
    subtitle: String,
    categoryTools: List<Tool>,
    onTool: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PageTitle(title, subtitle)
        // Modifier order matters here. The bottom padding comes before clip and background, so the
        // 10dp gap stays outside each card. Clickable follows clip, so the ripple keeps the
        // rounded shape, and the final 16dp padding lies inside the tap area. onTool receives the
        // title, not the tool, so tools sharing a title are indistinguishable. An empty list shows
        // only the heading.
        categoryTools.forEach { tool ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp)
                    .clip(RoundedCornerShape(17.dp))
                    .background(CardColor)
                    .clickable { onTool(tool.title) }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier.size(46.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFF332319)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(tool.glyph, color = Copper, fontSize = 24.sp)
                }
                Spacer(Modifier.width(14.dp))
                // Weight 1f takes the leftover width, pinning the chevron to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(tool.title, color = WarmWhite, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(tool.subtitle, color = SecondaryText, fontSize = 12.sp)
                }
                Text("›", color = Copper, fontSize = 26.sp)
            }
        }
    }
}
