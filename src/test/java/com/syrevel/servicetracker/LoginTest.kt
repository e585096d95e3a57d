/*
 * Tests the login flows against a running backend by driving the screens. They cover start-up with
 * and without a stored token, login, account creation and its field rules, invite links, and
 * forgotten and reset passwords. Accounts and tokens are set up through the services directly, and
 * mailed links are read from what the backend prints. Where a test stores a token only to prepare
 * data, it removes the token again before opening the app.
 */
package com.syrevel.servicetracker

import android.app.Activity
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import com.syrevel.servicetracker.login.fragments.CreateAccountFragment
import com.syrevel.servicetracker.login.fragments.ResetPasswordFragment
import com.syrevel.servicetracker.login.models.LoggedInUser
import com.syrevel.servicetracker.login.service.AccountService
import com.syrevel.servicetracker.users.models.Role
import com.syrevel.servicetracker.users.service.UserService
import com.syrevel.servicetracker.utils.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

class LoginTest : AppTest() {

    @Test
    fun startShowsLoginWithoutTokenAndMainScreenWithOne() {
        // With no token stored, the app stays on the login screen and starts no other activity.
        val first = open()
        waitFor { destination(first) == R.id.login_start }
        assertNull(shadowOf(first).nextStartedActivity)

        account("ada", "ada@acme.example")
        storeToken("ada")
        // With a stored token, the login activity itself finishes and opens the main screen, and
        // the user is already loaded with the company name.
        val second = open()
        waitFor { second.isFinishing }
        assertTrue(next(second) is BottomNavActivity)
        assertEquals("Acme", LoggedInUser.instance.user!!.companyName)
    }

    @Test
    fun loginStoresTokenAndUserThenOpensMainScreen() {
        account("ada", "ada@acme.example")
        login("ada")
        // The token is checked as stored, and the user's first name as held by LoggedInUser.
        assertTrue(SharedPreferences(context).getValue("token")!!.isNotEmpty())
        assertEquals("Ada", LoggedInUser.instance.user!!.firstName)
    }

    @Test
    fun refusedLoginShowsLoginFailedAndNoAnswerShowsServerError() {
        account("ada", "ada@acme.example")
        val activity = open()
        waitFor { destination(activity) == R.id.login_start }
        type(activity, R.id.username, "ada")
        // A wrong password gets an error reply, so login_failed is shown, not server_error.
        type(activity, R.id.password, "wrong1")
        click(activity, R.id.login)
        waitFor { toast() == context.getString(R.string.login_failed) }

        // With the backend stopped there is no reply at all, so the failure path shows
        // server_error and the activity stays open.
        backend.stop()
        type(activity, R.id.password, "secret1")
        click(activity, R.id.login)
        waitFor { toast() == context.getString(R.string.server_error) }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun createAccountMakesAnAdminOfANewCompanyAndLogsIn() {
        val activity = open()
        waitFor { destination(activity) == R.id.login_start }
        // LoginFragment passes a null token, so the account founds a new company.
        click(activity, R.id.create_account)
        assertTrue(screen(activity) is CreateAccountFragment)
        fillAccount(activity, "Globex", "hank")
        click(activity, R.id.login)
        waitFor { activity.isFinishing }
        assertTrue(next(activity) is BottomNavActivity)
        assertEquals("Globex", LoggedInUser.instance.user!!.companyName)
        // The founder of a new company gets only the ADMIN role.
        assertEquals(setOf(Role.ADMIN), LoggedInUser.instance.user!!.roles)
    }

    @Test
    fun createAccountRulesStopAtTheFirstFailure() {
        val activity = open()
        waitFor { destination(activity) == R.id.login_start }
        click(activity, R.id.create_account)
        // The create button stays disabled until the fields are filled.
        assertFalse(activity.findViewById<View>(R.id.login).isEnabled)

        val cases = listOf(
            Triple(R.id.email, "not-an-email", "Email address is not valid"),
            Triple(R.id.username, "ab", "Username must not contain spaces and must be between 3 and 18 characters long"),
            Triple(R.id.username, "john doe", "Username must not contain spaces and must be between 3 and 18 characters long"),
            Triple(R.id.password, "abcdef", "Password must be more than 6 characters, with at least one character and one numeric character"),
            Triple(R.id.password, "abc12!", "Password must be more than 6 characters, with at least one character and one numeric character"),
            Triple(R.id.confirm_password, "other1", "Passwords do not match")
        )
        // Every field is refilled with valid values first, so each case breaks exactly one rule
        // and only its own message can appear.
        for ((field, value, message) in cases) {
            fillAccount(activity, "Globex", "hank")
            type(activity, field, value)
            // The confirmation gets the same value, so the password rule fails and the mismatch
            // rule does not.
            if (field == R.id.password) type(activity, R.id.confirm_password, value)
            click(activity, R.id.login)
            assertEquals(message, activity.findViewById<EditText>(field).error.toString())
        }
        // No case may log in or set a user.
        assertFalse(activity.isFinishing)
        assertNull(LoggedInUser.instance.user)
    }

    @Test
    fun takenUsernameShowsTheServerMessage() {
        account("hank", "hank@acme.example")
        val activity = open()
        waitFor { destination(activity) == R.id.login_start }
        click(activity, R.id.create_account)
        fillAccount(activity, "Globex", "hank")
        click(activity, R.id.login)
        // The toast shows the text the server returned for the taken username.
        waitFor { toast() == "Username hank is already taken" }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun inviteLinkJoinsTheInvitersCompanyAsPlainUser() {
        account("ada", "ada@acme.example")
        // The invite is sent with the first account's token, and that token is then removed so
        // that opening the link does not skip to the main screen.
        storeToken("ada")
        val link = mailedLink {
            service(UserService::class.java).invite(mapOf("email" to "bob@acme.example", "companyId" to "")).execute()
        }
        SharedPreferences(context).removeValue("token")

        val activity = open(link)
        assertTrue(screen(activity) is CreateAccountFragment)
        val companyName = activity.findViewById<EditText>(R.id.company_name)
        // The company name is filled from the server and locked, so the new account cannot choose
        // another company.
        waitFor { companyName.text.toString() == "Acme" }
        assertFalse(companyName.isEnabled)
        fillAccount(activity, "Acme", "bob")
        click(activity, R.id.login)
        waitFor { activity.isFinishing }
        val user = LoggedInUser.instance.user!!
        // Someone who joins through an invite gets only the USER role.
        assertEquals(setOf(Role.USER), user.roles)
        assertEquals("Acme", user.companyName)
    }

    @Test
    fun forgotPasswordSendsTheLinkAndReturnsToLogin() {
        account("ada", "ada@acme.example")
        val activity = open()
        waitFor { destination(activity) == R.id.login_start }
        click(activity, R.id.forgot_password)
        type(activity, R.id.email, "ada@acme.example")
        // The link is read from the printed mail while the request runs.
        val link = mailedLink {
            click(activity, R.id.login)
            waitFor { toast() == context.getString(R.string.reset_password_email_sent) }
        }
        assertTrue(link.contains("/reset/"))
        // After the mail is sent, the app returns to the login screen.
        assertEquals(R.id.login_start, destination(activity))

        // Back before the reply: it comes to the screen that was left
        click(activity, R.id.forgot_password)
        type(activity, R.id.email, "ada@acme.example")
        // The request is sent and Back is pressed before its reply arrives; the app must still end
        // on the login screen.
        backDuringRequest(activity) { activity.findViewById<View>(R.id.login).performClick() }
        assertEquals(R.id.login_start, destination(activity))

        // A proxy's error page in place of the server's answer
        backend.stop()
        // After the backend stops, a plain HTTP server on the base URL's port answers every path
        // with an HTML 502 page, which is not JSON.
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", Uri.parse(context.getString(R.string.base_url)).port), 0)
        proxy.createContext("/") { exchange ->
            val page = "<html><body>Bad Gateway</body></html>".toByteArray()
            exchange.sendResponseHeaders(502, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        proxy.start()
        try {
            click(activity, R.id.forgot_password)
            type(activity, R.id.email, "ada@acme.example")
            click(activity, R.id.login)
            // The unparsable error body falls back to server_error, and the spinner is hidden
            // again.
            waitFor { toast() == context.getString(R.string.server_error) }
            assertEquals(View.GONE, activity.findViewById<View>(R.id.loading).visibility)
        } finally {
            // The port is freed even if an assertion fails.
            proxy.stop(0)
        }
    }

    @Test
    fun resetLinkSetsTheNewPasswordThatThenLogsIn() {
        account("ada", "ada@acme.example")
        val link = mailedLink {
            service(AccountService::class.java).forgotPassword(mapOf("email" to "ada@acme.example")).execute()
        }
        val activity = open(link)
        assertTrue(screen(activity) is ResetPasswordFragment)
        // abcdef has no digit, so the password rule blocks it before any request is sent.
        type(activity, R.id.password, "abcdef")
        type(activity, R.id.confirm_password, "abcdef")
        click(activity, R.id.login)
        assertTrue(activity.findViewById<EditText>(R.id.password).error.isNotEmpty())

        // newpass2 has letters and a digit, so the request goes out.
        type(activity, R.id.password, "newpass2")
        type(activity, R.id.confirm_password, "newpass2")
        click(activity, R.id.login)
        waitFor { destination(activity) == R.id.login_start }
        // On success the toast shows the server's message, and the app pops back to the login
        // screen.
        assertEquals("Your password has been reset", toast())
        // The new password must work for a fresh login.
        assertTrue(login("ada", "newpass2") is BottomNavActivity)
    }

    private fun fillAccount(activity: Activity, company: String, username: String) {
        // The company field is disabled when the account comes from an invite, and it is then left
        // as the server filled it.
        if (activity.findViewById<EditText>(R.id.company_name).isEnabled) type(activity, R.id.company_name, company)
        type(activity, R.id.first_name, username.capitalize())
        type(activity, R.id.last_name, "Tester")
        type(activity, R.id.email, "$username@example.com")
        type(activity, R.id.username, username)
        type(activity, R.id.password, "secret1")
        type(activity, R.id.confirm_password, "secret1")
    }
}
