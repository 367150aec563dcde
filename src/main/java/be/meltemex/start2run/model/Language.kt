/*
 * Holds a language's id, display name and code, filled from JSON by Gson and passed between
 * Android components as a Parcelable.
 */
package be.meltemex.start2run.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Model for a Language
 */
data class Language(
        @SerializedName("id")
        val id: Int,
        @SerializedName("name")
        val name: String,
        @SerializedName("code")
        val languageCode: String
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Language> = object : Parcelable.Creator<Language> {
            override fun createFromParcel(parcel: Parcel): Language =
                    Language(parcel.readInt(), parcel.readString(), parcel.readString())

            override fun newArray(size: Int): Array<Language?> = arrayOfNulls(size)
        }
    }

    /**
     * Writes id as an int followed by the two strings; createFromParcel calls readInt and then
     * readString twice, and that read order must stay in step with this write order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(languageCode)
    }

    override fun describeContents(): Int = 0
}
