/*
 * Carries the reset token that the reset screen needs and rebuilds it from the arguments Bundle,
 * rejecting a missing or null token.
 */
package com.syrevel.servicetracker.login.fragments

import android.os.Bundle
import androidx.navigation.NavArgs

data class ResetPasswordFragmentArgs(
    val token: String
) : NavArgs {
    companion object {
        /**
         * The "token" key must be present and hold a value; otherwise this throws
         * IllegalArgumentException.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle): ResetPasswordFragmentArgs {
            bundle.setClassLoader(ResetPasswordFragmentArgs::class.java.classLoader)
            if (!bundle.containsKey("token")) {
                throw IllegalArgumentException("Required argument \"token\" is missing and does not have an android:defaultValue")
            }
            // The key may be present but hold null, as when it was written from a nullable token;
            // that case fails here with its own message.
            val token = bundle.getString("token")
                ?: throw IllegalArgumentException("Argument \"token\" is marked as non-null but was passed a null value.")
            return ResetPasswordFragmentArgs(token)
        }
    }
}
