/*
 * Holds one training segment, built either from JSON through the Gson field names or from a stored
 * SegmentEntity. intensityWeight gives segments of either limit type a common scale for
 * comparison. writeToParcel and CREATOR must read and write the same fields in the same order for
 * a Segment to survive being passed as a Parcelable.
 */
package be.meltemex.start2run.model

import android.os.Parcel
import android.os.Parcelable
import be.meltemex.start2run.database.entities.SegmentEntity
import com.google.gson.annotations.SerializedName

data class Segment(
    @SerializedName("id") val id: Int,
    @SerializedName("type") val type: String,
    @SerializedName("limit_type") val limitType: LimitType,
    @SerializedName("limit") val limit: Int,
    @SerializedName("intensity_level") val intensityLevel: IntensityLevel,
    @SerializedName("weight") val weight: Int,
) : Parcelable {

    constructor(segmentEntity: SegmentEntity) : this(
        id = segmentEntity.id,
        type = segmentEntity.type,
        limitType = segmentEntity.limitType,
        limit = segmentEntity.limit,
        intensityLevel = segmentEntity.intensityLevel,
        weight = segmentEntity.weight,
    )

    /**
     * Weight used to compare segment intensities.
     * Time based segments use their limit as is.
     * Distance based segments convert given distance to approximate time.
     */
    val intensityWeight: Float
        get() = if (limitType == LimitType.TIME) {
            // For the distance branch, a limit of 3000 gives 3000 / 15 = 200, then times 3.6 =
            // 720, which compares directly with a time segment whose limit is 720.
            limit.toFloat()
        } else {
            (limit / AVERAGE_SPEED) * 3.6f
        }

    /**
     * The field order here must match createFromParcel exactly. The intensity level is stored by
     * its enum name and restored with valueOf, so renaming a constant breaks reading parcels
     * written with the old name.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(type)
        limitType.writeToParcel(parcel, flags)
        parcel.writeInt(limit)
        parcel.writeString(intensityLevel.name)
        parcel.writeInt(weight)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        /**
         * Only intensityWeight reads this, to turn a distance limit into a time-like number.
         */
        private const val AVERAGE_SPEED = 15 // km/h

        @JvmField
        val CREATOR: Parcelable.Creator<Segment> = object : Parcelable.Creator<Segment> {
            override fun createFromParcel(parcel: Parcel): Segment = Segment(
                parcel.readInt(),
                parcel.readString()!!,
                LimitType.CREATOR.createFromParcel(parcel),
                parcel.readInt(),
                IntensityLevel.valueOf(parcel.readString()!!),
                parcel.readInt()
            )

            override fun newArray(size: Int): Array<Segment?> = arrayOfNulls(size)
        }
    }
}
