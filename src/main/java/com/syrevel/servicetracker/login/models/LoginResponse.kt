/*
 * Holds the login reply with the user's identity, company and roles, plus a token that Gson reads
 * from the JSON key access_token.
 */
package com.syrevel.servicetracker.login.models

import com.google.gson.annotations.SerializedName
import com.syrevel.servicetracker.users.models.Role

data class LoginResponse(
    val userId: String,
    val username: String,
    val firstName: String,
    val lastName: String,
    @SerializedName("access_token")
    val accessToken: String,
    val companyId: String,
    val companyName: String,
    val roles: Set<Role>
)
