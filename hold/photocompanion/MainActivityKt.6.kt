package de.lanveria.photocompanion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Account screens (login, registration, profile editing and the profile view),
// the sync panel and the delete-account dialog.
@Composable
private fun ProfilePage(
    account: CompanionAccount?,
    screen: String,
    busy: Boolean,
    syncBusy: Boolean,
    syncFirstComplete: Boolean,
    message: String?,
    onScreenChange: (String) -> Unit,
    onSignIn: (String, String) -> Unit,
    onRegister: (String, String, String, String, String) -> Unit,
    onUpdateProfile: (String, String, String) -> Unit,
    onPickPhoto: () -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: (String) -> Unit,
    onSync: () -> Unit
) {
    // Every field is keyed on screen, so switching screens starts each form empty. Login or
    // registration input never carries over into another screen.
    var email by remember(screen) { mutableStateOf("") }
    var password by remember(screen) { mutableStateOf("") }
    var repeatPassword by remember(screen) { mutableStateOf("") }
    // Also keyed on account?.id, so the edit form refills from the new account after sign-in,
    // sign-out or an account switch. Within one account and screen, typed edits survive
    // recomposition.
    var username by remember(account?.id, screen) {
        mutableStateOf(account?.username.orEmpty())
    }
    var location by remember(account?.id, screen) {
        mutableStateOf(account?.location.orEmpty())
    }
    var about by remember(account?.id, screen) {
        mutableStateOf(account?.about.orEmpty())
    }
    // A local validation message takes priority over the caller's message while it is non-null.
    // Actions clear it before calling back, so the caller's result shows next.
    var localMessage by remember(screen) { mutableStateOf<String?>(null) }
    // Reset whenever the screen changes, so an open delete dialog closes if the caller navigates
    // away.
    var deleteDialogVisible by remember(screen) { mutableStateOf(false) }
    var deleteConfirmation by remember(screen) { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Any screen value other than the three listed falls through to the profile view,
        // including an unknown string.
        when (screen) {
            "login" -> {
                PageTitle("Anmelden", "ONLINE-KONTO")
                ProfileHint("Melde dich mit demselben Untamed-Nature-Konto wie in der Challenge-App und auf der Webseite an.")
                Spacer(Modifier.height(16.dp))
                AccountField("E-Mail", email, { email = it }, KeyboardType.Email)
                Spacer(Modifier.height(10.dp))
                AccountField("Passwort", password, { password = it }, KeyboardType.Password, password = true)
                AccountMessage(localMessage ?: message)
                Spacer(Modifier.height(16.dp))
                // The email is trimmed but the password is sent exactly as typed. A password made
                // only of spaces still enables the button, because only its length is checked.
                ProfileAction(
                    label = "ANMELDEN",
                    enabled = !busy && email.isNotBlank() && password.length > 0,
                    onClick = { onSignIn(email.trim(), password) }
                )
                Spacer(Modifier.height(10.dp))
                ProfileAction("NEUES KONTO REGISTRIEREN", enabled = !busy, onClick = { onScreenChange("register") })
            }
            "edit" -> {
                PageTitle("Profil bearbeiten", "DEIN PROFIL")
                AccountField("Benutzername", username, { username = it })
                Spacer(Modifier.height(10.dp))
                AccountField("Wohnort (optional)", location, { location = it })
                Spacer(Modifier.height(10.dp))
                AccountField("Über mich (optional)", about, { about = it }, singleLine = false)
                AccountMessage(localMessage ?: message)
                Spacer(Modifier.height(16.dp))
                ProfileAction(
                    label = "PROFIL SPEICHERN",
                    enabled = !busy && username.isNotBlank(),
                    onClick = {
                        localMessage = null
                        onUpdateProfile(username.trim(), location.trim(), about.trim())
                    }
                )
            }
            "register" -> {
                PageTitle("Registrieren", "ONLINE-KONTO")
                ProfileHint("Dein Konto wird zentral gespeichert und kann in der Challenge-App und auf der Webseite verwendet werden.")
                Spacer(Modifier.height(16.dp))
                AccountField("E-Mail", email, { email = it }, KeyboardType.Email)
                Spacer(Modifier.height(10.dp))
                AccountField("Benutzername", username, { username = it })
                Spacer(Modifier.height(10.dp))
                AccountField("Wohnort (optional)", location, { location = it })
                Spacer(Modifier.height(10.dp))
                AccountField("Über mich (optional)", about, { about = it }, singleLine = false)
                Spacer(Modifier.height(10.dp))
                AccountField(
                    "Passwort (mindestens 12 Zeichen)", password, { password = it },
                    KeyboardType.Password,
                    password = true
                )
                Spacer(Modifier.height(10.dp))
                AccountField(
                    "Passwort wiederholen", repeatPassword, { repeatPassword = it },
                    KeyboardType.Password,
                    password = true
                )
                AccountMessage(localMessage ?: message)
                Spacer(Modifier.height(16.dp))
                // Only busy gates this button. Empty fields and the 12-character minimum in the
                // label are not checked here and reach onRegister unchanged. The only local check
                // is that both password entries match.
                ProfileAction(
                    label = "ONLINE-KONTO ERSTELLEN",
                    enabled = !busy,
                    onClick = {
                        if (password != repeatPassword) {
                            localMessage = "Die Passwörter stimmen nicht überein."
                        } else {
                            localMessage = null
                            onRegister(email.trim(), password, username.trim(), location.trim(), about.trim())
                        }
                    }
                )
                Spacer(Modifier.height(10.dp))
                ProfileAction("BEREITS REGISTRIERT? ANMELDEN", enabled = !busy, onClick = { onScreenChange("login") })
            }
            else -> {
                PageTitle("Dein Profil", "DEIN UNTAMED-NATURE-KONTO")
                AccountAvatar(account)
                Spacer(Modifier.height(12.dp))
                Text(
                    text = account?.username ?: "Wildlife-Fotograf",
                    modifier = Modifier.fillMaxWidth(),
                    color = WarmWhite,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(5.dp))
                Text(
                    text = when {
                        // The admin check must come before the non-null check, since an admin
                        // account is also non-null.
                        account?.isAdmin() == true -> "Administrator"
                        account != null -> "Online-Konto"
                        else -> "Untamed Nature"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    color = Copper,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(20.dp))
                AccountProfilePanel(
                    account = account,
                    busy = busy,
                    onLogin = { onScreenChange("login") },
                    onRegister = { onScreenChange("register") },
                    onEdit = { onScreenChange("edit") },
                    onPickPhoto = onPickPhoto,
                    onSignOut = onSignOut,
                    onDeleteRequest = { deleteDialogVisible = true }
                )
                // Only the caller's message is shown here. On this screen localMessage is never
                // set, so it would not appear.
                AccountMessage(message)
                // Sync requires an account, so signed-out users never see the panel.
                if (account != null) {
                    Spacer(Modifier.height(14.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp))
                            .background(CardColor)
                            .padding(18.dp)
                    ) {
                        Column {
                            Text("Fotodaten synchronisieren", color = WarmWhite, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(7.dp))
                            Text(
                                "Fotoprojekte, Fotospots, Ausrüstung und Notizen bleiben offline verfügbar und können mit deinem gemeinsamen Konto abgeglichen werden.",
                                color = SecondaryText,
                                fontSize = 13.sp,
                                lineHeight = 19.sp
                            )
                            Spacer(Modifier.height(12.dp))
                            // Three label states: running, after a first completed sync, and
                            // before any sync has linked local planning data to this account.
                            ProfileAction(
                                label = when {
                                    syncBusy -> "SYNCHRONISIERE …"
                                    syncFirstComplete -> "JETZT SYNCHRONISIEREN"
                                    else -> "PLANUNGEN MIT DIESEM KONTO VERBINDEN"
                                },
                                enabled = !syncBusy && !busy,
                                onClick = onSync
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }

    // The dialog sits outside the Column so it overlays the whole page. Only the profile view's
    // delete request opens it.
    if (deleteDialogVisible) {
        // Closing is blocked while busy, so the dialog stays up until the delete call settles.
        // Confirming does not close it; it remains open until cancelled or the screen changes.
        AlertDialog(
            onDismissRequest = { if (!busy) deleteDialogVisible = false },
            confirmButton = {
                TextButton(
                    onClick = { onDeleteAccount(deleteConfirmation.trim()) },
                    enabled = !busy && deleteConfirmation.trim() == "LÖSCHEN"
                ) { Text("ENDGÜLTIG LÖSCHEN", color = Color(0xFFFF7456)) }
            },
            dismissButton = {
                TextButton(onClick = { deleteDialogVisible = false }, enabled = !busy) {
                    Text("ABBRECHEN")
                }
            },
            title = { Text("Profil löschen?") },
            text = {
                Column {
                    Text(
                        "Dein Konto und zugehörige serverseitige Daten werden gelöscht. Diese Aktion kann nicht rückgängig gemacht werden.",
                        color = SecondaryText
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = deleteConfirmation,
                        onValueChange = { deleteConfirmation = it },
                        label = { Text("Zur Bestätigung LÖSCHEN eingeben") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )
                }
            }
        )
    }
}

internal val CardColor = Color(0xFF151311)
internal val Copper = Color(0xFFC1845F)
internal val WarmWhite = Color(0xFFF2EEE9)
internal val SecondaryText = Color(0xFFB8B0A9)
