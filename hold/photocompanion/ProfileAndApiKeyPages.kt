/*
 * Compose screens for the signed-in profile and for storing personal API keys. ProfilePage
 * switches between a login and registration form when the account is null and a profile editor
 * with logout and account deletion otherwise. Every action goes out through callbacks, while only
 * field text and dialog flags live in remembered state. AccountAvatar loads the profile image off
 * the main thread and falls back to a bundled drawable. ApiKeysPage edits drafts seeded from the
 * stored keys, and both pages show PageFooter only to signed-in users.
 */
package de.lanveria.photocompanion

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateless about the account itself: login, registration, profile updates, logout and deletion
 * are all reported through callbacks, and the caller feeds the outcome back through account,
 * loading and error.
 */
@Composable
private fun ProfilePage(
    account: CompanionAccount?, loading: Boolean, error: String?,
    onLogin: (String, String) -> Unit, onRegister: (String, String, String, String, String) -> Unit,
    onUpdateProfile: (String, String, String) -> Unit, onLogout: () -> Unit,
    onDeleteAccount: (String) -> Unit, onStorageSelected: (Boolean) -> Unit
) {
    // Username and password are typed once in the login section and reused by the registration
    // button, so registering needs these two fields filled above the "Registrieren" heading.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordRepeat by remember { mutableStateOf("") }
    // These three fields serve both the registration form and the profile editor. They start empty
    // and are never seeded from account, so the editor opens with blank fields.
    var email by remember { mutableStateOf("") }
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    // Holds only the password-mismatch message. It is shown only while error is null, because the
    // display uses error ?: localError.
    var localError by remember { mutableStateOf<String?>(null) }
    // The dialog flag and its password survive recomposition but are independent of the login
    // password field.
    var showDeleteConfirmation by remember { mutableStateOf(false) }
    var deletePassword by remember { mutableStateOf("") }
    // The storage footer appears only for a signed-in account, matching the check on isLoggedIn in
    // ApiKeysPage.
    Scaffold(bottomBar = { if (account != null) PageFooter(onStorageSelected) }) { padding ->
        Column(Modifier.fillMaxSize().background(BackgroundBlack).padding(padding).padding(horizontal = 24.dp).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Logo(); Spacer(Modifier.height(32.dp))
            if (account == null) {
                Text("Anmelden", color = Copper, style = MaterialTheme.typography.titleMedium); Spacer(Modifier.height(12.dp))
                // Trimming on every keystroke drops a typed leading or trailing space at once, so
                // the field never holds surrounding whitespace.
                OutlinedTextField(value = username, onValueChange = { username = it.trim() }, label = { Text("Benutzername") }, singleLine = true, enabled = !loading, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = password, onValueChange = { password = it }, label = { Text("Passwort") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, enabled = !loading, modifier = Modifier.fillMaxWidth())
                // onLogin receives the password before it is cleared, because arguments are
                // evaluated at the call. The username stays in the field for a retry.
                Button(enabled = !loading, onClick = {
                    localError = null
                    onLogin(username, password)
                    password = ""
                }, modifier = Modifier.fillMaxWidth()) { Text("ANMELDEN") }
                Spacer(Modifier.height(14.dp))
                Text("Registrieren", color = Copper, style = MaterialTheme.typography.titleSmall)
                OutlinedTextField(value = passwordRepeat, onValueChange = { passwordRepeat = it }, label = { Text("Passwort wiederholen") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, enabled = !loading, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = email, onValueChange = { email = it.trim() }, label = { Text("E-Mail") }, singleLine = true, enabled = !loading, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = firstName, onValueChange = { firstName = it }, label = { Text("Vorname") }, singleLine = true, enabled = !loading, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = lastName, onValueChange = { lastName = it }, label = { Text("Nachname") }, singleLine = true, enabled = !loading, modifier = Modifier.fillMaxWidth())
                // The only check made here is that the two passwords match. For example, "abc" and
                // "abd" set the message and skip onRegister, while empty fields still pass through
                // to the callback.
                Button(enabled = !loading, onClick = {
                    if (password != passwordRepeat) {
                        localError = "Die Passwörter stimmen nicht überein."
                    } else {
                        localError = null
                        onRegister(username, password, email, firstName, lastName)
                        // The passwords are cleared only after a successful hand-off. On a
                        // mismatch they stay so the user can correct them.
                        password = ""
                        passwordRepeat = ""
                    }
                }, modifier = Modifier.fillMaxWidth()) { Text("REGISTRIEREN") }
            } else {
                Text("Profil", color = Copper, style = MaterialTheme.typography.titleMedium); Spacer(Modifier.height(12.dp))
                // Shows the decoded profile image when one loads, otherwise the logo.
                AccountAvatar(account)
                Text("Benutzername: ${account.username}", color = TextPrimary, modifier = Modifier.padding(top = 8.dp))
                Spacer(Modifier.height(14.dp))
                Text("Profil bearbeiten", color = Copper, style = MaterialTheme.typography.titleSmall)
                OutlinedTextField(value = email, onValueChange = { email = it.trim() }, label = { Text("E-Mail") }, singleLine = true, enabled = !loading, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = firstName, onValueChange = { firstName = it }, label = { Text("Vorname") }, singleLine = true, enabled = !loading, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = lastName, onValueChange = { lastName = it }, label = { Text("Nachname") }, singleLine = true, enabled = !loading, modifier = Modifier.fillMaxWidth())
                // Sends the current field text as is. The "Speichert …" label only shows while
                // loading, when the button is also disabled.
                Button(enabled = !loading, onClick = {
                    localError = null
                    onUpdateProfile(email, firstName, lastName)
                }, modifier = Modifier.fillMaxWidth()) { Text(if (loading) "Speichert …" else "PROFIL SPEICHERN") }
                Spacer(Modifier.height(24.dp)); MutedText("Du bist als ${account.username} angemeldet.")
                Spacer(Modifier.height(24.dp))
                // Logout is not gated by loading, unlike the other actions on this page.
                OutlinedButton(
                    onClick = onLogout,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Copper),
                    border = ButtonDefaults.outlinedButtonBorder.copy(brush = SolidColor(Copper)),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("ABMELDEN", color = Copper) }
                Spacer(Modifier.height(16.dp))
                Spacer(Modifier.weight(1f))
                Spacer(Modifier.height(18.dp))
                Text("Gefahrenbereich", color = Copper, style = MaterialTheme.typography.titleSmall)
                Text("Das Löschen wirkt dauerhaft und entfernt zuerst Testsätze, Bilderserien und Profilbild in deinem Cloudspeicher.", color = TextPrimary)
                // This only opens the confirmation dialog. The deletion callback fires from the
                // dialog's confirm button.
                TextButton(onClick = { showDeleteConfirmation = true }, enabled = !loading) {
                    Text("KONTO LÖSCHEN", color = Copper)
                }
            }
            (error ?: localError)?.let { Text(it, color = Copper, modifier = Modifier.padding(top = 8.dp)) }
        }
    }
    // Rendered outside the Scaffold, so it overlays the whole page. Confirm needs a non-blank
    // password and no running request. After it calls onDeleteAccount, the dialog closes and the
    // password is wiped without waiting for the result, which arrives later through account and
    // error.
    if (showDeleteConfirmation) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirmation = false },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteAccount(deletePassword)
                    showDeleteConfirmation = false
                    deletePassword = ""
                }, enabled = !loading && deletePassword.isNotBlank()) {
                    // The "LÖSCHE …" label is visible only while the button is disabled by
                    // loading.
                    Text(if (loading) "LÖSCHE …" else "ENDGÜLTIG LÖSCHEN", color = Copper)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirmation = false }) { Text("ABBRECHEN", color = Copper) }
            },
            title = { Text("Konto löschen") },
            text = {
                OutlinedTextField(value = deletePassword, onValueChange = { deletePassword = it }, label = { Text("Passwort zum Bestätigen") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, enabled = !loading, modifier = Modifier.fillMaxWidth())
            }
        )
    }
}

/**
 * Picks between a circular network image and the bundled logo, both cropped to 100 dp with a
 * copper ring.
 */
@Composable
private fun AccountAvatar(account: CompanionAccount?) {
    // Keyed on the image URL, so a changed URL restarts the load and an unchanged one is not
    // refetched on recomposition. The value starts as null, so the logo shows until decoding
    // finishes.
    val avatar by produceState<Bitmap?>(initialValue = null, account?.profileImageUrl) {
        val profileImageUrl = account?.profileImageUrl
        // Profile images are only loaded from the own API host
        value = if (profileImageUrl != null && profileImageUrl.startsWith("https://api.wildpfad.example/")) {
            // Opening the stream and decoding run on the IO dispatcher. runCatching turns any
            // exception, such as a malformed URL or a network failure, into null, and a stream
            // that cannot be decoded also yields null. Both cases fall back to the logo.
            withContext(Dispatchers.IO) {
                runCatching { URL(profileImageUrl).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
            }
        } else {
            // A null URL or one outside the allowed prefix makes no request at all.
            null
        }
    }
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The !! below is reached only after this null check on the same delegated value.
        if (avatar != null) {
            Image(
                bitmap = avatar!!.asImageBitmap(),
                contentDescription = "Profilbild von ${account?.username}",
                modifier = Modifier.size(100.dp).clip(CircleShape).border(2.dp, Copper, CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            Image(
                painter = painterResource(R.drawable.untamed_nature_logo),
                contentDescription = "Wildpfad Logo",
                modifier = Modifier.size(100.dp).clip(CircleShape).border(2.dp, Copper, CircleShape),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Two equal-width buttons that report the storage choice as a flag: false for local storage and
 * true for cloud storage.
 */
@Composable
private fun PageFooter(onStorageSelected: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth()) {
        TextButton(onClick = { onStorageSelected(false) }, modifier = Modifier.weight(1f)) {
            Text("LOKAL SPEICHERN", color = Copper)
        }
        TextButton(onClick = { onStorageSelected(true) }, modifier = Modifier.weight(1f)) {
            Text("CLOUD-SPEICHER", color = Copper)
        }
    }
}

/**
 * Shows one draft field per key. The drafts are handed to save callbacks, and the delete buttons
 * act on the stored keys. A login button is offered when no user is signed in.
 */
@Composable
private fun ApiKeysPage(
    openAiApiKey: String,
    tranceApiKey: String,
    isLoggedIn: Boolean,
    onOpenAiSave: (String) -> Unit,
    onOpenAiDelete: () -> Unit,
    onTranceSave: (String) -> Unit,
    onTranceDelete: () -> Unit,
    onLogin: () -> Unit,
    onFooterStorageSelected: (Boolean) -> Unit
) {
    // Keyed on the stored key. When the parent passes a newly saved or deleted value, the draft
    // resets to it and drops unsaved edits. Otherwise, edits persist across recompositions.
    var openAiDraft by remember(openAiApiKey) { mutableStateOf(openAiApiKey) }
    var tranceDraft by remember(tranceApiKey) { mutableStateOf(tranceApiKey) }

    Scaffold(
        bottomBar = {
            if (isLoggedIn) PageFooter(onFooterStorageSelected)
        }
    ) { innerPadding ->
        PageColumn(innerPadding) {
            Text("Eigene API-Schlüssel", color = Copper, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(12.dp))

            Text(
                "Für die Bildanalyse stehen mehrere externe Anbieter zur Auswahl. Für OpenAI und Trance kannst du einen eigenen API-Schlüssel hinterlegen. " +
                    "Ein OpenAI-Schlüssel umfasst dann auch das explizite Erstellen einer neuen Kategoriezuordnung.",
                color = TextPrimary
            )
            Spacer(Modifier.height(16.dp))

            // hasApiKey comes from the stored key, not the draft, so it reflects what is saved
            // rather than what is typed.
            ExpandableTaskSection(
                title = "OpenAI",
                description = "API-Schlüssel für die OpenAI API, wird z. B. für Anzeigetexte genutzt.",
                value = openAiDraft,
                placeholder = "sk-...",
                hasApiKey = openAiApiKey.isNotBlank()
            ) { openAiDraft = it }
            Spacer(Modifier.height(8.dp))
            // Disabled for blank or whitespace-only drafts. A non-blank draft is passed untrimmed,
            // surrounding spaces included.
            Button(
                onClick = { onOpenAiSave(openAiDraft) },
                enabled = openAiDraft.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) { Text("OPENAI-SCHLÜSSEL SPEICHERN") }
            // Offered only while a key is stored. Clearing the draft field alone does not show
            // this button.
            if (openAiApiKey.isNotBlank()) {
                TextButton(onClick = onOpenAiDelete, modifier = Modifier.fillMaxWidth()) {
                    Text("OPENAI-SCHLÜSSEL LÖSCHEN", color = Copper)
                }
            }

            Spacer(Modifier.height(16.dp))

            // Mirrors the OpenAI section, with its own draft and stored-key flag.
            ExpandableTaskSection(
                title = "Trance",
                description = "API-Schlüssel für die Trance API.",
                value = tranceDraft,
                placeholder = "tr_...",
                hasApiKey = tranceApiKey.isNotBlank()
            ) { tranceDraft = it }
            Spacer(Modifier.height(8.dp))
            // The same non-blank rule as the OpenAI save button, and again the draft is passed
            // without trimming.
            Button(
                onClick = { onTranceSave(tranceDraft) },
                enabled = tranceDraft.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) { Text("TRANCE-SCHLÜSSEL SPEICHERN") }
            // Shown only for a stored Trance key, independent of the draft.
            if (tranceApiKey.isNotBlank()) {
                TextButton(onClick = onTranceDelete, modifier = Modifier.fillMaxWidth()) {
                    Text("TRANCE-SCHLÜSSEL LÖSCHEN", color = Copper)
                }
            }

            // The save buttons above do not check isLoggedIn, so this block only adds a hint and a
            // login entry point. The login button stays disabled when BuildConfig.API_BASE_URL is
            // blank.
            if (!isLoggedIn) {
                Spacer(Modifier.height(24.dp))
                MutedText("Zum Speichern bitte anmelden.")
                Button(
                    onClick = onLogin,
                    enabled = BuildConfig.API_BASE_URL.isNotBlank(),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("ANMELDEN") }
            }
        }
    }
}

/**
 * File-private accent colour used for headings, button text, borders and error messages on every
 * page here.
 */
private val Copper = Color(0xFFC1845F)
