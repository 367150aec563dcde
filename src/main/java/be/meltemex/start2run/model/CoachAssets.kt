/*
 * Holds the image references for a coach's theme, which Gson fills from JSON, and flattens them
 * into a Parcel for passing between Android components. Four single strings come first, then two
 * string lists. CREATOR reads them back in the same order that writeToParcel writes them.
 */
package be.meltemex.start2run.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class CoachAssets(
        @SerializedName("avatar_coach") val avatar: String,
        @SerializedName("background_onboarding") val onboardingBackground: String,
        @SerializedName("background_header") val header: String,
        @SerializedName("placeholder_run") val runPlaceholder: String,
        @SerializedName("coach_share_images") val coachShareList: List<String>,
        @SerializedName("generic_share_images") val genericShareList: List<String>
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object: Parcelable.Creator<CoachAssets> {
            // createStringArrayList rebuilds each list that writeStringList wrote with its length
            // ahead of the items. Reading a list at the wrong position would misread every later
            // field.
            override fun createFromParcel(input: Parcel) = CoachAssets(
                    input.readString()!!,
                    input.readString()!!,
                    input.readString()!!,
                    input.readString()!!,
                    input.createStringArrayList()!!,
                    input.createStringArrayList()!!
            )

            override fun newArray(size: Int): Array<CoachAssets?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents() =
            0

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeString(avatar)
        writeString(onboardingBackground)
        writeString(header)
        writeString(runPlaceholder)
        writeStringList(coachShareList)
        writeStringList(genericShareList)
    }
}
