/*
 * Builds a playable sentence by resolving each sentence part to audio files, preparing one
 * MediaPlayer per file that exists and queueing them in order. Construction does all the loading
 * synchronously and sums their durations; play() then takes the head of the queue, requests
 * transient ducking audio focus and starts it. Each player's completion releases it and starts the
 * next, and when the queue runs dry focus is abandoned and the completion callback fires. stop()
 * releases every queued and current player, so the instance is spent after either path ends.
 */
package be.meltemex.start2run.service.model.speech

import android.content.Context
import android.content.Context.AUDIO_SERVICE
import android.media.AudioManager
import android.media.AudioManager.OnAudioFocusChangeListener
import android.media.MediaPlayer
import android.media.MediaPlayer.OnCompletionListener
import android.util.Log
import be.meltemex.start2run.model.ITrainingSession
import be.meltemex.start2run.service.model.OnCompletionCallback
import be.meltemex.start2run.utils.AudioFilesHelper
import be.meltemex.start2run.utils.PreferencesHelper
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Severity
import java.io.File
import java.io.FileInputStream
import java.util.LinkedList
import java.util.Queue

class SentencePlayer

/**
 * The constructor will load the given sentence into memory
 * Playing it will play all the parts right after one another.
 */
constructor(context: Context, sentence: Sentence,
                     private val trainingSession: ITrainingSession,
                     private val mOnCompletionCallback: OnCompletionCallback<Void>?,
                     /** called when playing starts, with the total duration of the sentence */
                     private val startCallback: ((duration: Long) -> Unit)? = null
) : AudioPlayer, OnCompletionListener
{
    private val audioFilesHelper: AudioFilesHelper = AudioFilesHelper(context)
    // Takes the first entry in the versioned package directory whose name starts with "audio_";
    // null when none matches or listing fails, in which case File(null, name) resolves the name on
    // its own.
    private val audioFilesDir: File? = audioFilesHelper.getAudioPackageFile(FILES_VERSION)
        .listFiles()?.find { it.name.startsWith("audio_") }

    private var mCurrentMediaPlayer: MediaPlayer? = null
    private val mQueue: Queue<MediaPlayer> = LinkedList<MediaPlayer>()
    // Does nothing on focus changes; a single instance is kept because abandonAudioFocus must
    // receive the same listener that was passed to requestAudioFocus.
    private val mAudioFocusListener = OnAudioFocusChangeListener { }
    private val audioManager: AudioManager = context.getSystemService(AUDIO_SERVICE) as AudioManager

    // Sum of MediaPlayer.duration in milliseconds over every queued file, handed to startCallback
    // on play.
    private var sentenceDuration: Long = 0

    init {
        for (sentencePart in sentence.sentenceParts.orEmpty()) {

            for ((file, bugsnagWarning) in convertToFiles(sentencePart)) {
                // Missing files are skipped, so the sentence plays with a gap; only files flagged
                // true are reported to Bugsnag.
                if(!file.exists()) {
                    Log.d("StartToRun", "Audio file not found: ${file.absoluteFile}")
                    if (bugsnagWarning)
                        Bugsnag.notify("Missing audio file: ${file.name} - for coach ID ${PreferencesHelper.getCoachId()} and version $FILES_VERSION", "The audio file could not be found and was skipped.", arrayOf()) {
                            it.error.setSeverity(Severity.ERROR)
                        }
                    continue
                }

                var mediaPlayer: MediaPlayer? = null
                var fileInputStream: FileInputStream? = null
                try {
                    mediaPlayer = MediaPlayer()
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
                    fileInputStream = FileInputStream(file.absolutePath)
                    mediaPlayer.setDataSource(fileInputStream.fd)
                    // prepare() is synchronous, so building a long sentence blocks the calling
                    // thread.
                    mediaPlayer.prepare()
                    fileInputStream.close()
                    mediaPlayer.setOnCompletionListener(this)
                    mQueue.add(mediaPlayer)
                    sentenceDuration += mediaPlayer.duration
                } catch (e: Exception) {
                    try {
                        fileInputStream?.close()
                    } catch (ignored: Exception) {
                    }
                    // If the player was already queued before the failure it stays queued and is
                    // released later by stop() or onCompletion, so releasing it here is skipped.
                    if (mediaPlayer != null && !mQueue.contains(mediaPlayer)) {
                        mediaPlayer.release()
                    }
                    Bugsnag.notify(e, Severity.WARNING)
                }

            }


        }
    }

    // Returns each file with a flag saying whether its absence should be reported; first-name and
    // introduction files come from their own helper lookups and are never reported.
    private fun convertToFiles(part: SentencePart): List<Pair<File, Boolean>> {
        val sentenceParts = part.getParts(trainingSession)

        return when {
            (part as? InfoSentencePart)?.sentenceInfoType == SentenceInfoType.FIRST_NAME -> {
                val fileName = sentenceParts.firstOrNull()?.fileName
                return (fileName?.let { audioFilesHelper.getAudioNameFile(it) }?.let { listOf(it to false) } ?: emptyList())
            }
            (part as? InfoSentencePart)?.sentenceInfoType == SentenceInfoType.INTRODUCTION -> {
                val fileName = sentenceParts.firstOrNull()?.fileName
                return (fileName?.let { audioFilesHelper.getTrainingIntroFile(it) }?.let { listOf(it to false) } ?: emptyList())
            }
            else -> {
                sentenceParts.flatMap {
                    var file = File(audioFilesDir, "${it.fileName}.m4a")
                    // When the primary file is missing and backups exist, every backup is used in
                    // order, e.g. missing "a.m4a" with backups ["b","c"] yields b.m4a then c.m4a,
                    // each reported if absent.
                    if (!file.exists() && it.backupFileNames.isNotEmpty())
                        it.backupFileNames.map { f ->
                            File(audioFilesDir, "$f.m4a") to true
                        }
                    else listOf(file to true)
                }
            }
        }
    }

    override fun play() {
        // With nothing loaded, the completion callback fires right away and the poll below returns
        // null, so no focus is requested.
        if (mQueue.isEmpty() && mOnCompletionCallback != null) {
            mOnCompletionCallback.onFinish(null, null)
        }
        mCurrentMediaPlayer = mQueue.poll()
        if (mCurrentMediaPlayer == null) {
            return
        }
        requestAudioFocus()
        mCurrentMediaPlayer?.start()
        startCallback?.invoke(sentenceDuration)
    }

    override fun stop() {
        mQueue.forEach { it.release() }
        mQueue.clear()
        mCurrentMediaPlayer?.let {
            it.stop()
            it.release()
        }

        mCurrentMediaPlayer = null
        releaseAudioFocus()
    }

    override fun onCompletion(mp: MediaPlayer) {
        // Each player is released as soon as it finishes; the queue only holds players still to
        // come.
        mp.release()
        mCurrentMediaPlayer = mQueue.poll()
        if (mCurrentMediaPlayer != null) {
            mCurrentMediaPlayer?.start()
        } else {
            releaseAudioFocus()

            // Fires only after the last queued player completes, not when stop() is called.
            mOnCompletionCallback?.onFinish(null, null)
        }
    }

    private fun requestAudioFocus() {
        audioManager.requestAudioFocus(
            mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
        )
    }

    private fun releaseAudioFocus() {
        audioManager.abandonAudioFocus(mAudioFocusListener)
    }

    companion object {
        private const val FILES_VERSION = "4.1.1"
    }
}
