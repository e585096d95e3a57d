/*
 * Carries a Service and a Machine between navigation destinations by packing both into a Bundle
 * and rebuilding them from one. toBundle and fromBundle use the same keys, "service" and
 * "machine", so a bundle written by one can be read by the other. Each value is stored as
 * Parcelable when its class implements that interface, and as Serializable otherwise. A class
 * implementing neither makes both directions throw UnsupportedOperationException. fromBundle needs
 * both keys present with non-null values.
 */
package com.syrevel.servicetracker.maintenance.fragments

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.syrevel.servicetracker.machine.models.Machine
import com.syrevel.servicetracker.maintenance.models.Service
import java.io.Serializable
import kotlin.jvm.JvmStatic

data class FragmentEditServiceArgs(
    val service: Service,
    val machine: Machine
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is checked first, so a type implementing both interfaces is always stored as
        // Parcelable.
        if (Parcelable::class.java.isAssignableFrom(Service::class.java)) {
            result.putParcelable("service", this.service as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Service::class.java)) {
            result.putSerializable("service", this.service as Serializable)
        } else {
            throw UnsupportedOperationException(Service::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }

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
        fun fromBundle(bundle: Bundle): FragmentEditServiceArgs {
            // Setting the class loader lets the bundle rebuild the app's own Parcelable classes
            // when they are read.
            bundle.setClassLoader(FragmentEditServiceArgs::class.java.classLoader)

            val service: Service?
            if (bundle.containsKey("service")) {
                if (!Parcelable::class.java.isAssignableFrom(Service::class.java) && !Serializable::class.java.isAssignableFrom(
                        Service::class.java)) {
                    throw UnsupportedOperationException(Service::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }

                // get returns the stored object whichever form toBundle used, so one cast covers
                // both Parcelable and Serializable storage.
                service = bundle.get("service") as Service?
                if (service == null) {
                    throw IllegalArgumentException("Argument \"service\" is marked as non-null but was passed a null value.")
                }
            } else {
                // A missing key and a key holding null both throw IllegalArgumentException, each
                // with its own message.
                throw IllegalArgumentException("Required argument \"service\" is missing and does not have an android:defaultValue")
            }

            val machine: Machine?
            if (bundle.containsKey("machine")) {
                if (!Parcelable::class.java.isAssignableFrom(Machine::class.java) && !Serializable::class.java.isAssignableFrom(
                        Machine::class.java)) {
                    throw UnsupportedOperationException(Machine::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                } else {
                    machine = bundle.get("machine") as Machine?
                    if (machine == null) {
                        throw IllegalArgumentException("Argument \"machine\" is marked as non-null but was passed a null value.")
                    } else {
                        // This is the only place the args are built: service is already known to
                        // be non-null, and machine has just passed its checks.
                        return FragmentEditServiceArgs(service, machine)
                    }
                }
            } else {
                throw IllegalArgumentException("Required argument \"machine\" is missing and does not have an android:defaultValue")
            }
        }
    }
}
