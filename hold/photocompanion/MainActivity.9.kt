package de.lanveria.photocompanion

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val CardRaised = Color(0xFF241B15)
private val Copper = Color(0xFFC1845F)
private val WarmWhite = Color(0xFFF2EEE9)
@Composable
private fun ToolTile(
    tool: Tool,
    modifier: Modifier = Modifier,
    tileHeight: Dp = 142.dp,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable, so both the fill and the press ripple stay
    // inside the rounded corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(tileHeight)
            .clip(RoundedCornerShape(17.dp))
            .background(CardRaised)
            .clickable(onClick = onClick),
    ) {
        // Box draws children in order, so the photo sits lowest and everything after paints over
        // it. Without an image the tile shows only the CardRaised fill.
        tool.imageRes?.let { imageResource ->
            Image(
                painter = painterResource(imageResource),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Darkening overlay so the text stays readable over the photo
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            if (tool.title == "Filterrechner") Color(0x1F0D0C0B) else Color(0x3D0D0C0B),
                            if (tool.title == "Filterrechner") Color(0xB00D0C0B) else Color(0xE60D0C0B),
                        ),
                        startY = 15f,
                    ),
                ),
        )
        Text(
            tool.glyph,
            color = Copper.copy(alpha = .58f),
            fontSize = 60.sp,
            lineHeight = 64.sp,
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 4.dp, end = 8.dp),
        )
        // Anchored bottom-start, where the gradient overlay is darkest.
        Column(Modifier.align(Alignment.BottomStart).padding(horizontal = 13.dp, vertical = 12.dp)) {
            // The smaller size applies only when the title equals this exact string, so renaming
            // the tool silently restores 16.sp.
            Text(
                tool.title,
                fontWeight = FontWeight.Bold,
                fontSize = if (tool.title == "Belichtungsmesser") 14.sp else 16.sp,
                color = WarmWhite,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Both lines are capped at one line with an ellipsis, so long text cannot push past
            // the fixed tile height.
            Text(
                tool.subtitle,
                fontSize = 10.sp,
                color = WarmWhite.copy(alpha = .88f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
