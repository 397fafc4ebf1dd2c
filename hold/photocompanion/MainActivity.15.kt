package de.lanveria.photocompanion

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

private val CardColor = Color(0xFF151311)
private val Copper = Color(0xFFC1845F)
private val WarmWhite = Color(0xFFF2EEE9)
private val SecondaryText = Color(0xFFB8B0A9)

@Composable
private fun AccountProfilePanel(
    account: CompanionAccount?,
    busy: Boolean,
    onSignIn: () -> Unit,
    onRegister: () -> Unit,
    onEdit: () -> Unit,
    onPickPhoto: () -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit
) {
    // Clip comes before background so the fill follows the rounded corners. Padding comes after
    // border so the content sits inside the 1 dp outline.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(CardColor)
            .border(1.dp, Copper, RoundedCornerShape(18.dp))
            .padding(18.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(horizontalAlignment = Alignment.Start) {
            // A null account means nobody is signed in, so only sign-in and registration are
            // offered.
            if (account == null) {
                Text("Online-Konto", color = WarmWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(7.dp))
                Text(
                    "Melde dich mit deinem gemeinsamen Konto an oder registriere dich.",
                    color = SecondaryText,
                    fontSize = 12.sp,
                    lineHeight = 19.sp
                )
                Spacer(Modifier.height(13.dp))
                // Every action is disabled while busy, so a second request cannot start before the
                // running one finishes.
                ProfileAction("ANMELDEN", enabled = !busy, onClick = onSignIn)
                Spacer(Modifier.height(9.dp))
                ProfileAction("REGISTRIEREN", enabled = !busy, onClick = onRegister)
            } else {
                Text(account.email, color = Copper, fontSize = 13.sp)
                if (account.isAdmin) Text("Administrator", color = Copper, fontSize = 12.sp)
                // A blank location or about text is skipped together with its spacer, so no empty
                // gap appears.
                if (account.location.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text("Wohnort: ${account.location}", color = WarmWhite, fontSize = 12.sp)
                }
                if (account.about.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(account.about, color = SecondaryText, fontSize = 12.sp, lineHeight = 18.sp)
                }
                Spacer(Modifier.height(13.dp))
                ProfileAction("PROFIL BEARBEITEN", enabled = !busy, onClick = onEdit)
                Spacer(Modifier.height(9.dp))
                ProfileAction("PROFILBILD AUSWÄHLEN", enabled = !busy, onClick = onPickPhoto)
                Spacer(Modifier.height(9.dp))
                ProfileAction("ABMELDEN", enabled = !busy, onClick = onSignOut)
                Spacer(Modifier.height(9.dp))
                ProfileAction("KONTO LÖSCHEN", enabled = !busy, onClick = onDeleteAccount)
            }
            // The handler is read here during composition because a composition local cannot be
            // read inside the onClick lambda.
            val uriHandler = LocalUriHandler.current
            Spacer(Modifier.height(13.dp))
            // The privacy link is shown whether or not an account is signed in.
            ProfileAction(
                "DATENSCHUTZERKLÄRUNG",
                enabled = !busy,
                onClick = { uriHandler.openUri("https://www.example-studio.example/datenschutz.php") }
            )
        }
    }
}
