package be.meltemex.start2run.service.model.speech

/**
 * Something that can be played once and stopped.
 */
interface AudioPlayer {
    fun play()
    fun stop()
}
