/*
 * Retrofit endpoints for authentication: login posts a string map, and validateToken sends no
 * body; both return a LoginResponse.
 */
package com.syrevel.servicetracker.login.service

import com.syrevel.servicetracker.login.models.LoginResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface LoginService {


    @POST("/api/login")
    fun login(@Body body: Map<String, String>): Call<LoginResponse>

    @GET("/api/validate")
    fun validateToken(): Call<LoginResponse>

}
