/*
 * Holds one selected Machine in LiveData so screens sharing this ViewModel can observe it.
 */
package com.syrevel.servicetracker.machine.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.syrevel.servicetracker.machine.models.Machine

class MachineSharedViewModel : ViewModel() {

    var item: MutableLiveData<Machine> = MutableLiveData()

    fun getItem(): Machine? {
        return item.value
    }

    fun setItem(item: Machine) {
        // Setting value must run on the main thread and notifies active observers.
        this.item.value = item
    }
}
