/*
 * Packs and unpacks the one required Machine argument of the machine detail screen through an
 * Android Bundle under the key "machine". toBundle stores it as Parcelable or Serializable,
 * depending on which interface Machine implements. fromBundle reads it back and throws when the
 * entry is missing or null, so both methods must use the same key.
 */
package com.syrevel.servicetracker.machine.fragments

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.syrevel.servicetracker.machine.models.Machine
import java.io.Serializable

data class MachineDetailFragmentArgs(
  val machine: Machine
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is checked first, so a Machine that implements both interfaces is stored as a
    // Parcelable.
    if (Parcelable::class.java.isAssignableFrom(Machine::class.java)) {
      result.putParcelable("machine", this.machine as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(Machine::class.java)) {
      result.putSerializable("machine", this.machine as Serializable)
    } else {
      // Reached only when Machine implements neither interface, so the failure surfaces when the
      // bundle is built.
      throw UnsupportedOperationException(Machine::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): MachineDetailFragmentArgs {
      // The bundle's class loader is set before any read so that a stored Machine can be rebuilt
      // with this app's classes.
      bundle.classLoader = MachineDetailFragmentArgs::class.java.classLoader
      val __machine : Machine?
      if (bundle.containsKey("machine")) {
        if (Parcelable::class.java.isAssignableFrom(Machine::class.java) ||
            Serializable::class.java.isAssignableFrom(Machine::class.java)) {
          __machine = bundle.get("machine") as Machine?
        } else {
          throw UnsupportedOperationException(Machine::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A key that is present but holds null is rejected, because the machine property is
        // non-null.
        if (__machine == null) {
          throw IllegalArgumentException("Argument \"machine\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"machine\" is missing and does not have an android:defaultValue")
      }
      return MachineDetailFragmentArgs(__machine)
    }
  }
}
