/*
 * Holds one training and its ordered segments, built from JSON or from a stored training joined
 * with its segments. The derived properties feed display and playback: stepping through segments,
 * chart bar heights per intensity, classifying the training as distance-based, and formatting its
 * limit. Several of them choose between the training's own limitType/limit and the segments'
 * shared limit fields, falling back to the segment side when the training's type is TIME or NONE.
 * writeToParcel and CREATOR share one layout in which nullable values carry a 0/1 presence flag
 * and the segment list is prefixed by its size.
 */
package be.meltemex.start2run.model

import android.os.Parcel
import android.os.Parcelable
import be.meltemex.start2run.database.model.TrainingWithSegments
import be.meltemex.start2run.extensions.formatDistance
import be.meltemex.start2run.extensions.formatNumber
import be.meltemex.start2run.utils.DateTimeUtil
import com.google.gson.annotations.SerializedName

data class Training(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String,
    @SerializedName("period") val period: Int,
    @SerializedName("limit_type") val limitType: LimitType,
    @SerializedName("limit") val limit: Int?,
    @SerializedName("segments_limit_type") val segmentsLimitType: LimitType,
    @SerializedName("segments_limit") val segmentsLimit: Int,
    @SerializedName("number") val number: Int,
    @SerializedName("audio_intro") val audioIntro: String?,
    @SerializedName("training_sessions_count") val trainingSessionsCount: Int,
    @SerializedName("completed_training_sessions_count") val completedTrainingSessionsCount: Int,
    @SerializedName("segments") val segments: List<Segment>,
    @SerializedName("scheme") val scheme: Scheme? = null,
) : Parcelable {

    /**
     * Stored data carries no session counts or scheme here, so both counts are 0 and scheme is
     * null. As a result, isCompletedOnce is always false for a training built this way.
     */
    constructor(
        trainingWithSegments: TrainingWithSegments
    ) : this(
        id = trainingWithSegments.training.id,
        name = trainingWithSegments.training.name,
        description = trainingWithSegments.training.description,
        period = trainingWithSegments.training.period,
        limitType = trainingWithSegments.training.limitType,
        limit = trainingWithSegments.training.limit,
        segmentsLimitType = trainingWithSegments.training.segmentsLimitType,
        segmentsLimit = trainingWithSegments.training.segmentsLimit,
        number = trainingWithSegments.training.number,
        audioIntro = trainingWithSegments.training.audioIntroUrl,
        trainingSessionsCount = 0,
        completedTrainingSessionsCount = 0,
        segments = trainingWithSegments.segments.map { Segment(it) },
    )

    /**
     * A null argument means no segment has started yet, so the first segment is returned. Passing
     * the last segment returns null.
     */
    fun getNextSegmentAfterSegment(segment: Segment?): Segment? {
        // indexOf uses data-class equality and finds the first equal segment. A segment not in the
        // list gives -1, so it also leads to the first segment.
        val currentIndex = if (segment == null) -1 else segments.indexOf(segment)
        return segments.getOrNull(currentIndex + 1)
    }

    /**
     * Limits are added regardless of each segment's limit type.
     */
    val segmentLimitValueTotal: Int
        get() = segments.sumOf { it.limit }

    /**
     * The level with the highest ordinal wins. A training with no segments reports JOGGING.
     */
    val intensityLevel: IntensityLevel
        get() = segments
            .map { it.intensityLevel }
            .maxByOrNull { it.ordinal } ?: IntensityLevel.JOGGING

    /**
     * Each distinct intensityWeight is mapped to a height, spaced evenly from minHeight to
     * maxHeight in ascending weight order. For example, weights 60, 120 and 720 with a range of 10
     * to 50 give a step of 20 and heights 10, 30 and 50.
     */
    fun getSegmentLineHeights(minHeight: Float, maxHeight: Float): Map<Float, Float> {
        // Determine steps between each segment weight
        val segmentWeights = segments.map { it.intensityWeight }.distinct().sorted()
        // With one distinct weight the step is 0, so that weight gets minHeight. With no segments
        // the map is empty.
        val steps = if (segmentWeights.size - 1 > 0) {
            (maxHeight - minHeight) / (segmentWeights.size - 1).toFloat()
        } else {
            0f
        }
        return mutableMapOf<Float, Float>().apply {
            segmentWeights.forEachIndexed { index, weight ->
                this[weight] =
                    minHeight +
                    (index.toFloat() * steps)
            }
        }
    }

    val formattedNumber: String
        get() = (number + 1).formatNumber()

    val isCompletedOnce: Boolean
        get() = completedTrainingSessionsCount > 0

    /**
     * A training counts as distance-based when its own limit is a distance, or when it has a time
     * or no limit but its segments are limited by distance.
     */
    val isDistanceTraining: Boolean
        get() =
            limitType == LimitType.DISTANCE ||
            // Segment based limits
            (
                (limitType == LimitType.TIME || limitType == LimitType.NONE) &&
                        segmentsLimitType == LimitType.DISTANCE
            )

    /**
     * Only returns true if the training has multiple segments and at least one of them
     * is distance based.
     */
    val isDistanceTrainingWithMultipleSegments: Boolean
        get() = segments.size > 1 && segments.any { it.limitType == LimitType.DISTANCE }

    /**
     * This follows the same conditions as isDistanceTraining. It yields 0 for non-distance
     * trainings and also when a distance limit is null.
     */
    val requiredDistance: Int
        get() = when {
            limitType == LimitType.DISTANCE -> limit ?: 0
            (limitType == LimitType.TIME || limitType == LimitType.NONE) &&
                    segmentsLimitType == LimitType.DISTANCE -> segmentsLimit
            else -> 0
        }

    /**
     * The unit comes from the training's limitType, or from the first segment's type when that is
     * NONE. The value, however, comes from the training's limit (null becomes 0) or from
     * segmentsLimit. A NONE training with no segments gets a null type and is formatted as time,
     * like every other non-distance case.
     */
    fun getFormattedLimit(shortVersion: Boolean = false) = if (limitType != LimitType.NONE) {
        limitType
    } else {
        segments.firstOrNull()?.limitType
    }.let { limitType ->
        val limitValue = if (this.limitType != LimitType.NONE) {
            this.limit ?: 0
        } else {
            segmentsLimit
        }
        if (limitType == LimitType.DISTANCE) {
            limitValue.formatDistance()
        } else {
            DateTimeUtil.formatSecondsToShortMinutes(limitValue, shortVersion)
        }
    }

    /**
     * The layout is: fixed fields, then a 0/1 flag followed by limit if present, then the segment
     * count followed by each segment, then a 0/1 flag followed by the scheme if present. CREATOR
     * reads it back in exactly this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeInt(period)
        limitType.writeToParcel(parcel, flags)
        if (limit == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(limit)
        }
        segmentsLimitType.writeToParcel(parcel, flags)
        parcel.writeInt(segmentsLimit)
        parcel.writeInt(number)
        // audioIntro may be null. It is written directly, and read back with a nullable readString
        // rather than a flag.
        parcel.writeString(audioIntro)
        parcel.writeInt(trainingSessionsCount)
        parcel.writeInt(completedTrainingSessionsCount)
        parcel.writeInt(segments.size)
        segments.forEach { segment ->
            segment.writeToParcel(parcel, flags)
        }
        if (scheme == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            scheme.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Training> = object : Parcelable.Creator<Training> {
            override fun createFromParcel(parcel: Parcel): Training {
                return Training(
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    LimitType.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    LimitType.CREATOR.createFromParcel(parcel),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readInt(),
                    mutableListOf<Segment>().apply {
                        // The count written by writeToParcel determines how many segments are read
                        // before the scheme flag.
                        repeat(parcel.readInt()) {
                            add(Segment.CREATOR.createFromParcel(parcel))
                        }
                    },
                    if (parcel.readInt() == 0) null else Scheme.CREATOR.createFromParcel(parcel),
                )
            }

            override fun newArray(size: Int): Array<Training?> {
                return arrayOfNulls(size)
            }
        }
    }
}
