/*
 * Immutable value grouping a Company with a person's names, login name, email and password.
 */
package com.syrevel.servicetracker.login.models

data class Account(
    val company: Company,
    val firstName: String,
    val lastName: String,
    val username: String,
    val email: String,
    val password: String
)
