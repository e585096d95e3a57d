package com.syrevel.servicetracker.more.models

/**
 * The ids of the More tab's items; their names are matched as strings.
 */
enum class MoreListKey {
    USER,
    COMPANY,
    APP_VERSION,
    CONTACT_US,
    LOGOUT
}
