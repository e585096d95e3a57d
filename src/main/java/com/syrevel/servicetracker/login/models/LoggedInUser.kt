/*
 * A companion-held shared instance exposes a mutable user, null until something assigns it.
 */
package com.syrevel.servicetracker.login.models

import com.syrevel.servicetracker.users.models.User

class LoggedInUser {

    companion object {
        val instance: LoggedInUser = LoggedInUser()
    }

    var user: User? = null
}
