/*
 * Converts the one required argument of this destination, a Machine, to and from a Bundle.
 * toBundle stores it under the key "machine" as Parcelable or Serializable, depending on which
 * interface the Machine class implements. fromBundle reads the value back under the same key and
 * rejects a missing key or a null value.
 */
package com.syrevel.servicetracker.maintenance.fragments

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import com.syrevel.servicetracker.machine.models.Machine

import java.io.Serializable

data class ServiceListFragmentArgs(
    val machine: Machine
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is checked first, so a class implementing both interfaces is stored as
        // Parcelable.
        if (Parcelable::class.java.isAssignableFrom(Machine::class.java)) {
            result.putParcelable("machine", this.machine as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Machine::class.java)) {
            result.putSerializable("machine", this.machine as Serializable)
        } else {
            throw UnsupportedOperationException(Machine::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ServiceListFragmentArgs {
            // The class loader is set so the bundle can rebuild a Machine from this app's classes.
            bundle.classLoader = ServiceListFragmentArgs::class.java.classLoader
            val __machine : Machine?
            if (bundle.containsKey("machine")) {
                if (Parcelable::class.java.isAssignableFrom(Machine::class.java) || Serializable::class.java.isAssignableFrom(Machine::class.java)) {
                    // bundle.get returns the value in whichever form it was stored, and the cast
                    // recovers the Machine.
                    __machine = bundle.get("machine") as Machine?
                } else {
                    throw UnsupportedOperationException(Machine::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but holds null is rejected just like a missing key.
                if (__machine == null) {
                    throw IllegalArgumentException("Argument \"machine\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"machine\" is missing and does not have an android:defaultValue")
            }
            return ServiceListFragmentArgs(__machine)
        }
    }
}
