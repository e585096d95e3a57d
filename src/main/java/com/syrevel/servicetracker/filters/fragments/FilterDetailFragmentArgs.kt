/*
 * Carries the optional Filter that is passed to FilterDetailFragment and converts it to and from a
 * Bundle under the key "filter". It checks at runtime which serialization interface Filter
 * implements, trying Parcelable before Serializable. A type that implements neither throws
 * UnsupportedOperationException in both directions.
 */
package com.syrevel.servicetracker.filters.fragments

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import com.syrevel.servicetracker.filters.models.Filter

import java.io.Serializable

data class FilterDetailFragmentArgs(
    val filter: Filter?
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(Filter::class.java)) {
            result.putParcelable("filter", this.filter as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(Filter::class.java)) {
            result.putSerializable("filter", this.filter as Serializable?)
        } else {
            throw UnsupportedOperationException(Filter::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        @Suppress("CAST_NEVER_SUCCEEDS")
        fun fromBundle(bundle: Bundle): FilterDetailFragmentArgs {
            // Uses this class's loader so the bundle can rebuild the Filter class when it reads
            // the value.
            bundle.classLoader = FilterDetailFragmentArgs::class.java.classLoader
            val __filter : Filter?
            if (bundle.containsKey("filter")) {
                if (Parcelable::class.java.isAssignableFrom(Filter::class.java) ||
                        Serializable::class.java.isAssignableFrom(Filter::class.java)) {
                    __filter = bundle.get("filter") as Filter?
                } else {
                    throw UnsupportedOperationException(Filter::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"filter\" is missing and does not have an android:defaultValue")
            }
            return FilterDetailFragmentArgs(__filter)
        }
    }
}
