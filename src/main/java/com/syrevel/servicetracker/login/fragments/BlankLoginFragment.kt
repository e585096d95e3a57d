/*
 * Decides at launch whether the stored session is still valid. onCreateView fires a
 * token-validation request. On success, the response is turned into a User, which is stored in
 * LoggedInUser's shared instance. The bottom-navigation activity is then started, and the hosting
 * activity finishes with RESULT_OK. An error status or a network failure navigates to the login
 * screen instead. Both outcomes are posted to the UI thread through the hosting activity, so
 * neither runs if the fragment has no activity by then.
 */
package com.syrevel.servicetracker.login.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.syrevel.servicetracker.BottomNavActivity
import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.login.models.LoggedInUser
import com.syrevel.servicetracker.login.models.LoginResponse
import com.syrevel.servicetracker.login.service.LoginService
import com.syrevel.servicetracker.networking.ServiceBuilder
import com.syrevel.servicetracker.users.models.User
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BlankLoginFragment : Fragment() {

    private lateinit var service: LoginService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The service is built here, before onCreateView calls validateToken, so the lateinit
        // field is set when the request starts.
        service = ServiceBuilder(context!!).buildService(LoginService::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_blank_login, container, false)
        validateToken()
        return rootView
    }

    fun validateToken() {
        val call = service.validateToken()
        call.enqueue(object : Callback<LoginResponse> {
            override fun onResponse(
                call: Call<LoginResponse>,
                response: Response<LoginResponse>
            ) {
                // Only 2xx statuses count as logged in. The body is read with !! for each field,
                // so a successful reply without a body throws here.
                if (response.isSuccessful) {
                    val loggedInUser = User(
                        id = response.body()!!.userId,
                        firstName = response.body()!!.firstName,
                        lastName = response.body()!!.lastName,
                        companyId = response.body()!!.companyId,
                        companyName = response.body()!!.companyName,
                        roles = response.body()!!.roles
                    )
                    loginSuccess(loggedInUser)
                } else {
                    showLogin()
                }
            }

            // A network failure is handled like a rejected token and leads to the login screen.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                showLogin()
            }

        })
    }

    private fun loginSuccess(from: User) {
        activity?.runOnUiThread {
            // The user is stored before the dashboard starts, so the dashboard can read it from
            // the shared instance.
            LoggedInUser.instance.user = from
            showBottomNav()
            activity!!.setResult(Activity.RESULT_OK)
            activity!!.finish()
        }
    }

    /**
     * Used to show bottom navigation menu and dashboard.
     */
    private fun showBottomNav() {
        startActivity(Intent(activity!!, BottomNavActivity::class.java))
    }

    fun showLogin() {
        activity?.runOnUiThread {
            val action = BlankLoginFragmentDirections.actionBlankLoginFragmentToLoginStart()
            findNavController().navigate(action)
        }
    }

}
