/*
 * Holds one run session, with JSON field names given for Gson, and lets it be passed between
 * Android components as a Parcel. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. The nullable training and heart rates are preceded by a 0/1 presence
 * flag, and earned awards by their count. Training, EarnedAward and Coach write and read their own
 * parts through their CREATOR.
 */
package be.meltemex.start2run.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class RunSession(
    @SerializedName("id")
    val id: Int,

    @SerializedName("distance")
    val distance: Float,

    @SerializedName("effective_time")
    val effectiveTime: Long,

    @SerializedName("average_speed")
    val averageSpeed: Float,

    @SerializedName("calories")
    val calories: Int,

    @SerializedName("completed")
    val completed: Boolean,

    @SerializedName("started_at")
    val startedAt: String,

    @SerializedName("ended_at")
    val endedAt: String?,

    @SerializedName("trace")
    val traceUrl: String?,

    @SerializedName("heartbeat_trace")
    val heartbeatTrace: String?,

    @SerializedName("training")
    val training: Training?,

    @SerializedName("type")
    val type: String,

    @SerializedName("earned_medals")
    val earnedAwards: List<EarnedAward>,

    @SerializedName("deleted_at")
    val deletedAt: String?,

    @SerializedName("coach")
    val coach: Coach,

    @SerializedName("average_heartbeat")
    val averageHeartRate: Int?,

    @SerializedName("max_heartbeat")
    val maxHeartRate: Int?
) : Parcelable {

    /**
     * Rebuilds a session by reading values in the same order writeToParcel wrote them, so a
     * mismatch shifts every later read. startedAt and type are asserted non-null, so a null read
     * there throws.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readFloat(),
        source.readLong(),
        source.readFloat(),
        source.readInt(),
        0 != source.readInt(),
        source.readString()!!,
        source.readString(),
        source.readString(),
        source.readString(),
        if (0 == source.readInt()) null else be.meltemex.start2run.model.Training.CREATOR.createFromParcel(
            source
        ),
        source.readString()!!,
        kotlin.run {
            // Awards are written as a count followed by each award
            val size = source.readInt()
            // Presizing with the count avoids regrowth, and a count of 0 yields an empty list.
            ArrayList<be.meltemex.start2run.model.EarnedAward>(size).apply {
                for (i in 0 until size) {
                    add(be.meltemex.start2run.model.EarnedAward.CREATOR.createFromParcel(source))
                }
            }
        },
        source.readString(),
        be.meltemex.start2run.model.Coach.CREATOR.createFromParcel(source),
        if (0 == source.readInt()) null else source.readInt(),
        if (0 == source.readInt()) null else source.readInt()
    )

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int): Unit = with(dest) {
        writeInt(id)
        writeFloat(distance)
        writeLong(effectiveTime)
        writeFloat(averageSpeed)
        writeInt(calories)
        // Booleans are stored as 1 or 0, and the constructor treats any nonzero int as true.
        writeInt((if (completed) 1 else 0))
        writeString(startedAt)
        writeString(endedAt)
        writeString(traceUrl)
        writeString(heartbeatTrace)
        // Flag 0 marks an absent training and writes nothing else, while flag 1 is followed by the
        // training's own fields, matching the constructor's check.
        if (training == null) {
            writeInt(0)
        } else {
            writeInt(1)
            training.writeToParcel(this, flags)
        }
        writeString(type)
        // The count comes first so the constructor knows how many awards to read, for example 2
        // followed by two award payloads.
        writeInt(earnedAwards.size)
        for (award in earnedAwards) {
            award.writeToParcel(this, flags)
        }
        writeString(deletedAt)
        // Coach is non-null and written without a flag, so the constructor reads it directly.
        coach.writeToParcel(this, flags)
        // For example, a null average writes only 0, while 150 writes 1 then 150, so the reader
        // consumes one or two ints.
        if (averageHeartRate == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(averageHeartRate)
        }
        if (maxHeartRate == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(maxHeartRate)
        }
        // Ends the with block with Unit to match the declared return type.
        Unit
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RunSession> = object : Parcelable.Creator<RunSession> {
            override fun createFromParcel(source: Parcel): RunSession = RunSession(source)
            // arrayOfNulls gives a typed array of empty slots for the framework to fill.
            override fun newArray(size: Int): Array<RunSession?> = arrayOfNulls(size)
        }
    }
}
