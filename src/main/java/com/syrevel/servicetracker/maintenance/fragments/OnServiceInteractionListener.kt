/*
 * Callbacks that hand the affected Service to a listener for a service list fragment's plain and
 * long interactions.
 */
package com.syrevel.servicetracker.maintenance.fragments

import com.syrevel.servicetracker.maintenance.models.Service

interface OnServiceInteractionListener {
    fun onServiceListFragmentInteraction(service: Service)
    fun onServiceListFragmentLongInteraction(service: Service)
}
