/*
 * Routes an incoming deep link into the login navigation graph. When the link's path has exactly
 * two segments, the activity first moves from the blank start screen to the login screen. It then
 * reads the first segment to pick the reset-password or create-account screen, and passes the
 * second segment to it as its argument. Without such a link, the graph stays at its blank start
 * screen, which checks the stored session itself.
 */
package com.syrevel.servicetracker.login.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.login.fragments.BlankLoginFragmentDirections
import com.syrevel.servicetracker.login.fragments.LoginFragmentDirections
import com.syrevel.servicetracker.login.models.LinkRoute

class LoginNavActivity : AppCompatActivity() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = Firebase.analytics
        supportActionBar?.hide()
        setContentView(R.layout.activity_login_nav)
        val data = intent.data
        val path = data?.pathSegments
        // A missing link gives a null size, so it fails this check the same way as any count other
        // than two.
        if (path?.size == 2) {
            // The reset and invite actions are taken from LoginFragmentDirections, so the
            // controller is moved to the login screen before either is navigated.
            val startDirections = BlankLoginFragmentDirections.actionBlankLoginFragmentToLoginStart()
            findNavController(R.id.login_nav_fragment).navigate(startDirections)
            // A first segment that matches neither route leaves the user on the login screen.
            if (path[0] == LinkRoute.RESET.value) {
                val action = LoginFragmentDirections.actionLoginStartToResetPasswordFragment(path[1])
                findNavController(R.id.login_nav_fragment).navigate(action)
            } else if (path[0] == LinkRoute.INVITE.value) {
                val action =
                    LoginFragmentDirections.actionLoginStartToCreateAccountFragment(path[1])
                findNavController(R.id.login_nav_fragment).navigate(action)
            }
        }
    }
}
