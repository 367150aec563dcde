package be.meltemex.start2run.service.model.speech

import be.meltemex.start2run.model.ITrainingSession

/**
 * A fixed part of a sentence: always the one audio file of the package with this name.
 */
class ResourceSentencePart(private val name: String) : SentencePart() {
    override fun getParts(trainingSession: ITrainingSession): Array<AudioFile> = arrayOf(AudioFile(name))
}
