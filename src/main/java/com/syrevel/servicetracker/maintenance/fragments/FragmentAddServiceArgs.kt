/*
 * Passes the required Machine between navigation destinations by writing it into a Bundle and
 * reading it back. toBundle and fromBundle must agree on the "machine" key and on the two accepted
 * storage forms. The stored form depends on which interface Machine implements.
 */
package com.syrevel.servicetracker.maintenance.fragments

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.syrevel.servicetracker.machine.models.Machine
import java.io.Serializable

data class FragmentAddServiceArgs(val machine: Machine) : NavArgs {
    fun toBundle() = Bundle().apply {
        // Parcelable is checked first, so a Machine implementing both interfaces is stored as a
        // Parcelable.
        if (Parcelable::class.java.isAssignableFrom(Machine::class.java)) {
            putParcelable("machine", machine as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Machine::class.java)) {
            putSerializable("machine", machine as Serializable)
        } else {
            throw UnsupportedOperationException(
                Machine::class.java.name +
                        " must implement Parcelable or Serializable or must" +
                        " be an Enum."
            )
        }
    }

    companion object {
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle): FragmentAddServiceArgs {
            // The class loader lets the Bundle rebuild a parcelled Machine when it is read.
            bundle.classLoader = FragmentAddServiceArgs::class.java.classLoader
            if (!bundle.containsKey("machine")) {
                throw IllegalArgumentException("Required argument \"machine\" is missing and does not have an android:defaultValue")
            }
            if (!Parcelable::class.java.isAssignableFrom(Machine::class.java) &&
                !Serializable::class.java.isAssignableFrom(Machine::class.java)
            ) {
                throw UnsupportedOperationException(
                    Machine::class.java.name +
                            " must implement Parcelable or Serializable or must" +
                            " be an Enum."
                )
            }
            // The untyped get returns either stored form. A key that is present but holds null
            // fails here instead of at the missing-key check.
            val machine = bundle.get("machine") as Machine?
                ?: throw IllegalArgumentException("Argument \"machine\" is marked as non-null but was passed a null value.")
            return FragmentAddServiceArgs(machine)
        }
    }
}
