/*
 * Builds the navigation action from the filter list to the filter detail screen, carrying the
 * chosen filter under the "filter" key. Callers can only get one through the companion factory.
 */
package com.syrevel.servicetracker.filters.fragments

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.filters.models.Filter
import java.io.Serializable

class FilterListFragmentDirections private constructor() {
  companion object {
    fun actionNavigationFiltersToFilterDetailFragment(filter: Filter): NavDirections =
        ActionNavigationFiltersToFilterDetailFragment(filter)
  }

  private data class ActionNavigationFiltersToFilterDetailFragment(
    val filter: Filter
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_navigation_filters_to_filterDetailFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // Checked at run time: Parcelable is tried first and Serializable second. A Filter that is
      // neither throws when the arguments are read.
      if (Parcelable::class.java.isAssignableFrom(Filter::class.java)) {
        result.putParcelable("filter", this.filter as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(Filter::class.java)) {
        result.putSerializable("filter", this.filter as Serializable)
      } else {
        throw UnsupportedOperationException(Filter::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }
}
