/*
 * Callback contract that receives the User an item interaction concerns.
 */
package com.syrevel.servicetracker.users.interfaces

import com.syrevel.servicetracker.users.models.User

interface OnUserItemInteractionListener {
    fun onListFragmentInteraction(user: User)
}
