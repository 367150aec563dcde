/*
 * Records an earned award mapped by Gson from JSON, with an optional award and an optional run
 * session, and carries it between Android components as a Parcelable. createdAt is not stored as a
 * number: the API's text is kept and parsed through DateTimeUtil on each access.
 */
package be.meltemex.start2run.model

import android.os.Parcel
import android.os.Parcelable

import be.meltemex.start2run.utils.DateTimeUtil

import com.google.gson.annotations.SerializedName

data class EarnedAward(
        @SerializedName("id") val id: Int,
        @SerializedName("created_at")
        private val createdAtApiFormatted: String,
        @SerializedName("medal") val award: Award?,
        @SerializedName("training_session") val trainingSession: RunSession?
) : Parcelable {
    val createdAt: Long
        get() = DateTimeUtil.parseApiDate(createdAtApiFormatted)

    companion object {
        @JvmField
        val CREATOR = object: Parcelable.Creator<EarnedAward> {
            override fun createFromParcel(parcel: Parcel) = EarnedAward(
                    parcel.readInt(),
                    parcel.readString()!!,
                    if (parcel.readInt() == 0) null else Award.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else RunSession.CREATOR.createFromParcel(parcel)
            )

            override fun newArray(size: Int): Array<out EarnedAward?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents() =
            0

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeInt(id)
        writeString(createdAtApiFormatted)
        // Writes a 0 or 1 flag before each optional object so CREATOR can tell null from present.
        // CREATOR reads the flag and only then parses the nested object, which keeps the read
        // order matching this write order.
        if (award == null) {
            writeInt(0)
        } else {
            writeInt(1)
            award.writeToParcel(this, flags)
        }
        if (trainingSession == null) {
            writeInt(0)
        } else {
            writeInt(1)
            trainingSession.writeToParcel(this, flags)
        }
    }
}
