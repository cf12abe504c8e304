/*
 * Holds a named sales time with a commission and integer multiplier, and lets Android pass it
 * between components through a Parcel.
 */
package com.synerel.two_d_online

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class SalesTime(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val commission: Double,
    val multiplier: Int
) : Parcelable {

    /**
     * Order must match createFromParcel, which reads values by position; the stored id is restored
     * there rather than regenerated.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeDouble(commission)
        parcel.writeInt(multiplier)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<SalesTime> {
        override fun createFromParcel(parcel: Parcel): SalesTime {
            return SalesTime(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readInt()
            )
        }

        /**
         * Sized null-filled array for Parcelable array unmarshalling.
         */
        override fun newArray(size: Int): Array<SalesTime?> {
            return arrayOfNulls(size)
        }
    }
}
