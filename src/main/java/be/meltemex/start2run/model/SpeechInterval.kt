package be.meltemex.start2run.model

/**
 * Minutes between two spoken status updates.
 */
data class SpeechInterval(val interval: Int)
