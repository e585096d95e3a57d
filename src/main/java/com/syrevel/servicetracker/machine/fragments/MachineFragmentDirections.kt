/*
 * Builds the navigation action from the machine list to the machine detail screen, carrying the
 * machine in a Bundle under the key "machine". The constructor is private, so actions are created
 * only through the companion factory.
 */
package com.syrevel.servicetracker.machine.fragments

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavDirections

import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.machine.models.Machine

import java.io.Serializable

class MachineFragmentDirections private constructor() {
  private data class ActionNavigationMachinesToMachineDetailFragment(
    val machine: Machine
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_navigation_machines_to_machineDetailFragment

    /**
     * Parcelable is checked first, so it wins if Machine implements both; if it implements
     * neither, reading the arguments throws UnsupportedOperationException.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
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

  companion object {
    fun actionNavigationMachinesToMachineDetailFragment(machine: Machine): NavDirections =
        ActionNavigationMachinesToMachineDetailFragment(machine)
  }
}
