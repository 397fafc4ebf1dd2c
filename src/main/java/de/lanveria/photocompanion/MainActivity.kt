package de.lanveria.photocompanion

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both system bars get the same dark color, set before setContent so they match from the
        // first frame.
        window.statusBarColor = Color.rgb(16, 14, 12)
        window.navigationBarColor = Color.rgb(16, 14, 12)

        // PhotoCompanionApp is the whole Compose UI root for this activity.
        setContent {
            PhotoCompanionApp()
        }
    }
}
