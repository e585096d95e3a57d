/*
 * Shows the "More" screen as a list of user details, app version and actions, and handles taps on
 * them. The fragment is itself the adapter's click listener: on logout it clears the stored token
 * and then forwards the tap to the host activity, which must implement the same interface. Contact
 * opens an email chooser. Rows other than logout and contact do nothing when tapped.
 */
package com.syrevel.servicetracker.more.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.interfaces.OnMoreItemInteractionListener
import com.syrevel.servicetracker.login.models.LoggedInUser
import com.syrevel.servicetracker.more.models.MoreListKey
import com.syrevel.servicetracker.utils.SharedPreferences

class MoreFragment : Fragment(), OnMoreItemInteractionListener {

    private var listener: OnMoreItemInteractionListener? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_item_list, container, false)
        // Throws if no user is logged in, so this screen must only open after login.
        val user = LoggedInUser.instance.user!!

        // Set the adapter
        if (view is RecyclerView) {
            with(view) {
                layoutManager = LinearLayoutManager(context)

                val items = arrayOf(MoreItem(MoreListKey.USER.name, "User", "${user.firstName} ${user.lastName}"),
                        MoreItem(MoreListKey.COMPANY.name, "Company", user.companyName),
                        MoreItem(MoreListKey.APP_VERSION.name, "App Version", "1.1"),
                        MoreItem(MoreListKey.CONTACT_US.name, "Contact Us", ""),
                        MoreItem(MoreListKey.LOGOUT.name, context.getString(R.string.logout_more), ""))
                // Passing the fragment rather than the activity makes taps reach
                // onListFragmentInteraction below first.
                adapter = MoreRecyclerViewAdapter(items.asList(), this@MoreFragment, context)
            }
        }
        return view
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onAttach runs before onCreateView, so the host listener is set before any row exists.
        if (context is OnMoreItemInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnMoreItemInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onListFragmentInteraction(item: MoreItem) {
        // Ids are compared as enum name strings, matching the ids given to the items above.
        when (item.id) {
            MoreListKey.LOGOUT.name -> {
                context?.let {
                    // The token is removed before the host is told, so the host acts after it is
                    // gone.
                    SharedPreferences(it).removeValue("token")
                }
                listener?.onListFragmentInteraction(item)
            }
            MoreListKey.CONTACT_US.name -> {
                val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@company.example", null))
                startActivity(Intent.createChooser(emailIntent, ""))
            }
        }
    }
}
