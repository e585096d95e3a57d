/*
 * Collects sign-up details, validates them, creates an account through AccountService, then logs
 * in with the same credentials. On login it stores the access token, sets LoggedInUser, opens
 * BottomNavActivity and finishes the host activity. When the navigation args carry an invite
 * token, the company field is locked and filled from an invite check. The company id from that
 * check is then used when the account is created. The only state shared across these asynchronous
 * steps is validationResponse, which validateInvite writes and createAccount reads, so a click
 * made before the check returns builds a company with an empty id.
 */
package com.syrevel.servicetracker.login.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import com.syrevel.servicetracker.BottomNavActivity
import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.interfaces.hideSoftKeyboard
import com.syrevel.servicetracker.login.models.Account
import com.syrevel.servicetracker.login.models.Company
import com.syrevel.servicetracker.login.models.LoggedInUser
import com.syrevel.servicetracker.login.models.LoginResponse
import com.syrevel.servicetracker.login.service.AccountService
import com.syrevel.servicetracker.login.service.LoginService
import com.syrevel.servicetracker.networking.ServerResponse
import com.syrevel.servicetracker.networking.ServiceBuilder
import com.syrevel.servicetracker.users.models.User
import com.syrevel.servicetracker.users.models.UserInviteValidationResponse
import com.syrevel.servicetracker.users.service.UserService
import com.syrevel.servicetracker.utils.SharedPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateAccountFragment : Fragment() {

    /**
     * Non-null only after a successful invite check; createAccount then takes both company id and
     * name from it instead of the typed name.
     */
    private var validationResponse: UserInviteValidationResponse? = null
    private val args: CreateAccountFragmentArgs by navArgs()
    private var token: String? = null
    /**
     * Both the button toggle and the first check in validate read this list, so a field left out
     * of it is never required.
     */
    private var inputFields: List<EditText> = listOf()

    private lateinit var createAccount: Button
    private lateinit var loading: ProgressBar
    private lateinit var companyName: EditText
    private lateinit var firstName: EditText
    private lateinit var lastName: EditText
    private lateinit var username: EditText
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var confirmPassword: EditText
    private lateinit var infoLabel: TextView

    private lateinit var accountService: AccountService
    private lateinit var loginService: LoginService
    private lateinit var userService: UserService

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_create_account, container, false)

        companyName = view.findViewById(R.id.company_name)
        firstName = view.findViewById(R.id.first_name)
        lastName = view.findViewById(R.id.last_name)
        email = view.findViewById(R.id.email)
        username = view.findViewById(R.id.username)
        password = view.findViewById(R.id.password)
        confirmPassword = view.findViewById(R.id.confirm_password)
        infoLabel = view.findViewById(R.id.info_label)

        inputFields = listOf(companyName, firstName, lastName, username, email, password, confirmPassword)
        // The button with id login is the create-account button wired below.
        createAccount = view.findViewById(R.id.login)
        loading = view.findViewById(R.id.loading)

        // context!! is safe to dereference here because onCreateView runs while the fragment is
        // attached; each service gets its own ServiceBuilder.
        accountService = ServiceBuilder(context!!).buildService(AccountService::class.java)
        loginService = ServiceBuilder(context!!).buildService(LoginService::class.java)
        userService = ServiceBuilder(context!!).buildService(UserService::class.java)

        createAccount.setOnClickListener {
            hideSoftKeyboard(activity!!)
            createAccount()
        }

        // The button's enabled state is recomputed only when a field's text changes, so until then
        // it keeps whatever the inflated layout gives it.
        applyAfterEditHandlers()

        // An invite token means the user joins an existing company
        token = args.token
        // Without a token the typed company name is sent with an empty id, which creates the
        // account under a new company.
        if (token != null) {
            companyName.isEnabled = false
            infoLabel.visibility = View.INVISIBLE
            // The cast is needed because token is a mutable property, which Kotlin will not
            // smart-cast after the null check.
            validateInvite(token as String)
        }

        return view
    }

    private fun validateInvite(token: String) {
        loading.visibility = View.VISIBLE
        val body = mapOf("token" to token)
        userService.validateInvite(body).enqueue(object : Callback<UserInviteValidationResponse> {
            override fun onResponse(call: Call<UserInviteValidationResponse>, response: Response<UserInviteValidationResponse>) {
                if (response.isSuccessful) {
                    // Filling the disabled company field also satisfies the non-empty check that
                    // validate applies to every input.
                    validationResponse = response.body()!!
                    companyName.setText(validationResponse!!.companyName)
                } else {
                    // Error bodies are parsed as ServerResponse only to show their message. A body
                    // that is not JSON, such as a proxy's error page, shows the generic error.
                    val errorResponse = ServerResponse.from(response.errorBody())

                    // If the fragment is detached, the elvis return leaves onResponse before the
                    // toast and before the spinner is hidden.
                    Toast.makeText(context ?: return, errorResponse?.message ?: getString(R.string.server_error), Toast.LENGTH_SHORT).show()
                }
                loading.visibility = View.GONE
            }

            override fun onFailure(call: Call<UserInviteValidationResponse>, t: Throwable) {
                Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                loading.visibility = View.GONE
            }
        })
    }

    private fun createAccount() {
        if (!validate()) {
            return;
        }

        loading.visibility = View.VISIBLE

        // For example, a typed name "Acme" with no invite gives Company("", "Acme"), while an
        // invite replaces both values with those from validationResponse.
        var company = Company("", companyName.text.toString())
        if (validationResponse != null) {
            company = Company(validationResponse!!.companyId, validationResponse!!.companyName)
        }
        val account = Account(
            company, firstName.text.toString(),
            lastName.text.toString(),
            username.text.toString(),
            email.text.toString(),
            password.text.toString()
        )

        accountService.create(account).enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>, response: Response<User>) {
                if (response.isSuccessful) {
                    // Reuses the credentials just sent to create, so the user is signed in without
                    // typing them again.
                    login(account.username, account.password)
                } else {
                    val errorResponse = ServerResponse.from(response.errorBody())

                    // The spinner stays up on success, while login runs.
                    loading.visibility = View.GONE
                    Toast.makeText(context ?: return, errorResponse?.message ?: getString(R.string.server_error), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<User>, t: Throwable) {
                Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                loading.visibility = View.GONE
            }
        })
    }

    /**
     * Shows the spinner again and posts the credentials as a two-key map; the callbacks hide it on
     * every path that does not return early.
     */
    fun login(username: String, password: String) {
        loading.visibility = View.VISIBLE
        val body = mapOf("username" to username, "password" to password)

        loginService.login(body).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                if (response.isSuccessful) {
                    // The token is saved before loginSuccess runs, so it is already stored when
                    // the next activity starts.
                    val sharedPreferences = SharedPreferences(context ?: return)
                    sharedPreferences.save("token", response.body()!!.accessToken)
                    // The User is assembled field by field from the login response, not from the
                    // User returned by the create call.
                    loginSuccess(
                        User(response.body()!!.userId,
                            response.body()!!.firstName,
                            response.body()!!.lastName,
                            response.body()!!.companyId,
                            response.body()!!.companyName,
                            response.body()!!.roles)
                    )
                } else {
                    // A non-success status shows login_failed, while a network failure in
                    // onFailure shows server_error.
                    showLoginFailed(R.string.login_failed)
                }
                loading.visibility = View.GONE
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                showLoginFailed(R.string.server_error)
                loading.visibility = View.GONE
            }
        })
    }

    /**
     * The singleton is set before BottomNavActivity starts so it can read the user; finishing with
     * RESULT_OK then closes the sign-up screen.
     */
    private fun loginSuccess(user: User) {
        LoggedInUser.instance.user = user
        showBottomNav()
        activity!!.setResult(Activity.RESULT_OK)
        activity!!.finish()
    }

    private fun showLoginFailed(errorString: Int) {
        Toast.makeText(context ?: return, errorString, Toast.LENGTH_SHORT).show()
    }

    private fun showBottomNav() {
        val intent = Intent(activity!!, BottomNavActivity::class.java)
        startActivity(intent)
    }

    private fun applyAfterEditHandlers() {
        companyName.afterTextChanged { toggleCreateAccountButton() }
        firstName.afterTextChanged { toggleCreateAccountButton() }
        lastName.afterTextChanged { toggleCreateAccountButton() }
        email.afterTextChanged { toggleCreateAccountButton() }
        username.afterTextChanged { toggleCreateAccountButton() }
        password.afterTextChanged { toggleCreateAccountButton() }
        confirmPassword.afterTextChanged { toggleCreateAccountButton() }
    }

    /**
     * For example, with six fields filled and confirmPassword empty, all() is false and the button
     * stays disabled.
     */
    private fun toggleCreateAccountButton() {
        createAccount.isEnabled = inputFields.all { it.text.isNotEmpty() }
    }

    /**
     * The checks run in order and stop at the first failure, so only one field error is set per
     * click.
     */
    private fun validate(): Boolean {
        if (inputFields.any { it.text.isEmpty() }) {
            Toast.makeText(context!!, R.string.create_account_fill_fields, Toast.LENGTH_SHORT).show()
            return false
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email.text).matches()) {
            email.error = "Email address is not valid"
            return false
        }

        // The ^ and $ anchors make containsMatchIn behave as a full match; \w allows letters,
        // digits and underscore, so "john_doe1" passes and "jo" or "john doe" fail.
        if (!"^\\w{3,18}$".toRegex().containsMatchIn(username.text)) {
            username.error = "Username must not contain spaces and must be between 3 and 18 characters long"
            return false
        }

        // The two lookaheads need at least one letter and one digit, and only letters and digits
        // are allowed, with at least six of them: "abc123" passes, while "abcdef" and "abc12!"
        // fail.
        if (!"^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,}$".toRegex().containsMatchIn(password.text)) {
            password.error = "Password must be more than 6 characters, with at least one character and one numeric character"
            return false
        }

        // Both values are converted with toString so that their text contents are compared.
        if (password.text.toString() != confirmPassword.text.toString()) {
            confirmPassword.error = "Passwords do not match"
            return false
        }

        return true
    }
}
