/*
 * Builds the navigation action that opens the service editor from the service list, carrying the
 * chosen service and machine as arguments. The constructor is private, so callers get the action
 * only from the companion factory. getArguments packs both models into a fresh Bundle each time it
 * is called, choosing Parcelable or Serializable by checking the model class at runtime.
 */
package com.syrevel.servicetracker.maintenance.fragments

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.machine.models.Machine
import com.syrevel.servicetracker.maintenance.models.Service
import java.io.Serializable

class ServiceListFragmentDirections private constructor() {
  private data class ActionServiceListFragmentToFragmentEditService(
    val service: Service,
    val machine: Machine
  ) : NavDirections {
    /**
     * The id must match an action declared in the navigation resources, or navigating with this
     * action fails.
     */
    override fun getActionId(): Int = R.id.action_serviceListFragment_to_fragmentEditService

      @Suppress("CAST_NEVER_SUCCEEDS")
      override fun getArguments(): Bundle {
        val result = Bundle()
        // Parcelable is tested before Serializable, so a type implementing both is stored as a
        // Parcelable under the "service" key, and the receiver must read it by that key.
        if (Parcelable::class.java.isAssignableFrom(Service::class.java)) {
          result.putParcelable("service", this.service as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Service::class.java)) {
          result.putSerializable("service", this.service as Serializable)
        } else {
          // Thrown while the Bundle is built, so a model that is neither Parcelable nor
          // Serializable fails at navigation time rather than at compile time.
          throw UnsupportedOperationException(Service::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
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
    fun actionServiceListFragmentToFragmentEditService(service: Service, machine: Machine):
        NavDirections = ActionServiceListFragmentToFragmentEditService(service, machine)
  }
}
