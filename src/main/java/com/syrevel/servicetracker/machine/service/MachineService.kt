/*
 * Declares Retrofit calls to list, save and delete a company's machines; each returns an
 * unexecuted Call the caller must enqueue or execute.
 */
package com.syrevel.servicetracker.machine.service

import com.syrevel.servicetracker.machine.models.Machine
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Keeps generic types like List<Machine> without wildcards in Java signatures, which Retrofit
 * needs.
 */
@JvmSuppressWildcards
interface MachineService {

    /**
     * The leading slash resolves from the host root; save and delete resolve against the base URL
     * path.
     */
    @GET("/company/{companyId}/machine")
    fun machines(@Path("companyId") companyId : String) : Call<List<Machine>>

    @POST("company/{companyId}/machine")
    fun save(@Path("companyId") companyId: String, @Body machine : Machine) : Call<Machine>

    @DELETE("company/{companyId}/machine/{machineId}")
    fun delete(@Path("companyId") companyId: String, @Path("machineId") machineId : String) : Call<Map<String, String>>

}
