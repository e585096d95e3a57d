/*
 * Carries the create-account screen's token argument and converts it to and from a Bundle under
 * the key "token".
 */
package com.syrevel.servicetracker.login.fragments

import android.os.Bundle
import androidx.navigation.NavArgs

data class CreateAccountFragmentArgs(
    val token: String?
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("token", this.token)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CreateAccountFragmentArgs {
            bundle.setClassLoader(CreateAccountFragmentArgs::class.java.classLoader)
            val __token : String?
            if (bundle.containsKey("token")) {
                __token = bundle.getString("token")
            } else {
                throw IllegalArgumentException("Required argument \"token\" is missing and does not have an android:defaultValue")
            }
            return CreateAccountFragmentArgs(__token)
        }
    }
}
