/*
 * Plays spoken training instructions one at a time from a first-in, first-out queue of audio
 * players. It reports every instruction that ends, is skipped or is stopped to the registered
 * listeners. playInstruction picks a random sentence for the event and wraps it in a
 * SentencePlayer whose end callback is onInstructionEnded. It then queues the player and calls
 * playNextInstruction, which starts the head of the queue only when no player is current. When a
 * sentence ends, the current slot is cleared and the next player starts before listeners are told.
 */
package be.meltemex.start2run.service

import android.content.Context
import android.util.Log
import be.meltemex.start2run.model.ITrainingSession
import be.meltemex.start2run.service.model.speech.AudioPlayer
import be.meltemex.start2run.service.model.speech.SentenceFactory
import be.meltemex.start2run.service.model.speech.SentencePlayer
import be.meltemex.start2run.service.model.speech.SpeechEvent
import be.meltemex.start2run.utils.PreferencesHelper
import java.util.LinkedList

class DefaultInstructionPlayerService(
    private val mContext: Context,
    private val mTrainingSession: ITrainingSession
) : IInstructionPlayerService {

    private val mSentenceFactory = SentenceFactory(mContext)
    private val mInstructionPlayerListeners = mutableListOf<IInstructionPlayerListener>()
    private val mAudioPlayerQueue = LinkedList<Pair<AudioPlayer, SpeechEvent>>()

    private var mCurrentPlayer: AudioPlayer? = null
    private var mCurrentSpeechEvent: SpeechEvent? = null

    override fun playInstruction(speechEvent: SpeechEvent, startCallback: ((Long) -> Unit)?) {
        Log.i("TAAG", "playInstruction: $speechEvent")
        // Pause and resume cut off the current speech and all queued speech before the new event
        // is handled.
        if (speechEvent == SpeechEvent.SESSION_PAUSE || speechEvent == SpeechEvent.SESSION_RESUME) {
            stopPlaying()
        }
        // When instructions are muted, an event that is not flagged to play anyway is reported as
        // completed at once with no error, so listeners waiting on it still go on.
        if (!PreferencesHelper.getTrainingInstructionsEnabled() && !speechEvent.shouldPlayInMutedState) {
            notifyInstructionPlayerListeners(speechEvent, null)
            return
        }
        val sentence = mSentenceFactory.getRandomSentenceForSpeechEvent(speechEvent)
        if (sentence == null) {
            notifyInstructionPlayerListeners(speechEvent, null)
            Log.i("StartToRun", "No matching event or sentence available for play")
        } else {
            val audioPlayer = SentencePlayer(mContext, sentence, mTrainingSession, { _, e ->
                onInstructionEnded(
                    speechEvent,
                    e
                )
            }, startCallback)
            mAudioPlayerQueue.add(Pair(audioPlayer, speechEvent))
            playNextInstruction()
        }
    }

    override fun stopPlaying() {
        // Events are collected before the queue and current slot are cleared, so each discarded or
        // stopped instruction still gets a completion callback with no error.
        val events = listOf(mCurrentSpeechEvent) + mAudioPlayerQueue.map { it.second }
        mAudioPlayerQueue.forEach { it.first.stop() }
        mAudioPlayerQueue.clear()
        mCurrentPlayer?.stop()
        mCurrentPlayer = null
        mCurrentSpeechEvent = null
        events.filterNotNull().forEach { notifyInstructionPlayerListeners(it, null) }
    }

    override fun addListener(instructionPlayerListener: IInstructionPlayerListener) {
        mInstructionPlayerListeners.add(instructionPlayerListener)
    }

    override fun removeListener(instructionPlayerListener: IInstructionPlayerListener) {
        mInstructionPlayerListeners.remove(instructionPlayerListener)
    }

    private fun playNextInstruction() {
        // Only one player runs at a time, and queued items wait until onInstructionEnded clears
        // the slot.
        if (mCurrentPlayer != null) {
            return
        }
        val nextItem = mAudioPlayerQueue.poll()
        nextItem?.let { (nextPlayer, nextSpeechEvent) ->
            mCurrentPlayer = nextPlayer
            mCurrentSpeechEvent = nextSpeechEvent
        }
        mCurrentPlayer?.play()
    }

    private fun onInstructionEnded(speechEvent: SpeechEvent, e: Exception?) {
        // Clearing the current slot first is what lets playNextInstruction start the next queued
        // player.
        mCurrentPlayer = null
        mCurrentSpeechEvent = null
        playNextInstruction()
        notifyInstructionPlayerListeners(speechEvent, e)
    }

    private fun notifyInstructionPlayerListeners(speechEvent: SpeechEvent, e: Exception?) {
        mInstructionPlayerListeners.forEach { listener ->
            listener.onInstructionCompleted(speechEvent, e)
        }
    }
}
