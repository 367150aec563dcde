/*
 * Contract for queueing spoken instructions by event, stopping them, and managing listeners. The
 * startCallback is optional and defaults to null.
 */
package be.meltemex.start2run.service

import be.meltemex.start2run.service.model.speech.SpeechEvent

interface IInstructionPlayerService {
    fun playInstruction(speechEvent: SpeechEvent, startCallback: ((Long) -> Unit)? = null)
    fun stopPlaying()
    fun addListener(instructionPlayerListener: IInstructionPlayerListener)
    fun removeListener(instructionPlayerListener: IInstructionPlayerListener)
}
