package com.syrevel.servicetracker.networking

import android.content.Context
import androidx.core.content.ContextCompat
import com.google.gson.GsonBuilder
import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.utils.SharedPreferences
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the app's Retrofit services against the backend named by R.string.base_url. Callbacks run
 * on the main thread, and every call carries the stored token, read when the call is made.
 */
class ServiceBuilder(context: Context) {

    private val retrofit: Retrofit

    init {
        val sharedPreferences = SharedPreferences(context)
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = sharedPreferences.getValue("token")
                val request = if (token == null) chain.request() else
                    chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                chain.proceed(request)
            }
            .build()
        retrofit = Retrofit.Builder()
            .baseUrl(context.getString(R.string.base_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setDateFormat(DATE_FORMAT).create()))
            .callbackExecutor(ContextCompat.getMainExecutor(context))
            .build()
    }

    fun <T> buildService(service: Class<T>): T = retrofit.create(service)

    companion object {
        /**
         * The one form in which dates travel, shared with the backend.
         */
        const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    }
}
