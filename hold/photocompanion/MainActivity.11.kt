package de.lanveria.photocompanion

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val CardColor = Color(0xFF151311)
private val Copper = Color(0xFFC1845F)
private val MenuCopper = Color(0xFFC1845F)

private val CopperSoft = Color(0xFFC1845F)
private val SecondaryText = Color(0xFFB8B0A9)

private val BorderColor = Color(0xFF493629)

@Composable
private fun BottomNavigation(
    page: String,
    selectedTool: String?,
    backLabel: String,
    tourModifier: Modifier = Modifier,
    onBack: () -> Unit,
    onSelect: (String) -> Unit
) {
    // The back slot takes its label from backLabel and shows a house icon only for "Home"; any
    // other label gets the arrow.
    val items = listOf(backLabel to (if (backLabel == "Home") "⌂" else "‹"), "Planung" to "⌖", "Licht" to "☼", "Notizen" to "✎", "Profil" to "○")
    Surface(color = CardColor, tonalElevation = 8.dp) {
        // The bottom inset is capped at 12dp and added outside the 64dp height, so the row is at
        // most 76dp tall. tourModifier comes last, so it only covers the inner 64dp area.
        Row(
            modifier = Modifier.fillMaxWidth().border(1.dp, BorderColor).padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding().coerceAtMost(12.dp)).height(64.dp).then(tourModifier),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            items.forEach { (label, icon) ->
                val isBack = label == "Home" || label == "Zurück"
                // Back is highlighted only on the start page with no tool open. The other slots
                // highlight when page equals their label exactly, so page values must match these
                // German labels.
                val selected = (isBack && page == "Start" && selectedTool == null) || (!isBack && page == label)
                // weight(1f) gives each of the five items an equal share of the width.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .clickable { if (isBack) onBack() else onSelect(label) }
                        .padding(vertical = 7.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(icon, color = if (selected) Copper else SecondaryText, fontSize = 22.sp, lineHeight = 23.sp)
                    Text(
                        label,
                        color = if (selected) Copper else SecondaryText,
                        fontSize = 10.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
    }
}

@Composable
private fun DrawerSectionHeading(title: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 4.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Divider(
            modifier = Modifier.padding(horizontal = 18.dp),
            color = CopperSoft.copy(alpha = 0.80f)
        )
        Text(
            title,
            color = MenuCopper,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.25.sp,
            modifier = Modifier.padding(start = 22.dp, top = 10.dp, bottom = 3.dp)
        )
    }
}
