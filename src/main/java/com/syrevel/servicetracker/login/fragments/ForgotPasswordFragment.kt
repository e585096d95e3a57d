/*
 * Lets a user request a password-reset email. The submit button is enabled only while the email
 * field holds a non-empty string matching the platform email pattern. A click hides the keyboard
 * and sends the address to the account service as a map under "email". A progress bar shows while
 * the request runs. Success shows a long toast and pops back to the previous screen. A server
 * error or a network failure shows a short toast and hides the bar.
 */
package com.syrevel.servicetracker.login.fragments

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.interfaces.hideSoftKeyboard
import com.syrevel.servicetracker.login.service.AccountService
import com.syrevel.servicetracker.networking.ServerResponse
import com.syrevel.servicetracker.networking.ServiceBuilder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPasswordFragment : Fragment() {

    private lateinit var loading: ProgressBar
    private lateinit var email: EditText
    private lateinit var submit: Button
    private lateinit var service: AccountService

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false)
        email = rootView.findViewById(R.id.email)
        submit = rootView.findViewById(R.id.login)
        loading = rootView.findViewById(R.id.loading)
        // context!! relies on the fragment being attached, which is the case during onCreateView.
        service = ServiceBuilder(context!!).buildService(AccountService::class.java)

        email.afterTextChanged {
            submit.isEnabled = (it.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(it).matches())
        }


        submit.setOnClickListener {
            hideSoftKeyboard(activity!!)
            submit(email.text.toString())
        }
        return rootView
    }

    private fun submit(email: String) {
        loading.visibility = View.VISIBLE
        val call = service.forgotPassword(mapOf("email" to email))
        call.enqueue(object : Callback<Void> {
            override fun onResponse(
                call: Call<Void>,
                response: Response<Void>
            ) {
                if (response.isSuccessful) {
                    Toast.makeText(
                        context ?: return,
                        R.string.reset_password_email_sent,
                        Toast.LENGTH_LONG
                    )
                        .show()
                    findNavController().popBackStack()
                } else {
                    // Error bodies are parsed as ServerResponse, and their message field is shown
                    // in a short toast. A body that is not JSON, such as a proxy's error page,
                    // shows the generic server error.
                    val error = ServerResponse.from(response.errorBody())
                    Toast.makeText(context ?: return, error?.message ?: getString(R.string.server_error), Toast.LENGTH_SHORT)
                        .show()
                }
                // Reached only when a context was present. In the success branch, the bar is
                // hidden after popBackStack has already run.
                loading.visibility = View.GONE
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Toast.makeText(
                    context ?: return, R.string.server_error,
                    Toast.LENGTH_SHORT
                )
                    .show()
                loading.visibility = View.GONE
            }

        })
    }

}
