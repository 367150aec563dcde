/*
 * Enumerates the limit kinds none, time and distance, each with an API string and a database
 * string, and lets a value travel in a Parcel.
 */
package be.meltemex.start2run.model

import android.os.Parcel
import android.os.Parcelable

enum class LimitType(val apiValue: String, val databaseValue: String) : Parcelable {
    NONE("none", "none"),
    TIME("time", "time"),
    DISTANCE("distance", "distance");

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LimitType> = object : Parcelable.Creator<LimitType> {
            override fun createFromParcel(parcel: Parcel): LimitType =
                    LimitType.valueOf(parcel.readString())

            override fun newArray(size: Int): Array<LimitType?> = arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes the constant name rather than apiValue because createFromParcel restores the
        // value with valueOf, which matches on the name.
        parcel.writeString(name)
    }

    override fun describeContents(): Int = 0
}
