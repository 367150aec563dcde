/*
 * Models an award from the API via Gson and makes it Parcelable, writing fields in a fixed order
 * that the Parcel constructor reads back, with a nested Image and an optional EarnedAward.
 */
package be.meltemex.start2run.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Award(
    @SerializedName("id")
    val id: Int,

    @SerializedName("category")
    val category: Category,

    @SerializedName("title")
    val title: String,

    @SerializedName("description")
    val description: String,

    @SerializedName("image")
    val image: Image,

    @SerializedName("earned_medal")
    val earnedAward: EarnedAward?

) : Parcelable {

    /**
     * Reads in exactly the write order; the int before earnedAward is a presence flag, 0 meaning
     * null, and Category.valueOf throws if the stored name matches no constant.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        Category.valueOf(parcel.readString()!!),
        parcel.readString()!!,
        parcel.readString()!!,
        Image.CREATOR.createFromParcel(parcel),
        parcel.readInt().let { if (it == 0) null else EarnedAward.CREATOR.createFromParcel(parcel) }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(category.name)
        parcel.writeString(title)
        parcel.writeString(description)
        image.writeToParcel(parcel, flags)
        if (earnedAward == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            earnedAward.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcels store the constant's name, not apiValue.
     */
    enum class Category(val apiValue: String) {
        MILESTONE("milestones"),
        RECORD("records"),
        UNKNOWN("");
    }

    /**
     * Doubles as the CREATOR that Android looks up to rebuild an Award from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Award> {
        override fun createFromParcel(parcel: Parcel): Award {
            return Award(parcel)
        }

        override fun newArray(size: Int): Array<Award?> {
            return arrayOfNulls(size)
        }
    }
}
