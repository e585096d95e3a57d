/*
 * Binds a titled group of machines into a sectioned RecyclerView, showing each machine's name and
 * either its remaining usage before service or a red "Service Due" label. Each bound row stores a
 * map of the machine and its index in its tag. A tap passes the machine to the listener. For admin
 * users, a long press opens a confirmation dialog whose DELETE button asks the listener to delete
 * the machine at that index.
 */
package com.syrevel.servicetracker.machine.fragments

import android.app.AlertDialog
import android.graphics.Color
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.login.models.LoggedInUser
import com.syrevel.servicetracker.machine.interfaces.OnMachineItemInteractionListener
import com.syrevel.servicetracker.machine.models.Machine
import com.syrevel.servicetracker.users.models.Role

import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters

/**
 * items is shared, not copied: machines returns this same list, and the content count and bindings
 * read it directly.
 */
class MachineSection(val title: String,
                     private val items: MutableList<Machine>,
                     private val listener : OnMachineItemInteractionListener,
                     sectionParameters: SectionParameters
) : Section(sectionParameters) {

    override fun getContentItemsTotal(): Int {
        return items.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ItemViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // position is the index within this section's items, and it is the value later handed to
        // deleteMachine.
        val item = items[position]
        val itemHolder = holder as ItemViewHolder
        itemHolder.mContentView.text = item.name
        itemHolder.position = position

        // SHOW SERVICE DUE OR NOT
        with(itemHolder.valueView) {
            // dueIn never goes below zero, so a machine at or past its interval takes the red
            // branch; e.g. dueIn 150 with HOURS shows "150 hrs" in gray.
            if(item.dueIn > 0) {
                setTextColor(Color.GRAY)
                text = "${item.dueIn} ${item.metric.shortName()}"
            }
            else {
                setTextColor(Color.RED)
                text = "Service Due"
            }
        }

        // SET CLICK LISTENERS

        with(holder.itemView) {
            // The listeners read the machine and its position back from the tag
            tag = mapOf("item" to item, "position" to position)
            // The same listener object serves every row; it tells rows apart only by the tag set
            // just above.
            setOnClickListener(onClickListener)

            // A logged-in user is required here; the !! throws if none is set when a row is bound.
            val user = LoggedInUser.instance.user!!

            // Only admins get the delete long press; other users can only tap.
            if(user.roles.contains(Role.ADMIN))
                setOnLongClickListener(this@MachineSection.onLongClickListener)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        val headerHolder = holder as HeaderViewHolder
        headerHolder.mContentView.text = title
    }

    private val onClickListener = View.OnClickListener { v ->
        val map = v.tag as Map<String, Any>
        val item = map["item"] as Machine

        listener.onMachineFragmentInteraction(item)
    }

    private val onLongClickListener = View.OnLongClickListener { v ->
        val map = v.tag as Map<String, Any>
        val machine = map["item"] as Machine
        val position = map["position"] as Int

        val builder = AlertDialog.Builder(ContextThemeWrapper(v.context, R.style.DialogTheme))
        builder.setTitle("Delete ${machine.name}")
        builder.setMessage("This will delete the machine and all its service history. Are you sure?")

        // The index captured at the long press is passed unchanged to deleteMachine.
        builder.setPositiveButton("DELETE") { _, _ ->
            listener.deleteMachine(machine, position)
        }

        builder.setNegativeButton("CANCEL") { _, _ -> }

        builder.show()
        // Returning true consumes the long press, so the plain click does not also fire.
        true
    }

    val machines: MutableList<Machine>
        get() = items

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mContentView: TextView = itemView.findViewById(R.id.content)
        val valueView: TextView = itemView.findViewById(R.id.value_text_view)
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
