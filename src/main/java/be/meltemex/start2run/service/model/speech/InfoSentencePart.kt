/*
 * Turns one kind of spoken information into an ordered list of audio file names for a training
 * session. getParts chooses a getter by sentenceInfoType, and the getter reads a value from the
 * session such as distance, time, speed, kcal or the next segment. It then passes the value to a
 * unit helper that adds the unit files. Each unit helper uses getNumberParts and getNumberPart to
 * split the number into spoken pieces. All names carry the language prefix, and genders,
 * rangesThatUseAnd and useSeparateAndFile decide the female variants and how "and" is placed
 * between hundreds and units.
 */
package be.meltemex.start2run.service.model.speech

import be.meltemex.start2run.extensions.toKilometerPerHour
import be.meltemex.start2run.model.ITrainingSession
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.model.LimitType
import be.meltemex.start2run.utils.HeartZonesUtil
import be.meltemex.start2run.utils.PreferencesHelper
import java.util.Random
import kotlin.math.abs

/**
 * numberOfFiles only bounds the random tip index, and genders lists which unit words take female
 * number forms.
 */
class InfoSentencePart(
    val sentenceInfoType: SentenceInfoType,
    private val numberOfFiles: Int,
    private val language: String,
    private val genders: List<WordGender>,
    private val rangesThatUseAnd: List<IntRange>,
    private val useSeparateAndFile: Boolean
) : SentencePart() {

    /**
     * Info types without a case here fall to the else branch and produce an empty array.
     */
    override fun getParts(trainingSession: ITrainingSession): Array<AudioFile> {
        val audioFiles = when (sentenceInfoType) {
            SentenceInfoType.AVERAGE_SPEED ->
                getAverageSpeed(trainingSession)

            SentenceInfoType.BLOCK_TIME_DONE ->
                getBlockTimeDone(trainingSession)

            SentenceInfoType.BLOCK_TIME_TOGO ->
                getBlockTimeTogo(trainingSession)

            SentenceInfoType.CURRENT_SPEED ->
                getCurrentSpeed(trainingSession)

            SentenceInfoType.DISTANCE_DONE ->
                getDistanceDone(trainingSession)

            SentenceInfoType.DISTANCE_TOGO ->
                getDistanceToGo(trainingSession)

            SentenceInfoType.FIRST_NAME ->
                getFirstName()

            SentenceInfoType.KCAL_BURNED ->
                getKcalBurned(trainingSession)

            SentenceInfoType.TIME_DONE ->
                getTimeDone(trainingSession)

            SentenceInfoType.TIME_TOGO ->
                getTimeTogo(trainingSession)

            SentenceInfoType.NEXT_SEGMENT_TIME ->
                getNextSegmentTime(trainingSession)

            SentenceInfoType.NEXT_SEGMENT_TYPE ->
                getNextSegmentType(trainingSession)

            SentenceInfoType.NEXT_SEGMENT_MIN_HEART ->
                getSegmentMinHeart(trainingSession)

            SentenceInfoType.NEXT_SEGMENT_MAX_HEART ->
                getSegmentMaxHeart(trainingSession)

            SentenceInfoType.RANDOM_TIP ->
                getRandomTip()

            SentenceInfoType.INTRODUCTION ->
                getIntroduction(trainingSession)

            else -> listOf()
        }
        return audioFiles.toTypedArray()
    }

    private fun getDistanceDone(trainingSession: ITrainingSession): List<AudioFile> {
        // The distance is truncated to a whole number, and getDistanceParts later divides it by
        // 1000 to get kilometers.
        val distanceDone = trainingSession.distance.toInt()
        return getDistanceParts(distanceDone)
    }

    private fun getDistanceToGo(trainingSession: ITrainingSession): List<AudioFile> {
        // Without a training the total is 0, so abs turns the distance already covered into the
        // distance to go.
        val totalDistance = trainingSession.training?.segmentLimitValueTotal ?: 0
        val distanceDone = trainingSession.distance.toInt()
        // abs keeps the value non-negative: running 300 past the total is still spoken as 300 to
        // go.
        val distanceTogo = abs(totalDistance - distanceDone)
        return getDistanceParts(distanceTogo)
    }

    private fun getCurrentSpeed(trainingSession: ITrainingSession): List<AudioFile> {
        val currentSpeed = trainingSession.currentSpeed.toKilometerPerHour()
        return getSpeedParts(currentSpeed)
    }

    private fun getAverageSpeed(trainingSession: ITrainingSession): List<AudioFile> {
        val averageSpeed = trainingSession.averageSpeed.toKilometerPerHour()
        return getSpeedParts(averageSpeed)
    }

    private fun getTimeTogo(trainingSession: ITrainingSession): List<AudioFile> {
        // Without a training nothing is left to go
        val timeTogo = trainingSession.training?.let { training ->
            abs(training.segmentLimitValueTotal - trainingSession.calculateEffectiveTime())
        } ?: 0
        return getTimeParts(timeTogo)
    }

    private fun getTimeDone(trainingSession: ITrainingSession): List<AudioFile> {
        // The effective time in seconds is split by getTimeParts into minutes and seconds.
        val secondsElapsed = trainingSession.calculateEffectiveTime()
        return getTimeParts(secondsElapsed)
    }

    private fun getKcalBurned(trainingSession: ITrainingSession): List<AudioFile> {
        val kcal = trainingSession.kcal.toDouble()
        //Only gives a number value every increment, so nothing ever needs to be said for smaller increments
        val kcalToSay = when {
            // Below 5 kcal the spoken number is 0, which still produces a number file and the kcal
            // unit.
            kcal < 5 -> 0
            kcal < 10 -> 5
            kcal < 20 -> 10
            kcal < 50 -> 20
            kcal < 100 -> 50
            // From 100 up to 999 the value is rounded to the nearest hundred: 149 gives floor(1.49
            // + 0.5) = 1, so 100; 150 gives 200; 960 gives floor(10.1) = 10, so 1000.
            kcal < 1000 -> (100 * Math.floor((kcal / 100) + 0.5)).toInt()
            else -> 1000
        }
        return getKCalParts(kcalToSay)
    }

    private fun getFirstName(): List<AudioFile> {
        // Either branch returns a list with exactly one file.
        PreferencesHelper.getUserFirstName()?.let {
            return listOf(AudioFile(it))
        } ?: return listOf(AudioFile(""))
    }

    private fun getIntroduction(trainingSession: ITrainingSession): List<AudioFile> {
        // The training's intro value is used directly as the audio file name.
        return listOf(AudioFile(trainingSession.training?.audioIntro ?: ""))
    }

    private fun getBlockTimeTogo(trainingSession: ITrainingSession): List<AudioFile> {
        // Without an active segment the limit is 0, so abs makes the time already spent in the
        // block the time to go.
        val timeLimit = trainingSession.activeSegment?.limit ?: 0
        val timeDone = trainingSession.activeSegmentActualValue
        val timeTogo = abs(timeLimit - timeDone)
        return getTimeParts(timeTogo)
    }

    private fun getBlockTimeDone(trainingSession: ITrainingSession): List<AudioFile> {
        val blockTimeDone = trainingSession.activeSegmentActualValue
        return getTimeParts(blockTimeDone)
    }

    private fun getNextSegmentTime(trainingSession: ITrainingSession): List<AudioFile> {
        val nextSegment = trainingSession.nextSegment
        // If there is no next segment, the limit is 0 and the limit type is null, which matches
        // neither branch and gives an empty list. The limit is spoken as a distance or a time
        // depending on its type.
        val nextSegmentActualValue = nextSegment?.limit ?: 0
        return if (nextSegment?.limitType == LimitType.DISTANCE) getDistanceParts(nextSegmentActualValue)
        else if (nextSegment?.limitType == LimitType.TIME) getTimeParts(nextSegmentActualValue)
        else emptyList()
    }

    private fun getNextSegmentType(trainingSession: ITrainingSession): List<AudioFile> {
        return trainingSession.nextSegment?.intensityLevel?.let { intensityLevel ->
            val audioFile = when (intensityLevel) {
                IntensityLevel.WALKING -> AudioFile("${language}_type_walk")
                IntensityLevel.JOGGING -> AudioFile("${language}_type_run")
                IntensityLevel.RECOVERY -> AudioFile("${language}_type_zone1")
                IntensityLevel.ENDURANCE -> AudioFile("${language}_type_zone2")
                IntensityLevel.INTENSIVE -> AudioFile("${language}_type_zone3")
                IntensityLevel.INTERVAL -> AudioFile("${language}_type_zone4")
                IntensityLevel.RESISTANCE -> AudioFile("${language}_type_zone5")
                else -> null
            }
            audioFile?.let { listOf(it) }
        } ?: emptyList()
    }

    private fun getSegmentMinHeart(trainingSession: ITrainingSession): List<AudioFile> {
        // Heart rates come from the user's heart zones for the next segment's intensity and are
        // spoken as bare numbers with no unit file.
        return trainingSession.nextSegment?.let {
            getHeartBeatParts(
                HeartZonesUtil.getMinHeartRateForUser(
                    it.intensityLevel
                )
            )
        } ?: emptyList()
    }

    private fun getSegmentMaxHeart(trainingSession: ITrainingSession): List<AudioFile> {
        return trainingSession.nextSegment?.let {
            getHeartBeatParts(
                HeartZonesUtil.getMaxHeartRateForUser(
                    it.intensityLevel
                )
            )
        } ?: emptyList()
    }

    private fun getRandomTip(): List<AudioFile> {
        // Random.nextInt needs a positive bound, so a count of 0 gives no tip instead of an
        // exception.
        return if (numberOfFiles > 0) {
            val rand = Random()
            // Tip numbers start at 1000: with numberOfFiles 3 the file number is 1000, 1001 or
            // 1002.
            val fileIdx = rand.nextInt(numberOfFiles) + 1000
            listOf(AudioFile("${language}_sentence_${fileIdx}_part1"))
        } else emptyList()
    }

    /**
     * Speed as number parts followed by the km/h unit file; about 1 km/h uses a single file.
     */
    private fun getSpeedParts(speedInKmh: Float): List<AudioFile> {
        val parts = mutableListOf<AudioFile>()
        // Speeds from 1.0 to 1.1 inclusive use the single singular unit file and no number file.
        if (speedInKmh in 1.0..1.1) {
            parts.add(AudioFile("${language}_unit_kmh_1"))
        } else {
            parts.addAll(getNumberParts(speedInKmh, WordGender.Word.KMH))
            parts.add(AudioFile("${language}_unit_kmh"))
        }

        return parts
    }

    private fun getTimeParts(timeInSeconds: Int): List<AudioFile> {
        // Integer division: 125 seconds gives 2 minutes and 5 seconds, spoken as 2, minutes unit,
        // 5, seconds unit.
        val minutes = timeInSeconds / 60
        val seconds = timeInSeconds % 60

        val minuteFile = when {
            // Exactly one minute uses the singular file with no number, and zero minutes adds
            // nothing, so a total of 0 seconds returns an empty list.
            minutes == 1 -> listOf(AudioFile("${language}_unit_minutes_1"))
            minutes != 0 -> {
                val list = getNumberParts(minutes, WordGender.Word.MINUTE).toMutableList()
                list.add(AudioFile("${language}_unit_minutes"))
                list
            }
            else -> listOf()
        }

        val secondFile = when {
            // Exactly one second uses the singular file in the same way.
            seconds == 1 -> listOf(AudioFile("${language}_unit_seconds_1"))
            seconds != 0 -> {
                val list = getNumberParts(seconds, WordGender.Word.SECOND).toMutableList()
                list.add(AudioFile("${language}_unit_seconds"))
                list
            }
            else -> listOf()
        }

        val totalParts = mutableListOf<AudioFile>()
        totalParts.addAll(minuteFile)
        totalParts.addAll(secondFile)
        return totalParts
    }

    /**
     * Calories as number parts followed by the kcal unit file.
     */
    private fun getKCalParts(calories: Int): List<AudioFile> {
        val parts = mutableListOf<AudioFile>()
        // KCAL is looked up in genders to decide between the male and female number files.
        parts.addAll(getNumberParts(calories, WordGender.Word.KCAL))
        parts.add(AudioFile("${language}_unit_kcal"))
        return parts
    }

    private fun getDistanceParts(distance: Int): List<AudioFile> {
        val parts = mutableListOf<AudioFile>()
        // Meters become kilometers: 2500 becomes 2.5, spoken as 2, decimal separator, 5, km unit.
        // Values from 1000 to 1100 use the singular km file.
        val distanceInKm = distance.toFloat() / 1000
        if (distanceInKm in 1.0..1.1) {
            parts.add(AudioFile("${language}_unit_km_1"))
        } else {
            parts.addAll(getNumberParts(distanceInKm, WordGender.Word.KILOMETER))
            parts.add(AudioFile("${language}_unit_km"))
        }

        return parts
    }

    private fun getHeartBeatParts(beats: Int): List<AudioFile> {
        val parts = mutableListOf<AudioFile>()
        // No unit file is appended, so only the number is spoken.
        parts.addAll(getNumberParts(beats, WordGender.Word.HEARTBEAT))
        return parts
    }

    private fun getNumberParts(number: Int, word: WordGender.Word): List<AudioFile> {
        return getNumberParts(number.toFloat(), word)
    }

    /**
     * Splits a number into audio files: up to 220 a single file, above that the hundreds
     * and the rest, followed by the decimal separator file and one decimal digit if present.
     */
    private fun getNumberParts(number: Float, word: WordGender.Word?): List<AudioFile> {
        val parts = mutableListOf<AudioFile>()
        // A word that has no entry in genders counts as male.
        val isFemale = if (word != null) isFemale(word) else false

        // Calculate parts
        val integerPart = number.toInt()
        // Only one decimal digit is kept, and it is truncated: 4.27 gives 2, and 2.04 gives 0, so
        // nothing is said after the integer.
        val decimalPart = ((number - integerPart) * 10).toInt()
        // For 324, hundreds is 300 and units is 24.
        val hundreds = integerPart / 100 * 100
        val units = integerPart % 100
        // addAnd tests only the integer part against the configured ranges. It matters only above
        // 220, when both hundreds and units are non-zero.
        val addAnd = rangesThatUseAnd.any { range -> range.contains(integerPart) }
        val useAndVariant = addAnd && !useSeparateAndFile
        val addSeparateAndFile = addAnd && useSeparateAndFile

        // Calculate number parts (e.g., three hundred and twenty four)
        if (!(integerPart > 220)) {
            // Up to 220 = a single audiofile
            parts.add(getNumberPart(integerPart, isFemale))
        } else if (hundreds != 0 && units != 0) {
            // [hundreds] [<and file>] [units]
            parts.add(getNumberPart(hundreds, isFemale, useAndVariant))
            // For 324 in an and-range, useSeparateAndFile gives 300, and-file, 24. Otherwise the
            // 300 file itself carries the _and suffix.
            if (addSeparateAndFile) parts.add(AudioFile("${language}_and"))
            parts.add(getNumberPart(units, isFemale))
        } else if (hundreds != 0) {
            // Round hundreds = [hundreds]
            parts.add(getNumberPart(hundreds, isFemale))
        } else {
            parts.add(getNumberPart(units, isFemale))
        }

        // Calculate decimal number part (e.g., four point two)
        if (decimalPart != 0) {
            // The separator file and the digit follow the integer part, so 4.2 is spoken as 4,
            // separator, 2.
            parts.add(AudioFile("${language}_var_decimalseparator"))
            // The decimal digit uses the same gender as the integer part.
            parts.add(getNumberPart(decimalPart, isFemale))
        }

        return parts
    }

    private fun getNumberPart(
        number: Int,
        useFemaleVariant: Boolean,
        withAnd: Boolean = false
    ): AudioFile {
        val and = if (withAnd) "_and" else ""
        // The _and suffix sits before _fem, so 300 gives num_300_and and num_300_and_fem after the
        // language prefix.
        val maleFilename = "${language}_num_${number}$and"
        val femaleFilename = "${language}_num_${number}${and}_fem"
        return if (useFemaleVariant) AudioFile(femaleFilename, maleFilename) else AudioFile(
            maleFilename
        )
    }

    private fun isFemale(word: WordGender.Word): Boolean {
        // If a word appears more than once in genders, the first entry decides.
        val wordGender = genders.firstOrNull { it.word == word }
        return wordGender?.gender == WordGender.Gender.FEMALE
    }
}
