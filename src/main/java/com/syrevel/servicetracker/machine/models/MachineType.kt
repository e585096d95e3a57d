/*
 * Machine kinds with lowercase values; displayName capitalizes the first letter, e.g.
 * "loadingshovel" becomes "Loadingshovel".
 */
package com.syrevel.servicetracker.machine.models

enum class MachineType(val value: String) {
    TRUCK("truck"),
    LOADINGSHOVEL("loadingshovel"),
    EXCAVATOR("excavator"),
    DUMPER("dumper"),
    CRUSHER("crusher"),
    SCREENER("screener"),
    GENERATOR("generator"),
    BOBCAT("bobcat"),
    OTHER("other");

    fun displayName(): String = value.capitalize()
}
