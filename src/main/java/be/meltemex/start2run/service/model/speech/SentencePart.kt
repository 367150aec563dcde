package be.meltemex.start2run.service.model.speech

import be.meltemex.start2run.model.ITrainingSession

/**
 * One part of a sentence, spoken as the audio files it gives for the session's current values.
 */
abstract class SentencePart {
    abstract fun getParts(trainingSession: ITrainingSession): Array<AudioFile>
}
