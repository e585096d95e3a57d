/*
 * Models one service record of a machine, passed between Android components as a Parcel or a
 * Java-serialized object, and deep-copied through Gson. The Parcel constructor must read fields in
 * the same order writeToParcel writes them: id, date, type ordinal, usage.
 */
package com.syrevel.servicetracker.maintenance.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import java.io.Serializable
import java.util.Date

data class Service(var id: String? = "",
                   var servicedAt: Date = Date(),
                   var type: Type = Type.FULL,
                   var usageToDate: Int = 0) : Serializable, Parcelable {

    /**
     * Rebuilds a Service from a Parcel; a stored ordinal outside Type.values() throws here.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readSerializable() as Date,
            Type.values()[source.readInt()],
            source.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(id)
            writeSerializable(servicedAt)
            // Type is stored by ordinal, so reordering the enum constants changes how existing
            // parcels read back.
            writeInt(type.ordinal)
            writeInt(usageToDate)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Service> = object : Parcelable.Creator<Service> {
            override fun createFromParcel(source: Parcel): Service = Service(source)
            override fun newArray(size: Int): Array<Service?> = arrayOfNulls(size)
        }
    }

    // Deep copy through a JSON round trip
    fun clone(): Service {
        val serialized = Gson().toJson(this, Service::class.java)
        return Gson().fromJson<Service>(serialized, Service::class.java)
    }
}
