/*
 * Carries a heart rate monitor's address and name between Android components as a Parcelable, so a
 * selected device can be passed in an Intent or Bundle.
 */
package be.meltemex.start2run.model

import android.os.Parcel
import android.os.Parcelable

data class HeartRateMonitorDevice(val address: String, val name: String) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HeartRateMonitorDevice> =
            object : Parcelable.Creator<HeartRateMonitorDevice> {
                override fun createFromParcel(parcel: Parcel): HeartRateMonitorDevice =
                    HeartRateMonitorDevice(parcel.readString(), parcel.readString())

                override fun newArray(size: Int): Array<HeartRateMonitorDevice?> = arrayOfNulls(size)
            }
    }

    /**
     * Writes address then name; createFromParcel reads two strings back by position, so both sides
     * must keep this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address)
        parcel.writeString(name)
    }

    override fun describeContents(): Int = 0
}
