/*
 * Two service kinds; displayName capitalizes the value, so "full" shows as "Full".
 */
package com.syrevel.servicetracker.maintenance.models

enum class Type(val value: String) {
    FULL("full"),
    PART("part");

    fun displayName(): String {
        return this.value.capitalize()
    }
}
