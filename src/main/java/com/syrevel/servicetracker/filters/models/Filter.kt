/*
 * Holds one filter's data with non-null defaults, and can make an independent copy.
 */
package com.syrevel.servicetracker.filters.models

import com.google.gson.Gson

import java.io.Serializable

class Filter : Serializable {

    var id: String = ""
    var code: String = ""
    var amountUsed: Int = 0
    var comment: String = ""
    var type: FilterType =  FilterType.OTHER

    // Deep copy via a JSON round trip
    public fun clone(): Filter {
        // Serializes with Gson, then parses the JSON into a new Filter instance.
        val json = Gson().toJson(this, Filter::class.java)
        return Gson().fromJson(json, Filter::class.java)
    }
}
