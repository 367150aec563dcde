/*
 * Holds the original, medium and small URLs of one image, read from JSON by Gson and passed
 * between Android components as a Parcelable.
 */
package be.meltemex.start2run.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Model for an Image
 */
data class Image(
        @SerializedName("original")
        val originalUrl: String,
        @SerializedName("medium")
        val mediumUrl: String,
        @SerializedName("small")
        val smallUrl: String
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Image> = object : Parcelable.Creator<Image> {
            override fun createFromParcel(parcel: Parcel): Image =
                    Image(parcel.readString(), parcel.readString(), parcel.readString())

            override fun newArray(size: Int): Array<Image?> = arrayOfNulls(size)
        }
    }

    /**
     * Writes the URLs as original, medium, small; createFromParcel reads them back by position, so
     * reordering either side would swap the URLs.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(originalUrl)
        parcel.writeString(mediumUrl)
        parcel.writeString(smallUrl)
    }

    override fun describeContents(): Int = 0
}
