/*
 * Binds MoreItem rows into a RecyclerView and routes taps to the given listener. One click
 * listener serves every row; each bound row view carries its item as its tag, so the listener
 * reads the tapped item back from the view. Contact and logout titles get their own colors.
 */
package com.syrevel.servicetracker.more.fragments

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.interfaces.OnMoreItemInteractionListener
import com.syrevel.servicetracker.more.models.MoreListKey

class MoreRecyclerViewAdapter(
        private val mValues: List<MoreItem>,
        private val mListener: OnMoreItemInteractionListener, private val context: Context)
    : RecyclerView.Adapter<MoreRecyclerViewAdapter.ViewHolder>() {

    private val mOnClickListener: View.OnClickListener

    init {
        // Relies on onBindViewHolder having set the view's tag to a MoreItem; any other tag makes
        // the cast throw.
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as MoreItem
            // Notify the active callbacks interface (the activity, if the fragment is attached to
            // one) that an item has been selected.
            mListener.onListFragmentInteraction(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.titleView.text = item.content
        holder.valueView.text = item.details

        with(holder.mView) {
            // The tag is reset on every bind, so a recycled view reports the item it now shows.
            tag = item
            setOnClickListener(mOnClickListener)
        }

        // Colors are chosen by item id: contact uses the app's action-button color, logout plain
        // red.
        when (item.id) {
            MoreListKey.CONTACT_US.name -> holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.colorActionButton))
            MoreListKey.LOGOUT.name -> holder.titleView.setTextColor(Color.RED)
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val titleView: TextView = mView.findViewById(R.id.more_title_text_view)
        val valueView: TextView = mView.findViewById(R.id.more_value_text_view)

    }
}
