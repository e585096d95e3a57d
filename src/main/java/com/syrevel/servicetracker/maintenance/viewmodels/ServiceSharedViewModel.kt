/*
 * Keeps one Service in a ViewModel so screens can read it directly or observe it.
 */
package com.syrevel.servicetracker.maintenance.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.syrevel.servicetracker.maintenance.models.Service

class ServiceSharedViewModel : ViewModel() {
    var item: MutableLiveData<Service> = MutableLiveData()

    fun getItem(): Service? {
        return item.value
    }

    /**
     * Assigning value must happen on the main thread and notifies active observers.
     */
    fun setItem(item: Service) {
        this.item.value = item
    }
}
