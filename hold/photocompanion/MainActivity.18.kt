package de.lanveria.photocompanion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Copper = Color(0xFFC1845F)
private val CopperSoft = Color(0xFFC1845F)
private val WarmWhite = Color(0xFFF2EEE9)
private val SecondaryText = Color(0xFFB8B0A9)
private val CardColor = Color(0xFF151311)

@Composable
private fun UpdateFeatureCard(
    icon: String,
    title: String,
    description: String
) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = CardColor
    ) {
        // Top alignment keeps the icon beside the first title line when the description runs to
        // several lines.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The circle uses the copper tone at 20% alpha so the full-opacity copper icon stays
            // readable on top of it.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(CopperSoft.copy(alpha = 0.20f)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = icon,
                    color = Copper,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // weight(1f) gives the text column whatever width is left after the 34dp icon and 12dp
            // gap, so long titles and descriptions wrap instead of pushing the icon off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = WarmWhite,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 21.sp
                )

                Spacer(modifier = Modifier.height(5.dp))

                Text(
                    text = description,
                    color = SecondaryText,
                    fontSize = 13.sp,
                    lineHeight = 19.sp
                )
            }
        }
    }
}

@Composable
private fun PageTitle(
    title: String,
    subtitle: String
) {
    // The bottom padding is larger than the top to separate the heading from the content below it.
    Column(
        modifier = Modifier.padding(top = 10.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = WarmWhite,
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = subtitle,
            color = SecondaryText,
            fontSize = 13.sp
        )
    }
}

/**
 * Assigning value notifies the Compose snapshot system, so every composable that reads target
 * recomposes.
 */
internal fun setTextState(target: MutableState<String>, value: String) {
    target.value = value
}

/**
 * Same as setTextState: composables reading the selected section recompose after this write.
 */
internal fun setSelectedSection(target: MutableState<PlannerSection>, value: PlannerSection) {
    target.value = value
}
