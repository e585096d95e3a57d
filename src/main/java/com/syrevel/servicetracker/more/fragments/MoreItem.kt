/*
 * One list row keyed by a MoreListKey name; toString returns only the title.
 */
package com.syrevel.servicetracker.more.fragments

data class MoreItem(val id: String, val content: String, val details: String) {
    override fun toString(): String = content
}
