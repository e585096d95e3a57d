/*
 * Shows a list of users, one row per user with the first and last name joined by a space. Every
 * row shares one click listener. Binding stores each row's user in the view's tag, and the
 * listener reads that tag back and passes the user to OnUserItemInteractionListener.
 */
package com.syrevel.servicetracker.users.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.users.interfaces.OnUserItemInteractionListener
import com.syrevel.servicetracker.users.models.User

class UserListRecyclerViewAdapter(
    private val mValues: List<User>,
    private val mListener: OnUserItemInteractionListener
) : RecyclerView.Adapter<UserListRecyclerViewAdapter.ViewHolder>() {

    /**
     * One listener serves every row; the tapped user comes from the view tag.
     */
    private val mOnClickListener = View.OnClickListener { v ->
        mListener.onListFragmentInteraction(v.tag as User)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        // Both names go into the one title view, for example a first name of Ada and a last name
        // of Tester show as "Ada Tester".
        holder.titleView.text = "${item.firstName} ${item.lastName}"

        with(holder.mView) {
            // The tag is set again on every bind because recycled rows show other users, and the
            // shared listener relies on it.
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    /**
     * The list is read as given; the adapter never changes it.
     */
    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val titleView: TextView = mView.findViewById(R.id.more_title_text_view)
    }
}
