/*
 * Builds the navigation actions that lead from the machine detail screen to the service list and
 * to the add-service screen, each carrying the chosen Machine. The private constructor leaves the
 * companion functions as the only entry point. Each function returns a NavDirections whose action
 * ID selects the graph edge and whose argument Bundle holds the machine under "machine". The
 * encoding matches MachineDetailFragmentArgs.toBundle.
 */
package com.syrevel.servicetracker.machine.fragments

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.machine.models.Machine
import java.io.Serializable

class MachineDetailFragmentDirections private constructor() {
  companion object {
    fun actionMachineDetailFragmentToServiceListFragment(machine: Machine): NavDirections =
        ActionMachineDetailFragmentToServiceListFragment(machine)

    fun actionMachineDetailFragmentToFragmentAddService(machine: Machine): NavDirections =
        ActionMachineDetailFragmentToFragmentAddService(machine)
  }

  /**
   * As a data class, two actions built with equal machines compare equal.
   */
  private data class ActionMachineDetailFragmentToServiceListFragment(
    val machine: Machine
  ) : NavDirections {
    /**
     * This resource ID must name an action in the navigation graph, or navigating with it fails.
     */
    override fun getActionId(): Int = R.id.action_machineDetailFragment_to_serviceListFragment

    @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
      val result = Bundle()
      // Parcelable takes priority over Serializable here as well, so the receiving side sees the
      // same encoding in both cases.
      if (Parcelable::class.java.isAssignableFrom(Machine::class.java)) {
        result.putParcelable("machine", this.machine as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(Machine::class.java)) {
        result.putSerializable("machine", this.machine as Serializable)
      } else {
        throw UnsupportedOperationException(Machine::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  /**
   * Differs from the service-list action only in the action ID it reports.
   */
  private data class ActionMachineDetailFragmentToFragmentAddService(
    val machine: Machine
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_machineDetailFragment_to_fragmentAddService

    @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
      val result = Bundle()
      if (Parcelable::class.java.isAssignableFrom(Machine::class.java)) {
        result.putParcelable("machine", this.machine as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(Machine::class.java)) {
        result.putSerializable("machine", this.machine as Serializable)
      } else {
        // Thrown only when the arguments are requested, typically during navigation, not when the
        // action object is created.
        throw UnsupportedOperationException(Machine::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }
}
