/*
 * Shows a titled group of filters as one section of a sectioned RecyclerView: the header displays
 * the title and each row displays a filter's code. Binding stores the filter and its index as a
 * map in the row's tag, and the two shared listeners read that map back when a row is tapped or
 * long-pressed. A tap forwards the filter to OnFilterItemInteractionListener at once. A long
 * press, attached only for users with the ADMIN role, first asks for confirmation in a dialog,
 * then forwards the filter and its index.
 */
package com.syrevel.servicetracker.filters.fragments

import android.app.AlertDialog
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.filters.models.Filter
import com.syrevel.servicetracker.login.models.LoggedInUser
import com.syrevel.servicetracker.users.models.Role

import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters

class FilterSection(
    val title: String,
    private val items: MutableList<Filter>,
    private val listener: OnFilterItemInteractionListener,
    sectionParameters: SectionParameters
) : Section(sectionParameters) {

    private var onClickListener: View.OnClickListener = View.OnClickListener { view ->
        val filter = (view.tag as Map<*,*>)["item"] as Filter
        listener.onFilterListFragmentInteraction(filter)
    }

    private var onLongClickListener = View.OnLongClickListener { view ->
        val data = view.tag as Map<*, *>
        val filter = data["item"] as Filter
        val position = data["position"] as Int

        val builder: AlertDialog.Builder = AlertDialog.Builder(ContextThemeWrapper(view.context, R.style.DialogTheme));

        // Only the DELETE button calls the listener, passing the index bound with this row; CANCEL
        // just closes the dialog.
        builder.setTitle("Delete " + filter.code)
        builder.setMessage("This will delete the machine and all its service history. Are you sure?")
        builder.setPositiveButton("DELETE") { _, _ -> listener.onFilterListLongClickFragmentInteraction(filter, position)}
        builder.setNegativeButton("CANCEL") { _, _ -> }
        builder.show()
        // Returning true consumes the long press.
        true
    }

    override fun getContentItemsTotal(): Int = items.size

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ItemViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val filter = items[position]
        val itemHolder = holder as ItemViewHolder

        itemHolder.mContentView.text = filter.code
        itemHolder.position = position

        // Rewritten on every bind because recycled views keep their old tag.
        holder.itemView.tag = mapOf("item" to filter, "position" to position)
        holder.itemView.setOnClickListener(onClickListener)

        // Only admins may delete filters via long click
        val loggedInUser = LoggedInUser.instance.user
        // The !! throws when no user is logged in, so binding needs LoggedInUser to hold one.
        if (loggedInUser!!.roles.contains(Role.ADMIN)) {
            holder.itemView.setOnLongClickListener(onLongClickListener)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        val headerHolder = holder as HeaderViewHolder

        headerHolder.mContentView.text = title
    }

    /**
     * Returns the backing list itself, so edits through it change the rows counted and bound.
     */
    val filters: MutableList<Filter>
        get() = items

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mContentView: TextView = itemView.findViewById(R.id.more_title_text_view)

        var position: Int? = null

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mContentView: TextView = itemView.findViewById(R.id.content)

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }
}
