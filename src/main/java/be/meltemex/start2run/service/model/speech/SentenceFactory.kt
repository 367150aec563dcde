/*
 * Loads spoken-sentence templates from a JSON file in an audio package directory and hands out a
 * weighted random one per speech event. parseSentences runs at construction: it reads the file,
 * takes the first top-level object, builds word genders and number rules from its configuration,
 * and turns each event's sentences into resource or info parts. A fixed introduction sentence is
 * then appended. The private extension helpers flatten JSON arrays into Kotlin lists, and
 * sentences is the only state, replaced only after a parse finishes.
 */
package be.meltemex.start2run.service.model.speech

import android.content.Context
import be.meltemex.start2run.utils.AudioFilesHelper
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.util.LinkedList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SentenceFactory(context: Context) {

    /**
     * Stays empty until a parse succeeds; a failed parse never overwrites it.
     */
    private var sentences: List<Sentence> = listOf()
    private val audioFilesHelper = AudioFilesHelper(context)

    init {
        parseSentences()
    }

    private fun parseSentences() {
        // Takes the first entry whose name starts with "audio_"; if none exists, audioDir is null
        // and the file resolves relative to the working directory.
        val audioDir = audioFilesHelper.getAudioPackageFile("4.1.1").listFiles()?.firstOrNull { it.name.startsWith("audio_") }
        val jsonFile = File(audioDir, "sentences.json")
        try {
            val jsonFileStream = FileInputStream(jsonFile)
            val jsonString = jsonFileStream.use {
                val fc = it.channel
                val bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size())
                Charset.defaultCharset().decode(bb).toString()
            }

            // Only the first object is used; an empty array returns early and leaves sentences
            // unchanged.
            val json = JSONArray(jsonString).getJsonObjectList().firstOrNull() ?: return

            val language = json.getString("language")

            val jsonConfig = json.optJSONObject("configuration")
            // Entries with empty values or with a word or gender that findByApiValue does not
            // recognise are skipped.
            val genders = jsonConfig?.optJSONObject("genders")?.getMap() ?: mapOf()
            val genderList = arrayListOf<WordGender>()
            genders.forEach {
                val word = WordGender.Word.findByApiValue(it.key)
                val gender = WordGender.Gender.findByApiValue(it.value)
                if (word != null && gender != null) {
                    genderList.add(WordGender(word, gender))
                }
            }

            val jsonRules = jsonConfig?.optJSONObject("rules")
            // The first two ints of each inner array form an inclusive range, e.g. [100, 199]
            // gives 100..199. Shorter arrays drop out and extra ints are ignored.
            val hundredSeparatedRanges = jsonRules?.optJSONArray("hundred_separated_ranges")
                ?.getJsonArrayList()
                ?.map { it.getIntList() }
                ?.mapNotNull { bounds ->
                    val from = bounds.firstOrNull()
                    val to = bounds.getOrNull(1)
                    if (from != null && to != null)
                        from..to
                    else
                        null
                } ?: listOf()
            val hasAndSeparator = jsonRules?.optBoolean("has_and_separator", true) ?: true

            val jsonEvents = json.getJsonObjectList("events")
            val sentenceList = kotlin.collections.ArrayList<Sentence>()
            for (jsonEvent in jsonEvents) {
                val speechEvent = jsonEvent.getString("event_name")
                // Events with unknown names are skipped silently.
                val speechEventEnum = SpeechEvent.findByName(speechEvent) ?: continue

                val jsonSentences = jsonEvent.getJsonObjectList("sentences")
                for (jsonSentence in jsonSentences) {
                    val numberOfFiles = jsonSentence.optInt("numberOfFiles", 0)
                    // A missing priority throws a JSONException, which aborts the whole parse.
                    val priority = jsonSentence.getInt("priority")
                    val jsonParts = jsonSentence.getJsonObjectList("parts")
                    val parts = jsonParts
                        .map {
                            val partName = it.getString("name")
                            // A part typed "resource" keeps its raw name. Any other type must name
                            // a SentenceInfoType (e.g. "distance_done" gives DISTANCE_DONE), or
                            // the part is dropped.
                            return@map if (it.getString("type") == "resource") {
                                ResourceSentencePart(partName)
                            } else {
                                val partNameEnum = SentenceInfoType.findByName(partName) ?: return@map null
                                InfoSentencePart(partNameEnum, numberOfFiles, language, genderList, hundredSeparatedRanges, hasAndSeparator)
                            }
                        }
                        .filterNotNull()
                    // Added even when every part was dropped.
                    sentenceList.add(Sentence(priority, numberOfFiles, LinkedList(parts), speechEventEnum))
                }
            }

            // Always added after the parsed events, with priority 1 and a single part.
            val introduction = Sentence(1, 1, LinkedList(listOf(InfoSentencePart(SentenceInfoType.INTRODUCTION, 1, language, genderList, hundredSeparatedRanges, hasAndSeparator))), SpeechEvent.INTRODUCTION)
            sentenceList.add(introduction)

            sentences = sentenceList
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * A missing or non-array key gives an empty list rather than throwing.
     */
    private fun JSONObject.getJsonObjectList(arrayName: String): List<JSONObject> {
        val jsonArray = optJSONArray(arrayName)
        return jsonArray?.getJsonObjectList() ?: emptyList()
    }

    private fun JSONArray.getJsonObjectList(): List<JSONObject> {
        return (0 until length()).map {
            getJSONObject(it)
        }
    }

    private fun JSONArray.getJsonArrayList(): List<JSONArray> {
        return (0 until length()).map {
            getJSONArray(it)
        }
    }

    private fun JSONArray.getIntList(): List<Int> {
        return (0 until length()).map {
            getInt(it)
        }
    }

    private fun JSONObject.getMap(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        for (key in keys()) {
            val value = optString(key)
            if (value.isNotEmpty()) {
                map[key] = value
            }
        }
        return map
    }

    /**
     * Re-reads the file on every call while sentences is empty. Priorities 3 and 1 give 3-in-4
     * odds, and a priority of 0 or less is never picked. Returns null when nothing matches.
     */
    fun getRandomSentenceForSpeechEvent(event: SpeechEvent): Sentence? {
        if (sentences.isEmpty()) {
            parseSentences()
        }
        // Each sentence appears "priority" times, so higher priorities are picked more often
        return sentences.filter { it.speechEvent == event }
            .flatMap { sentence -> (0 until sentence.priority).map { sentence } }
            .randomOrNull()
    }
}
