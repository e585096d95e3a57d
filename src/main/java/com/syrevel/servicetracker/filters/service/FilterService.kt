package com.syrevel.servicetracker.filters.service

import com.syrevel.servicetracker.filters.models.Filter

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Retrofit interface for filter CRUD calls: listing and creating are scoped to a company, while
 * update and delete address one filter by id.
 */
interface FilterService {
    @GET("/company/{companyId}/filter")
    fun filters(@Path("companyId") companyId: String): Call<List<Filter>>

    @POST("/company/{companyId}/filter")
    fun save(@Path("companyId") companyId: String, @Body filter: Filter): Call<Filter>

    @PUT("/filter/{filterId}")
    fun update(@Path("filterId") filterId: String, @Body filter: Filter): Call<Filter>

    @DELETE("/filter/{filterId}")
    fun delete(@Path("filterId") filterId: String): Call<Void>
}
