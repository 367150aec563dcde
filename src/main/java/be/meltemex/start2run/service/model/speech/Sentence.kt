/*
 * Groups a priority, a file count, an optional queue of sentence parts and an optional speech
 * event.
 */
package be.meltemex.start2run.service.model.speech

import java.util.Queue

class Sentence(
    val priority: Int = 0,
    val numberOfFiles: Int = 0,
    val sentenceParts: Queue<SentencePart>? = null,
    val speechEvent: SpeechEvent? = null
)
