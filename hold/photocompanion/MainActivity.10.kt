package de.lanveria.photocompanion

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Palette
val Copper = Color(0xFFC1845F)
val WarmWhite = Color(0xFFF2EEE9)
val SecondaryText = Color(0xFFB8B0A9)
private val BorderColor = Color(0xFF493629)

// --- Untamed Nature Spendenkarte ---------------------------------------------

@Composable
private fun DonationCard() {
    // Read here in composition because a CompositionLocal cannot be read inside the non-composable
    // click lambda.
    val uriHandler = LocalUriHandler.current
    val cardShape = RoundedCornerShape(18.dp)
    val innerShape = RoundedCornerShape(14.dp)
    // Slightly lighter than the card background, so the inner box stands out from the card.
    val innerFill = Color(0xFF211B16)

    // Clipping before the background and border keeps child content inside the rounded 18dp
    // corners. Padding is applied last, so content sits 18dp inside the 1dp border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(Color(0xFF171310), cardShape)
            .border(1.dp, BorderColor, cardShape)
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Kopfzeile mit Herz
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "♡", color = Color(0xFFD19A70), fontSize = 20.sp)
            Spacer(Modifier.width(9.dp))
            // Wide letter spacing on the small all-caps header.
            Text(
                text = "UNTAMED NATURE UNTERSTÜTZEN",
                color = Color(0xFFD19A70),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.1.sp
            )
        }

        Spacer(Modifier.height(12.dp))

        // Hauptbotschaft
        Text(
            text = "Hilf mit, Untamed Nature am Leben zu halten.",
            color = WarmWhite,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 28.sp
        )

        Spacer(Modifier.height(9.dp))

        // Erklaertext
        Text(
            text = "Untamed Nature entsteht mit viel Leidenschaft für Wildlife-Fotografie und Natur. Freiwillige Beiträge helfen, Server, Apps, Community und die laufende Entwicklung zu finanzieren.",
            color = SecondaryText,
            fontSize = 14.sp,
            lineHeight = 21.sp
        )

        Spacer(Modifier.height(15.dp))

        // Freiwillig-Box
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(innerShape)
                .background(innerFill, innerShape)
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "♡", color = Color(0xFFD19A70), fontSize = 20.sp)
            Spacer(Modifier.width(11.dp))
            Text(
                text = "Jeder Beitrag hilft – ganz ohne Verpflichtung.",
                color = WarmWhite,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp
            )
        }

        Spacer(Modifier.height(15.dp))

        // CTA-Button
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // Modifier order matters: clip comes before background and clickable so the fill and
            // the ripple stay inside the 12dp corners, and clickable comes before padding so the
            // padded area is tappable too.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Copper)
                    .clickable { uriHandler.openUri("https://donate.example/support") }
                    .padding(horizontal = 18.dp, vertical = 13.dp),
                contentAlignment = Alignment.Center
            ) {
                // The inner Box wraps this text, so the button is only as wide as its label, and
                // the outer full-width Box centres it.
                Text(
                    text = "Untamed Nature unterstützen",
                    color = WarmWhite,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
