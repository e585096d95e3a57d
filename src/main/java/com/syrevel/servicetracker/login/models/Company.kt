/*
 * Immutable pair of company id and name; data class equality compares both fields.
 */
package com.syrevel.servicetracker.login.models

data class Company(
    val id: String,
    val name: String
)
