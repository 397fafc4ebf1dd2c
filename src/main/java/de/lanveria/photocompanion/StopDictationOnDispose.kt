/*
 * Disposal result that marks dictation inactive, drops pending handler work, and then cancels,
 * destroys and forgets any recognizer, so a later start has to create a new one.
 */
package de.lanveria.photocompanion

import android.os.Handler
import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class StopDictationOnDispose(
    private val speechHandler: Handler,
    private val dictationActive: MutableState<Boolean>,
    private val speechRecognizer: MutableState<SpeechRecognizer?>
) : DisposableEffectResult {
    override fun dispose() {
        dictationActive.value = false
        // A null token makes Handler remove every pending callback and message, not just those
        // with one token.
        speechHandler.removeCallbacksAndMessages(null)
        speechRecognizer.value?.cancel()
        speechRecognizer.value?.destroy()
        speechRecognizer.value = null
    }
}
