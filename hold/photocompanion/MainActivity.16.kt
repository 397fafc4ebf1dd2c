package de.lanveria.photocompanion

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Colour constants and the composables for account input fields,
// account messages and profile action buttons.

private val CardColor = Color(0xFF151311)
private val Copper = Color(0xFFC1845F)
private val WarmWhite = Color(0xFFF2EEE9)
private val SecondaryText = Color(0xFFB8B0A9)
private val BorderColor = Color(0xFF493629)

@Composable
private fun AccountField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    singleLine: Boolean = true,
) {
    // minLines must not exceed maxLines, which singleLine caps at 1. Multi-line fields start three
    // lines tall. Password masking changes only the display, and onValueChange still receives the
    // typed text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = WarmWhite,
            unfocusedTextColor = WarmWhite,
            cursorColor = Copper,
            focusedBorderColor = Copper,
            unfocusedBorderColor = BorderColor,
            focusedLabelColor = Copper,
            unfocusedLabelColor = SecondaryText,
        ),
    )
}

@Composable
private fun ProfileHint(text: String) {
    Text(text, color = SecondaryText, fontSize = 13.sp, lineHeight = 20.sp)
}

@Composable
private fun AccountMessage(message: String?) {
    // A null message draws nothing, not even the spacer, so no gap is left above where it would
    // be.
    if (message == null) return
    Spacer(Modifier.height(10.dp))
    // Colour is picked from the message text: the listed prefixes and a trailing " …" get Copper,
    // and any other text gets the reddish tint. Rewording one of those messages where it is
    // produced changes its colour.
    Text(
        message,
        color = if (
            message.startsWith("Mit deinem") ||
            message.startsWith("Du wurdest") ||
            message.startsWith("Dein Profilbild") ||
            message.startsWith("Profil gespeichert") ||
            message.startsWith("Synchronisierung abgeschlossen") ||
            message.endsWith(" …")
        ) {
            Copper
        } else {
            Color(0xFFE6A398)
        },
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

@Composable
private fun ProfileAction(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Clip comes before background and clickable so the fill and the press ripple stay inside the
    // rounded corners. Padding comes last, so the whole padded area takes clicks.
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (enabled) Color(0xFF211C18) else CardColor)
            .border(1.dp, BorderColor, RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 13.dp),
        color = if (enabled) Copper else SecondaryText,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.5.sp,
    )
}
