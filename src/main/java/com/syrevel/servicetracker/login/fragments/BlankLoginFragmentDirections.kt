/*
 * Supplies the single navigation action from the blank start screen to the login screen. The
 * private constructor leaves the companion factory as the only entry point.
 */
package com.syrevel.servicetracker.login.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.syrevel.servicetracker.R

class BlankLoginFragmentDirections private constructor() {
    companion object {
        fun actionBlankLoginFragmentToLoginStart(): NavDirections =
            ActionOnlyNavDirections(R.id.action_blankLoginFragment_to_login_start)
    }
}
