/*
 * Usage units, each with an abbreviation for list rows and a capitalized display name.
 */
package com.syrevel.servicetracker.machine.models

enum class Metric(val value: String) {
    KILOMETRES("kilometres"),
    MILES("miles"),
    HOURS("hours");

    fun shortName(): String {
        return when(this) {
            KILOMETRES -> "km"
            MILES -> "m"
            HOURS -> "hrs"
        }
    }

    fun displayName(): String = value.capitalize()
}
