/*
 * Filter categories, each carrying a lowercase value; displayName capitalizes its first letter.
 */
package com.syrevel.servicetracker.filters.models

enum class FilterType(val value:String) {
    AIR("air"),
    DIESEL("diesel"),
    HYDRAULIC("hydraulic"),
    OIL("oil"),
    OTHER("other");

    fun displayName(): String {
        return value.capitalize()
    }
}
