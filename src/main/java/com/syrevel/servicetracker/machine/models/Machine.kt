/*
 * Serializable machine record whose derived lastService and dueIn come from its interval, usage
 * and service list.
 */
package com.syrevel.servicetracker.machine.models

import com.google.gson.Gson
import com.syrevel.servicetracker.filters.models.Filter
import com.syrevel.servicetracker.maintenance.models.Service

import java.io.Serializable
import java.util.Date

class Machine : Serializable {
    var id: String = ""
    var name: String = ""
    var serviceInterval: Int = 0
    var type: MachineType = MachineType.OTHER
    var currentUsage: Int = 0
    var metric: Metric = Metric.MILES
    var nextServiceDueDate: Date? = null
    var services: List<Service> = emptyList()
    var filters : List<Filter> = emptyList()

    /**
     * Round-trips through Gson JSON, so nested services and filters are new objects.
     */
    fun clone(): Machine {
        val json = Gson().toJson(this, Machine::class.java)
        return Gson().fromJson(json, Machine::class.java)
    }

    val lastService : Service?
        get() = when (services.size) {
                    0 -> null
                    else -> services.first()
                }

    /**
     * Usage left, floored at zero: interval 250, usage 1200, last service at 900 gives -50, so 0.
     */
    val dueIn : Int
        get() = (this.serviceInterval - (this.currentUsage - (this.lastService?.usageToDate ?: 0)))
                    .let { if(it >= 0) it else 0 }
}
