/*
 * Runs the picker save off the main thread, then clears the saving flag and reports the outcome in
 * a long toast.
 */
package de.lanveria.photocompanion

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePickerAndToast(
    context: Context,
    input: Uri,
    film: AnalogCatalogFilm,
    destination: Uri,
    saving: MutableState<Boolean>,
) {
    // Decoding and writing happen on the IO dispatcher, and execution resumes in the caller's
    // context afterwards.
    val result = withContext(Dispatchers.IO) {
        savePickerResult(context, input, film, destination)
    }
    // Reset on both outcomes, because failures arrive inside the Result.
    saving.value = false
    // Falls back to an unknown-error text when there is no localized message.
    val message = result.fold(
        onSuccess = { "Filmlook als neue Bilddatei gespeichert." },
        onFailure = { "Speichern fehlgeschlagen: ${it.localizedMessage ?: "Unbekannter Fehler"}" },
    )
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
