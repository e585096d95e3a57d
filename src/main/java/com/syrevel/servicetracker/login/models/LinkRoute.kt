/*
 * Two link kinds, each paired with a lowercase string held in value.
 */
package com.syrevel.servicetracker.login.models

enum class LinkRoute(val value: String) {
    RESET("reset"),
    INVITE("invite")
}
