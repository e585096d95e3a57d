/*
 * Lets a user sign in and offers the ways on to a forgotten password or a new account. A tap on
 * login hides the keyboard and sends the typed username and password through LoginService. A
 * successful reply stores the token in SharedPreferences and fills the shared LoggedInUser. It
 * then starts BottomNavActivity and finishes the host activity. A refused reply shows
 * login_failed, and no reply at all shows server_error. The other two buttons only navigate,
 * through LoginFragmentDirections.
 */
package com.syrevel.servicetracker.login.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.syrevel.servicetracker.BottomNavActivity
import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.interfaces.hideSoftKeyboard
import com.syrevel.servicetracker.login.models.LoggedInUser
import com.syrevel.servicetracker.login.models.LoginResponse
import com.syrevel.servicetracker.login.service.LoginService
import com.syrevel.servicetracker.networking.ServiceBuilder
import com.syrevel.servicetracker.users.models.User
import com.syrevel.servicetracker.utils.SharedPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The login screen: a username and password, and the ways on to forgotten passwords and new
 * accounts.
 */
class LoginFragment : Fragment() {

    /**
     * Bound in onCreateView; the lateinit fields throw if anything reads them before the view is
     * created.
     */
    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var loading: ProgressBar
    private lateinit var loginService: LoginService

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_login, container, false)

        username = view.findViewById(R.id.username)
        password = view.findViewById(R.id.password)
        loading = view.findViewById(R.id.loading)
        // ServiceBuilder adds the stored token to each call and delivers callbacks on the main
        // thread, so the callbacks below may touch views directly; context!! throws if the
        // fragment is not attached.
        loginService = ServiceBuilder(context!!).buildService(LoginService::class.java)

        // The fields are read when the button is tapped, not when the listener is set, so edits
        // made before the tap are what is sent.
        view.findViewById<Button>(R.id.login).setOnClickListener {
            hideSoftKeyboard(activity!!)
            login(username.text.toString(), password.text.toString())
        }
        view.findViewById<Button>(R.id.forgot_password).setOnClickListener {
            findNavController().navigate(LoginFragmentDirections.actionLoginStartToForgotPasswordFragment())
        }
        // No token: the new account makes a new company
        view.findViewById<Button>(R.id.create_account).setOnClickListener {
            findNavController().navigate(LoginFragmentDirections.actionLoginStartToCreateAccountFragment(null))
        }
        return view
    }

    /**
     * Stores the returned token and user, then opens the main screen and closes this activity with
     * RESULT_OK.
     */
    private fun login(username: String, password: String) {
        // The spinner stays visible until one of the two callbacks hides it.
        loading.visibility = View.VISIBLE
        // The map becomes the request body, with these two keys as its field names.
        val body = mapOf("username" to username, "password" to password)

        // enqueue returns at once; the reply may come after the user has pressed Back and the
        // fragment has been detached.
        loginService.login(body).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                if (response.isSuccessful) {
                    // A successful login is assumed to carry a body; a successful reply without
                    // one throws here.
                    val loginResponse = response.body()!!
                    // A null context means the fragment has been detached, so the callback returns
                    // before storing anything or touching the screen; the token is stored first so
                    // that ServiceBuilder attaches it to the calls the main screen makes.
                    SharedPreferences(context ?: return).save("token", loginResponse.accessToken)
                    // LoggedInUser.instance is one shared holder, and other screens read the user
                    // from it, such as the company name and roles.
                    LoggedInUser.instance.user = User(
                        loginResponse.userId,
                        loginResponse.firstName,
                        loginResponse.lastName,
                        loginResponse.companyId,
                        loginResponse.companyName,
                        loginResponse.roles
                    )
                    // The main screen is started before this activity finishes, and RESULT_OK
                    // tells whoever started this activity that the login succeeded.
                    startActivity(Intent(activity!!, BottomNavActivity::class.java))
                    activity!!.setResult(Activity.RESULT_OK)
                    activity!!.finish()
                } else {
                    // The server answered with an error status, such as for a wrong password.
                    Toast.makeText(context ?: return, R.string.login_failed, Toast.LENGTH_SHORT).show()
                }
                // Reached on both branches unless the context check above has already returned.
                loading.visibility = View.GONE
            }

            // No reply at all, for example when the server cannot be reached.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                loading.visibility = View.GONE
            }
        })
    }
}

/**
 * Calls afterTextChanged with the field's new text after each edit.
 */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    // Only afterTextChanged forwards the text; the other two callbacks are left empty.
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    })
}
