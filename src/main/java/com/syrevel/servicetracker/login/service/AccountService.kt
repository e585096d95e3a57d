/*
 * Retrofit endpoints for account management: create posts an Account and returns the created User,
 * forgotPassword expects no response body, and resetPassword returns a ServerResponse. Each
 * returns a Call that runs only when executed or enqueued.
 */
package com.syrevel.servicetracker.login.service

import com.syrevel.servicetracker.login.models.Account
import com.syrevel.servicetracker.networking.ServerResponse
import com.syrevel.servicetracker.users.models.User
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface AccountService {

    @POST("/account/")
    fun create(@Body body : Account) : Call<User>

    @POST("/account/forgotPassword")
    fun forgotPassword(@Body body: Map<String, String>) : Call<Void>

    @POST("/account/resetPassword")
    fun resetPassword(@Body body: Map<String, String>) : Call<ServerResponse>
}
