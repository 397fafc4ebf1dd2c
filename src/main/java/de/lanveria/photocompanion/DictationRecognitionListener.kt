package de.lanveria.photocompanion

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Listener for continuous dictation: each result is inserted, then listening restarts while
 * dictation stays active.
 */
class DictationRecognitionListener internal constructor(
    private val dictationFinishing: MutableState<Boolean>,
    private val speechHandler: Handler,
    private val context: Context,
    private val dictationActive: MutableState<Boolean>,
    private val recognizer: SpeechRecognizer,
    private val insertTranscript: State<(String) -> Unit>
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {
        dictationFinishing.value = false
    }

    override fun onBeginningOfSpeech() {
        dictationFinishing.value = false
    }

    override fun onRmsChanged(rmsdB: Float) = Unit

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() = Unit

    /**
     * Any error ends the finishing phase, whether or not listening resumes.
     */
    override fun onError(error: Int) {
        dictationFinishing.value = false
        // Recoverable errors restart listening while dictation is still active
        if (dictationActive.value && error in setOf(
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                SpeechRecognizer.ERROR_NO_MATCH,
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY
            )
        ) {
            // The active flag is checked again when the delayed restart runs, since dictation may
            // have been stopped meanwhile; a failed start ends dictation.
            speechHandler.postDelayed({
                if (dictationActive.value) {
                    runCatching { recognizer.startListening(dictationIntent()) }
                        .onFailure { dictationActive.value = false }
                }
            }, 350)
        } else if (dictationActive.value) {
            dictationActive.value = false
            Toast
                .makeText(context, "Diktat konnte nicht fortgesetzt werden.", Toast.LENGTH_SHORT)
                .show()
        }
    }

    override fun onResults(results: Bundle?) {
        // Only the first recognition candidate is inserted; missing or empty results insert
        // nothing but still allow a restart.
        results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.let(insertTranscript.value)
        dictationFinishing.value = false
        // Keep dictating continuously until it is stopped
        if (dictationActive.value) {
            speechHandler.postDelayed({
                if (dictationActive.value) {
                    runCatching { recognizer.startListening(dictationIntent()) }
                        .onFailure { dictationActive.value = false }
                }
            }, 300)
        }
    }

    override fun onPartialResults(partialResults: Bundle?) = Unit

    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}
