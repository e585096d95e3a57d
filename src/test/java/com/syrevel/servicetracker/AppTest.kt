package com.syrevel.servicetracker

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.syrevel.servicetracker.host.AppHost
import com.syrevel.servicetracker.host.BackendStandIn
import com.syrevel.servicetracker.login.activities.LoginNavActivity
import com.syrevel.servicetracker.login.models.Account
import com.syrevel.servicetracker.login.models.Company
import com.syrevel.servicetracker.login.models.LoggedInUser
import com.syrevel.servicetracker.login.service.AccountService
import com.syrevel.servicetracker.login.service.LoginService
import com.syrevel.servicetracker.networking.ServiceBuilder
import com.syrevel.servicetracker.utils.SharedPreferences
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * Starts the backend stand-in and the app's providers for each test, as the host does, and drives
 * the app's screens as a user would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    protected lateinit var backend: BackendStandIn
    protected val context: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHost() {
        backend = AppHost.startBackend()
        AppHost.createProviders()
        LoggedInUser.instance.user = null
    }

    @After
    fun stopHost() = backend.stop()

    protected val controllers = mutableMapOf<Activity, ActivityController<*>>()

    /** Opens the app from the launcher, or through a mailed link. */
    fun open(link: String? = null): LoginNavActivity {
        val intent = if (link == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        return start(intent.setClass(context, LoginNavActivity::class.java)) as LoginNavActivity
    }

    private fun start(intent: Intent): Activity {
        val controller = AppHost.launch(intent)
        controllers[controller.get()] = controller
        return controller.get()
    }

    /** The activity that this one started, now running in front of it. */
    fun next(activity: Activity): Activity {
        controllers[activity]!!.pause()
        return start(shadowOf(activity).nextStartedActivity)
    }

    /** Back in front once the activity started from it has finished. */
    fun resume(activity: Activity) {
        controllers[activity]!!.resume()
        AppHost.settle()
    }

    fun navHost(activity: FragmentActivity): NavHostFragment =
        activity.supportFragmentManager.fragments.first { it is NavHostFragment } as NavHostFragment

    fun destination(activity: FragmentActivity): Int = navHost(activity).navController.currentDestination!!.id

    fun screen(activity: FragmentActivity): Fragment = navHost(activity).childFragmentManager.primaryNavigationFragment!!

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    fun click(view: View) {
        assertTrue(view.isEnabled)
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun click(activity: Activity, id: Int) = click(activity.findViewById<View>(id))

    /** Lets the app work until the condition holds, and fails if it never does. */
    fun waitFor(condition: () -> Boolean) {
        AppHost.settle(condition)
        assertTrue(condition())
    }

    /**
     * Presses Back while the request that start() sends runs, refused as when the session has
     * ended, and lets its reply reach the screen that was left.
     */
    fun backDuringRequest(activity: FragmentActivity, start: () -> Unit) {
        val token = SharedPreferences(context).getValue("token")
        SharedPreferences(context).removeValue("token")
        start()
        activity.onBackPressed()
        if (activity.isFinishing) controllers[activity]!!.pause().stop().destroy()
        else navHost(activity).childFragmentManager.executePendingTransactions()
        AppHost.settle()
        if (token != null) SharedPreferences(context).save("token", token)
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun <T> service(type: Class<T>): T = ServiceBuilder(context).buildService(type)

    /** A new account, with a new company unless companyId is given. */
    fun account(username: String, email: String, companyId: String = "", company: String = "Acme") {
        val account = Account(Company(companyId, company), username.capitalize(), "Tester", username, email, "secret1")
        assertTrue(service(AccountService::class.java).create(account).execute().isSuccessful)
    }

    /** Stores a token for the user, as logging in does. */
    fun storeToken(username: String, password: String = "secret1") {
        val response = service(LoginService::class.java).login(mapOf("username" to username, "password" to password)).execute()
        SharedPreferences(context).save("token", response.body()!!.accessToken)
    }

    /** The link that the backend mails while action runs. */
    fun mailedLink(action: () -> Unit): String {
        val out = System.out
        val mail = ByteArrayOutputStream()
        System.setOut(PrintStream(mail, true))
        try {
            action()
        } finally {
            System.setOut(out)
        }
        return Regex("http://\\S+").find(mail.toString())!!.value
    }

    /** Logs in on the login screen and returns the main screen it opens. */
    fun login(username: String, password: String = "secret1"): BottomNavActivity {
        val activity = open()
        waitFor { destination(activity) == R.id.login_start }
        type(activity, R.id.username, username)
        type(activity, R.id.password, password)
        click(activity, R.id.login)
        waitFor { activity.isFinishing }
        return next(activity) as BottomNavActivity
    }
}
