package de.lanveria.photocompanion

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Copper = Color(0xFFC1845F)
private val WarmWhite = Color(0xFFF2EEE9)
private val SecondaryText = Color(0xFFB8B0A9)

// Home screen: header image with tagline, the tool grid and the donation card.
@Composable
private fun HomePage(
    tourTarget: String?,
    tourTargetModifier: (String) -> Modifier,
    onTool: (String) -> Unit
) {
    val width = LocalConfiguration.current.screenWidthDp
    // Breakpoints in dp: 1100 and up gives 4 columns, 700 up to 1099 gives 3, anything narrower 2.
    // A 411dp phone gets 2 columns and a 32sp headline on a 36sp line.
    val columns = when {
        width >= 1100 -> 4
        width >= 700 -> 3
        else -> 2
    }
    val h1Size = when {
        width < 380 -> 28.sp
        width < 430 -> 32.sp
        else -> 36.sp
    }
    // Line height stays 4sp above the font size at every breakpoint.
    val h1Line = when {
        width < 380 -> 32.sp
        width < 430 -> 36.sp
        else -> 40.sp
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = if (width >= 700) 28.dp else 18.dp, vertical = 0.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(205.dp)
                .clip(RoundedCornerShape(22.dp))
        ) {
            Image(
                painter = painterResource(R.drawable.header_sunrise),
                contentDescription = "Sonnenaufgang am Wasser",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Darkens the top and bottom of the photo and leaves the middle clear, so the light
            // headline stays readable.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color(0xAA0D0C0B),
                                Color.Transparent,
                                Color(0xA00D0C0B)
                            )
                        )
                    )
            )
            Column(modifier = Modifier.align(Alignment.TopStart).padding(horizontal = 18.dp, vertical = 17.dp)) {
                Text(
                    text = "Weniger suchen.",
                    color = WarmWhite,
                    fontSize = h1Size,
                    fontWeight = FontWeight.Bold,
                    lineHeight = h1Line
                )
                Text(
                    text = "Mehr fotografieren.",
                    color = Color(0xFFD19A70),
                    fontSize = h1Size,
                    fontWeight = FontWeight.Bold,
                    lineHeight = h1Line
                )
            }
        }

        Spacer(Modifier.height(15.dp))
        Text("Dein nächstes Motiv wartet", color = Color(0xFFD19A70), fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp)
        Spacer(Modifier.height(5.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Deine Werkzeuge",
                    modifier = if (tourTarget == "home-tools-heading") tourTargetModifier("home-tools-heading") else Modifier,
                    color = WarmWhite,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text("Alles Wichtige. Schnell zur Hand.", color = SecondaryText, fontSize = 12.sp)
            }
            Text("${tools.size} TOOLS", color = Copper, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.1.sp)
        }
        Spacer(Modifier.height(12.dp))

        // The same gap drives both the spacing between tiles in a row and the spacer below each
        // row, so horizontal and vertical gaps stay equal.
        val gap = 10f
        tools.chunked(columns).forEach { chunk ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap.dp),
                verticalAlignment = Alignment.Top
            ) {
                chunk.forEach { tool ->
                    val tileModifier = Modifier
                        .weight(1f)
                        .then(if (tool.title == "Fotoplanung" && tourTarget == "home-planning") tourTargetModifier("home-planning") else Modifier)
                    ToolTile(
                        tool = tool,
                        modifier = tileModifier,
                        width = if (columns > 2) 158.dp else 142.dp,
                        onClick = remember(onTool, tool) { { onTool(tool.title) } }
                    )
                }
                // Keep a lone tile in the last row at the same width as the others
                if (chunk.size == 1) Spacer(Modifier.weight(1f))
            }
            // This spacer also follows the last row, so with the next spacer the donation card
            // sits 20dp below the grid.
            Spacer(Modifier.height(gap.dp))
        }

        Spacer(Modifier.height(10.dp))
        DonationCard()
        Spacer(Modifier.height(14.dp))
    }
}
