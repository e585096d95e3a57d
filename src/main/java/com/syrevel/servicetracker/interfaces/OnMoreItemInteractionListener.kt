/*
 * Lets a list's host receive the MoreItem a user interacted with.
 */
package com.syrevel.servicetracker.interfaces

import com.syrevel.servicetracker.more.fragments.MoreItem

interface OnMoreItemInteractionListener {
    fun onListFragmentInteraction(item: MoreItem)
}
