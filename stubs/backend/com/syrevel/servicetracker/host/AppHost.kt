// Stand-in for the device that hosts the app: under Robolectric it does what Android does at the
// app's start, and no more. Started by the README's start command (mvn test -Dtest=AppHost); the
// tests use its helpers to start the app the same way.
package com.syrevel.servicetracker.host

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.google.firebase.FirebaseApp
import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.login.activities.LoginNavActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {

    /**
     * Opens LoginNavActivity as the launcher does, or with a VIEW intent for -Dlink=..., follows the
     * activities it starts, then prints what shows and saves the window as target/app-host.png.
     */
    @Test
    fun start() {
        val backend = startBackend()
        try {
            createProviders()
            val link = System.getProperty("link").orEmpty()
            val intent = if (link.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(link))
            var activity = launch(intent.setClass(RuntimeEnvironment.getApplication(), LoginNavActivity::class.java)).get()
            while (true) {
                activity = launch(shadowOf(activity).nextStartedActivity ?: break).get()
            }
            println(describe(activity))
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/app-host.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            backend.stop()
        }
    }

    companion object {
        /** The backend stand-in, on the port of the app's base URL setting. */
        fun startBackend(): BackendStandIn {
            val baseUrl = RuntimeEnvironment.getApplication().getString(R.string.base_url)
            return BackendStandIn(Uri.parse(baseUrl).port).start()
        }

        /** Creates the manifest's content providers, as Android does before the first activity. */
        fun createProviders() {
            FirebaseApp.clearInstancesForTest()
            val application = RuntimeEnvironment.getApplication()
            val packageInfo = application.packageManager.getPackageInfo(application.packageName, PackageManager.GET_PROVIDERS)
            packageInfo.providers.orEmpty().sortedByDescending { it.initOrder }.forEach {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
            }
        }

        /** Starts the intent's activity and lets the main looper settle. */
        fun launch(intent: Intent): ActivityController<Activity> {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val controller = Robolectric.buildActivity(type, intent).setup()
            settle()
            return controller
        }

        /**
         * Runs the main looper until until() holds, or until nothing has run on it for a second while
         * the backend answered nothing new; ten seconds at most.
         */
        fun settle(until: () -> Boolean = { false }) {
            val looper = shadowOf(Looper.getMainLooper())
            val deadline = System.currentTimeMillis() + 10_000
            var quietSince = System.currentTimeMillis()
            while (System.currentTimeMillis() < deadline) {
                if (!looper.isIdle) {
                    looper.idle()
                    quietSince = System.currentTimeMillis()
                }
                if (until() || System.currentTimeMillis() - quietSince > 1_000) return
                Thread.sleep(10)
            }
        }

        /** The activity, the screen of its navigation host, its texts and the latest toast. */
        fun describe(activity: Activity): String {
            val host = (activity as? FragmentActivity)?.supportFragmentManager?.fragments
                ?.firstOrNull { it is NavHostFragment }
            val screen = host?.childFragmentManager?.primaryNavigationFragment
            val texts = mutableListOf<String>()
            fun walk(view: View) {
                if (view.visibility != View.VISIBLE) return
                if (view is TextView) {
                    val text = if (view.text.isEmpty() && view is EditText) "[${view.hint ?: ""}]" else view.text
                    if (text.isNotEmpty()) texts += text.toString()
                }
                if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
            }
            walk(activity.window.decorView)
            return "Activity: ${activity.javaClass.simpleName}\nScreen: ${screen?.javaClass?.simpleName ?: "-"}\n" +
                "Texts: ${texts.joinToString(" | ")}\nToast: ${ShadowToast.getTextOfLatestToast() ?: "-"}"
        }
    }
}
