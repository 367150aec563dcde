/*
 * Holds one training scheme, filled by Gson from the JSON keys in its annotations and passed
 * between Android components as a Parcelable. writeToParcel writes the eight fields in constructor
 * order and CREATOR reads them back in that same order, so any field added or moved must change in
 * both places.
 */
package be.meltemex.start2run.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Scheme(@SerializedName("id")
                  val id: Int,
                  @SerializedName("name")
                  val name: String,
                  @SerializedName("description")
                  val description: String,
                  @SerializedName("condition")
                  val condition: String,
                  @SerializedName("period_type")
                  val periodType: PeriodType,
                  @SerializedName("uses_heart_rates")
                  val userHeartRates: Boolean,
                  @SerializedName("trainings_count")
                  val trainingCount: Int,
                  @SerializedName("completed_trainings_count")
                  val completedTrainingCount: Int) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel,
                               flags: Int) {
        out.writeInt(id)
        out.writeString(name)
        out.writeString(description)
        out.writeString(condition)
        // Stored by enum constant name, so valueOf on the reading side throws if the name no
        // longer matches a constant.
        out.writeString(periodType.name)
        // Written as 1 or 0, and the reader takes any nonzero int as true.
        out.writeInt(if (userHeartRates) 1 else 0)
        out.writeInt(trainingCount)
        out.writeInt(completedTrainingCount)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Scheme> = object : Parcelable.Creator<Scheme> {

            override fun createFromParcel(parcel: Parcel): Scheme {
                // Reads follow the write order: id, three strings, period name, flag, then the two
                // counts. Each !! throws if a string comes back null.
                return Scheme(parcel.readInt(),
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        PeriodType.valueOf(parcel.readString()!!),
                        parcel.readInt() != 0,
                        parcel.readInt(),
                        parcel.readInt())
            }

            override fun newArray(size: Int): Array<Scheme?> {
                return arrayOfNulls(size)
            }
        }
    }
}
