/*
 * Builds the NavDirections for the three ways out of the login screen. Each companion factory
 * pairs an action id with its arguments. The reset and create-account actions put a "token" string
 * into the Bundle, and the forgot-password action carries none. LoginFragment passes null as the
 * create-account token.
 */
package com.syrevel.servicetracker.login.fragments

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.syrevel.servicetracker.R

/**
 * Navigation actions from the login screen; the private constructor stops instantiation.
 */
class LoginFragmentDirections private constructor() {
  /**
   * Its token is non-null, which is what ResetPasswordFragmentArgs.fromBundle requires on the
   * other side.
   */
  private data class ActionLoginStartToResetPasswordFragment(
    val token: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_login_start_to_resetPasswordFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("token", this.token)
      return result
    }
  }

  /**
   * A null token is still stored under "token", so the key is present and holds null.
   */
  private data class ActionLoginStartToCreateAccountFragment(
    val token: String?
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_login_start_to_createAccountFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("token", this.token)
      return result
    }
  }

  companion object {
    fun actionLoginStartToResetPasswordFragment(token: String): NavDirections =
        ActionLoginStartToResetPasswordFragment(token)

    fun actionLoginStartToCreateAccountFragment(token: String?): NavDirections =
        ActionLoginStartToCreateAccountFragment(token)

    /**
     * No arguments, so the library's plain action-only directions are enough.
     */
    fun actionLoginStartToForgotPasswordFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_login_start_to_forgotPasswordFragment)
  }
}
