/*
 * Value class holding the email and company an invite validation returns.
 */
package com.syrevel.servicetracker.users.models

data class UserInviteValidationResponse(val email: String, val companyId: String, val companyName: String)
