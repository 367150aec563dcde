/*
 * Callback for an instruction that has ended, was skipped or was stopped, with any error.
 */
package be.meltemex.start2run.service

import be.meltemex.start2run.service.model.speech.SpeechEvent

interface IInstructionPlayerListener {
    fun onInstructionCompleted(speechEvent: SpeechEvent, e: Exception?)
}
