/*
 * Callbacks a machine section uses to report a tap and a confirmed delete.
 */
package com.syrevel.servicetracker.machine.interfaces

import com.syrevel.servicetracker.machine.models.Machine

interface OnMachineItemInteractionListener {
    fun onMachineFragmentInteraction(item: Machine)
    fun deleteMachine(item: Machine, position: Int)
}
