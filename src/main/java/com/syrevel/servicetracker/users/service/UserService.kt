/*
 * Retrofit endpoint declarations for listing, inviting, validating and deleting users. Each method
 * only builds a Call, which the caller must execute or enqueue. Since each path starts with a
 * slash, Retrofit resolves it against the base URL's host root.
 */
package com.syrevel.servicetracker.users.service

import com.syrevel.servicetracker.networking.ServerResponse
import com.syrevel.servicetracker.users.models.User
import com.syrevel.servicetracker.users.models.UserInviteValidationResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface UserService {
    /**
     * Returns a mutable list so callers can edit the fetched users in place.
     */
    @GET("/company/{companyId}/user")
    fun users(@Path("companyId") companyId: String): Call<MutableList<User>>

    @POST("/user/invite")
    fun invite(@Body body: Map<String, String>): Call<Void>

    @POST("/user/validateInvite")
    fun validateInvite(@Body body: Map<String, String>): Call<UserInviteValidationResponse>

    @DELETE("/user/{userId}")
    fun delete(@Path("userId") userId: String): Call<ServerResponse>
}
