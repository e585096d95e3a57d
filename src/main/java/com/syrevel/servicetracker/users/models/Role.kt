/*
 * Gson maps the server's role strings onto these constants by SerializedName.
 */
package com.syrevel.servicetracker.users.models

import com.google.gson.annotations.SerializedName

enum class Role {

    @SerializedName("ROLE_ADMIN")
    ADMIN,

    @SerializedName("ROLE_USER")
    USER
}
