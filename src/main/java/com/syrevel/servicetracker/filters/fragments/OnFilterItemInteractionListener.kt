/*
 * Receives a tapped filter, or a filter and row index confirmed for deletion.
 */
package com.syrevel.servicetracker.filters.fragments

import com.syrevel.servicetracker.filters.models.Filter

interface OnFilterItemInteractionListener {
    fun onFilterListFragmentInteraction(filter: Filter)
    fun onFilterListLongClickFragmentInteraction(filter: Filter, position: Int)
}
