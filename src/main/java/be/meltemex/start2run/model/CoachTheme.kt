/*
 * Wraps a coach's assets so Gson can map the nested JSON assets object, and parcels itself by
 * handing all the work to CoachAssets.
 */
package be.meltemex.start2run.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class CoachTheme(
        @SerializedName("assets") val assets: CoachAssets
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object: Parcelable.Creator<CoachTheme> {
            override fun createFromParcel(input: Parcel): CoachTheme {
                return CoachTheme(CoachAssets.CREATOR.createFromParcel(input))
            }

            override fun newArray(size: Int): Array<CoachTheme?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes nothing of its own, so the theme's parcel bytes are exactly those of its assets,
     * which CREATOR reads back directly.
     */
    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        assets.writeToParcel(out, flags)
    }
}
