package de.lanveria.photocompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Label of the button that downloads the Lightroom presets
internal val downloadPresetsButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "Lightroom-Presets herunterladen (10 Filme)",
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}
