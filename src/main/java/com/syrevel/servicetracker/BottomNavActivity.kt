/*
 * Hosts the bottom-navigation screens for a logged-in user and trims the tab menu by role before
 * handing it to the navigation controller. onCreate picks the top-level destinations from the
 * user's roles, builds the app bar configuration from them, and binds the action bar and the
 * bottom bar to one controller. Tapping a More list item sends the user back to login.
 */
package com.syrevel.servicetracker

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syrevel.servicetracker.interfaces.OnMoreItemInteractionListener
import com.syrevel.servicetracker.login.activities.LoginNavActivity
import com.syrevel.servicetracker.login.models.LoggedInUser
import com.syrevel.servicetracker.machine.fragments.MachineFragment
import com.syrevel.servicetracker.machine.models.Machine
import com.syrevel.servicetracker.more.fragments.MoreItem
import com.syrevel.servicetracker.users.models.Role

class BottomNavActivity : AppCompatActivity(), OnMoreItemInteractionListener,
    MachineFragment.OnMachineItemInteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bottom_nav)
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)

        // Only admins get the users tab
        navView.menu.removeItem(R.id.navigation_filters)
        // Needs a logged-in user, since user!! throws otherwise. Destinations in this set show no
        // Up arrow; non-admins also lose the users item, which leaves machines and more.
        val topLevelDestinations = if (LoggedInUser.instance.user!!.roles.contains(Role.ADMIN)) {
            setOf(R.id.navigation_users, R.id.navigation_machines, R.id.navigation_more)
        } else {
            navView.menu.removeItem(R.id.navigation_users)
            setOf(R.id.navigation_machines, R.id.navigation_more)
        }
        val appBarConfiguration = AppBarConfiguration.Builder(topLevelDestinations)
            .setDrawerLayout(null)
            .setFallbackOnNavigateUpListener {
                // Returning false reports that Up was not handled when the controller has nothing
                // left to pop.
                false
            }
            .build()

        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
    }

    /**
     * The item is never inspected, so every More entry leads to login; finishAffinity then closes
     * this activity and those beneath it in the task, so Back does not return here.
     */
    override fun onListFragmentInteraction(item: MoreItem) {
        val intent = Intent(applicationContext, LoginNavActivity::class.java)
        startActivity(intent)
        finishAffinity()
    }

    override fun onListFragmentInteraction(item: Machine) {
        TODO("not implemented")
    }

    override fun deleteMachine(item: Machine) {
        TODO("not implemented")
    }
}
