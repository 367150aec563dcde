/*
 * Holds a coach record that Gson fills from the JSON keys named in SerializedName, and passes it
 * between Android components as a Parcelable. writeToParcel writes the fields in a fixed order and
 * nests the theme through its own writeToParcel. CREATOR reads them back in that same order, so
 * the two must always change together.
 */
package be.meltemex.start2run.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Coach(
        @SerializedName("id") val id: Int,
        @SerializedName("firstname") val firstName: String,
        @SerializedName("lastname") val lastName: String,
        @SerializedName("locale") val language: String,
        @SerializedName("theme") val theme: CoachTheme,
        @SerializedName("audio_base_url") val audioPackageBaseUrl: String,
        @SerializedName("audio_min_version") val audioPackageMinVersion: String
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object: Parcelable.Creator<Coach> {
            override fun createFromParcel(input: Parcel): Coach {
                // Reads values in exactly the order writeToParcel writes them. The theme is
                // rebuilt inline from the same parcel, so its bytes sit between the language and
                // the audio base URL.
                return Coach(
                        input.readInt(),
                        input.readString()!!,
                        input.readString()!!,
                        input.readString()!!,
                        CoachTheme.CREATOR.createFromParcel(input),
                        input.readString()!!,
                        input.readString()!!
                )
            }

            override fun newArray(size: Int): Array<Coach?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(firstName)
        out.writeString(lastName)
        out.writeString(language)
        theme.writeToParcel(out, flags)
        out.writeString(audioPackageBaseUrl)
        out.writeString(audioPackageMinVersion)
    }
}
