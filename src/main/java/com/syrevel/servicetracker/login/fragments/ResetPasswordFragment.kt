/*
 * Sets a new password from the token in a reset link. The password fields are checked locally
 * first, and only when they pass does it send the token and new password through AccountService.
 * On success it shows the server's message and pops back to the previous screen, which is the
 * login screen. An error reply shows the message parsed from the error body, or server_error when
 * that body cannot be parsed, and no reply at all shows server_error.
 */
package com.syrevel.servicetracker.login.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.interfaces.hideSoftKeyboard
import com.syrevel.servicetracker.login.service.AccountService
import com.syrevel.servicetracker.networking.ServerResponse
import com.syrevel.servicetracker.networking.ServiceBuilder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sets a new password with the token from a reset link, then returns to the login screen.
 */
class ResetPasswordFragment : Fragment() {

    /**
     * navArgs parses the arguments lazily, so a missing or null token throws the first time
     * resetPassword reads args.token, not when the screen opens.
     */
    private val args: ResetPasswordFragmentArgs by navArgs()

    private lateinit var password: EditText
    private lateinit var confirmPassword: EditText
    private lateinit var loading: ProgressBar
    private lateinit var service: AccountService

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_reset_password, container, false)
        password = view.findViewById(R.id.password)
        confirmPassword = view.findViewById(R.id.confirm_password)
        loading = view.findViewById(R.id.loading)
        service = ServiceBuilder(context!!).buildService(AccountService::class.java)

        // The button has the id login, which is reused here for submitting the reset.
        view.findViewById<Button>(R.id.login).setOnClickListener {
            hideSoftKeyboard(activity!!)
            // validate marks the failing field with its error and returns false, so no request is
            // sent.
            if (validate()) {
                resetPassword()
            }
        }
        return view
    }

    private fun resetPassword() {
        loading.visibility = View.VISIBLE
        // The token comes from the link and is sent back unchanged next to the new password.
        val body = mapOf("token" to args.token, "password" to password.text.toString())
        service.resetPassword(body).enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                if (response.isSuccessful) {
                    // The success text is whatever message the server returns; popBackStack then
                    // takes the user back to the login screen.
                    Toast.makeText(context ?: return, response.body()?.message, Toast.LENGTH_LONG).show()
                    findNavController().popBackStack()
                } else {
                    // A body that is not JSON, such as a proxy's error page, shows the generic error.
                    val errorResponse = ServerResponse.from(response.errorBody())
                    // ServerResponse.from returns null for a body that is not JSON, and the elvis
                    // operator then uses the generic string.
                    Toast.makeText(context ?: return, errorResponse?.message ?: getString(R.string.server_error), Toast.LENGTH_SHORT).show()
                }
                loading.visibility = View.GONE
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                loading.visibility = View.GONE
            }
        })
    }

    /**
     * The password rule and messages of account creation.
     */
    private fun validate(): Boolean {
        // The anchors make containsMatchIn test the whole text: six or more letters and digits
        // only, with at least one letter and one digit, enforced by the lookaheads. For example,
        // abcdef fails for lack of a digit, abc12! fails on the punctuation mark, and newpass2
        // passes.
        if (!"^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,}$".toRegex().containsMatchIn(password.text)) {
            password.error = "Password must be more than 6 characters, with at least one character and one numeric character"
            return false
        }

        // Reached only once the password itself passes, so at most one field shows an error at a
        // time.
        if (password.text.toString() != confirmPassword.text.toString()) {
            confirmPassword.error = "Passwords do not match"
            return false
        }

        return true
    }
}
