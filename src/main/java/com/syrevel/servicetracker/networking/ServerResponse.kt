package com.syrevel.servicetracker.networking

import com.google.gson.Gson
import com.google.gson.JsonParseException
import okhttp3.ResponseBody

/**
 * The backend's plain answer, and the body of its errors.
 */
data class ServerResponse(val message: String?) {

    companion object {
        /**
         * The error body read as a ServerResponse, or null where it is not JSON, such as a proxy's
         * error page.
         */
        fun from(errorBody: ResponseBody?): ServerResponse? = try {
            Gson().fromJson(errorBody?.charStream(), ServerResponse::class.java)
        } catch (e: JsonParseException) {
            null
        }
    }
}
