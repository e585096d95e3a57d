package com.syrevel.servicetracker.networking

/**
 * The backend's plain answer, and the body of its errors.
 */
data class ServerResponse(val message: String?)
