/*
 * Lists the users of the signed-in user's company, deletes a user when a row is tapped, and offers
 * a dialog to invite someone by email. onCreateView must run first because it builds the service
 * and the adapter, and the adapter wraps the shared users list. Each server call is enqueued
 * asynchronously. Its callbacks hide the spinner, change users in place and notify the adapter,
 * then refresh the empty-list message. A callback that finds no context returns early and skips
 * whatever follows that point.
 */
package com.syrevel.servicetracker.users.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.login.fragments.afterTextChanged
import com.syrevel.servicetracker.login.models.LoggedInUser
import com.syrevel.servicetracker.networking.ServerResponse
import com.syrevel.servicetracker.networking.ServiceBuilder
import com.syrevel.servicetracker.users.interfaces.OnUserItemInteractionListener
import com.syrevel.servicetracker.users.models.User
import com.syrevel.servicetracker.users.service.UserService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A fragment representing a list of users.
 */
class UserListFragment : Fragment(), OnUserItemInteractionListener {

    private lateinit var service: UserService
    private lateinit var userListAdapter: UserListRecyclerViewAdapter
    private lateinit var loadingSpinner: ProgressBar
    private lateinit var emptyListMessage: TextView
    /**
     * Assigned each time the invite dialog is built. The text watcher and the Send handler read it
     * later, and both can only fire after the assignment and show.
     */
    private lateinit var currentDialog: AlertDialog
    /**
     * The adapter holds this same list object, so loads and deletes must mutate it rather than
     * reassign it. A new list here would leave the adapter drawing the old one.
     */
    private var users: MutableList<User> = mutableListOf()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        service = ServiceBuilder(context!!).buildService(UserService::class.java)
        userListAdapter = UserListRecyclerViewAdapter(users, this)

        val view = inflater.inflate(R.layout.fragment_user_list, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.user_list_recycler_view)

        loadingSpinner = view.findViewById(R.id.user_list_loading)
        emptyListMessage = view.findViewById(R.id.empty_user_list_message)
        // Every tap builds and shows a new dialog, which replaces currentDialog.
        view.findViewById<View>(R.id.floatingActionButton).setOnClickListener { createEditTextDialogView() }

        // Set the adapter
        with(recyclerView) {
            layoutManager = LinearLayoutManager(context)
            adapter = userListAdapter
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Reloads whenever the fragment comes back to the foreground, so the list follows
        // server-side changes made elsewhere.
        retrieveUsers()
    }

    private fun retrieveUsers() {
        loadingSpinner.visibility = View.VISIBLE
        // Requires a logged-in user; a null user throws here.
        val user = LoggedInUser.instance.user!!
        val call = service.users(user.companyId)
        call.enqueue(object : Callback<MutableList<User>> {

            override fun onResponse(call: Call<MutableList<User>>, response: Response<MutableList<User>>) {
                loadingSpinner.visibility = View.GONE

                if (response.isSuccessful) {
                    // Replaces the contents in place. It assumes a successful response always
                    // carries a body.
                    users.clear()
                    users.addAll(response.body()!!)
                    userListAdapter.notifyDataSetChanged()
                } else {
                    // A body that is not JSON, such as a proxy's error page, shows the generic error.
                    val errorResponse: ServerResponse? = ServerResponse.from(response.errorBody())
                    // A server message from the error body wins over the generic string. If the
                    // fragment has no context, the callback returns here and
                    // hideShowEmptyListMessage is not reached.
                    Toast.makeText(context ?: return, errorResponse?.message ?: getString(R.string.server_error), Toast.LENGTH_SHORT).show()
                }

                hideShowEmptyListMessage()
            }

            override fun onFailure(call: Call<MutableList<User>>, t: Throwable) {
                Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                loadingSpinner.visibility = View.GONE
                hideShowEmptyListMessage()
            }

        })
    }

    //Shows/hides the empty list message to the user
    fun hideShowEmptyListMessage() {
        // INVISIBLE rather than GONE keeps the message's layout space when hidden. For example, an
        // empty list after a failed load still shows the message.
        emptyListMessage.visibility = if (users.size == 0) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Any row interaction reported by the adapter deletes that user at once, with no confirmation
     * step.
     */
    override fun onListFragmentInteraction(user: User) {
        deleteUser(user)
    }

    private fun deleteUser(user: User) {
        loadingSpinner.visibility = View.VISIBLE
        val call = service.delete(user.id)
        call.enqueue(object : Callback<ServerResponse> {
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {

                if (response.isSuccessful) {
                    // The position is read before removal because notifyItemRemoved needs the old
                    // index. For users [A, B, C], deleting B gives index 1. indexOf relies on User
                    // equality, while removeAll matches by id.
                    val index = users.indexOf(user)
                    users.removeAll { it.id == user.id }
                    userListAdapter.notifyItemRemoved(index)

                } else {
                    // An unsuccessful delete leaves the list untouched and only shows the generic
                    // error.
                    Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                }
                loadingSpinner.visibility = View.GONE
                hideShowEmptyListMessage()
            }

            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                loadingSpinner.visibility = View.GONE
                hideShowEmptyListMessage()
            }

        })
    }

    private fun createEditTextDialogView(): AlertDialog.Builder {
        val dialogBuilder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.DialogTheme))
        dialogBuilder.setTitle("Invite user")

        val dialogView = layoutInflater.inflate(R.layout.alert_dialog_with_edittext, null)
        val editText: EditText = dialogView.findViewById(R.id.editText)
        editText.hint = "Enter their email address"
        editText.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

        editText.afterTextChanged {
            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = validateEmail(it)
        }
        dialogBuilder.setView(dialogView)
        dialogBuilder
                .setPositiveButton("Send") { _, _ ->
                    loadingSpinner.visibility = View.VISIBLE
                    // Reads the field through the shown dialog instead of the captured editText.
                    val input: EditText = currentDialog.findViewById(R.id.editText)
                    val email: String = input.text.toString()
                    // Sends the email together with the current user's company id. This throws if
                    // no user is logged in.
                    val call: Call<Void> = service.invite(mapOf("email" to email, "companyId" to LoggedInUser.instance.user!!.companyId))
                    call.enqueue(object : Callback<Void> {

                        override fun onResponse(call: Call<Void>, response: Response<Void>) {
                            loadingSpinner.visibility = View.GONE
                            if (response.isSuccessful) {
                                // The toast names the address that was just submitted.
                                Toast.makeText(context ?: return, "An invite has been sent to ${email}", Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                            }
                        }

                        override fun onFailure(call: Call<Void>, t: Throwable) {
                            Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                            loadingSpinner.visibility = View.GONE
                        }

                    })
                }

                .setNegativeButton("CANCEL") { _, _ -> }

        currentDialog = dialogBuilder.create()
        currentDialog.show()
        // getButton only returns the button once show has run. The button starts disabled because
        // the field starts empty.
        currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        return dialogBuilder
    }

    private fun validateEmail(email: String): Boolean {
        // The emptiness check short-circuits before the regex match.
        return email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

}
