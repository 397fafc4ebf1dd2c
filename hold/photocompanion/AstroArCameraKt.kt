package de.lanveria.photocompanion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the button that requests the missing permissions
internal val grantPermissionsButtonContent: @Composable RowScope.() -> Unit = {
    Text("Berechtigungen erlauben", color = ArCopperLight)
}

// Label of the close button
internal val closeButtonContent: @Composable RowScope.() -> Unit = {
    Text("Schlie\u00dfen", color = ArCopperLight)
}
