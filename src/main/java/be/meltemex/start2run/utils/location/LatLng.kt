/*
 * Writes the two doubles in writeToParcel and reads them back in the same order in
 * createFromParcel, so a parcelled LatLng comes back with the same coordinates.
 */
package be.meltemex.start2run.utils.location

import android.os.Parcel
import android.os.Parcelable

/**
 * A position in degrees. The parcel holds latitude then longitude.
 */
data class LatLng(val latitude: Double, val longitude: Double) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LatLng> = object : Parcelable.Creator<LatLng> {
            override fun createFromParcel(parcel: Parcel): LatLng = LatLng(parcel.readDouble(), parcel.readDouble())

            override fun newArray(size: Int): Array<LatLng?> = arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
    }

    override fun describeContents(): Int = 0
}
