/*
 * Declares Retrofit calls that create, replace and delete a machine's service records; each
 * returns an unexecuted Call the caller must enqueue or execute.
 */
package com.syrevel.servicetracker.maintenance.service

import com.syrevel.servicetracker.maintenance.models.Service
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface MaintenanceService {

    @POST("/machine/{machineId}/service")
    fun add(@Path("machineId") machineId: String, @Body service: Service): Call<Service>

    @PUT("/machine/{machineId}/service/{serviceId}")
    fun update(@Path("machineId") machineId: String, @Path("serviceId") serviceId: String, @Body service: Service): Call<Service>

    /**
     * With no leading slash, this path resolves against the base URL's path, unlike the two above.
     */
    @DELETE("service/{serviceId}")
    fun delete(@Path("serviceId") serviceId: String): Call<Void>
}
