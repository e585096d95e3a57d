/*
 * Shows services as rows with a date-and-type title and a usage value, and passes taps on to the
 * listener. Each bound row stores its Service in the view tag, and the shared click and long-click
 * listeners read it back from there, so binding must set the tag before any event arrives. A tap
 * forwards the service at once. A long press first asks for confirmation in a dialog and forwards
 * it to the long-interaction callback only when DELETE is pressed.
 */
package com.syrevel.servicetracker.maintenance.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.maintenance.models.Service
import com.syrevel.servicetracker.more.models.MoreListKey
import com.syrevel.servicetracker.utils.DateUtils

class ServiceRecyclerViewAdapter(
    private val mValues: List<Service>,
    private val mListener: OnServiceInteractionListener,
    private val context: Context
) : RecyclerView.Adapter<ServiceRecyclerViewAdapter.ViewHolder>() {

    /**
     * Created once in init and shared by every row, because the service to act on comes from the
     * clicked view's tag rather than from a captured position.
     */
    private val mOnClickListener: View.OnClickListener
    private val mOnLongClickListener: View.OnLongClickListener

    init {
        mOnClickListener = View.OnClickListener { v ->
            val service = v.tag as Service
            mListener.onServiceListFragmentInteraction(service)
        }
        mOnLongClickListener = View.OnLongClickListener { v ->
            val service = v.tag as Service
            val builder = AlertDialog.Builder(
                ContextThemeWrapper(
                    v.context,
                    R.style.DialogTheme
                )
            )
            builder.setTitle("Delete Service")
            builder.setMessage(
                "Are you sure you want to delete the service done on ${DateUtils.toSimpleString(
                    service.servicedAt
                )}?"
            )
            builder.setPositiveButton(
                "DELETE"
            ) { _, _ ->
                mListener.onServiceListFragmentLongInteraction(service)
            }

            // Cancel only dismisses the dialog, so the listener is not called.
            builder.setNegativeButton(
                "CANCEL"
            ) { _, which -> }

            builder.show()
            // Returning true consumes the long press, so the ordinary click listener does not also
            // run for the same gesture.
            true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_item, parent, false)
        return ViewHolder(view)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.titleView.text =
            "${DateUtils.toSimpleString(item.servicedAt)} - ${item.type.displayName()}"
        holder.valueView.text = item.usageToDate.toString()

        with(holder.mView) {
            tag = item
            setOnClickListener(mOnClickListener)
            setOnLongClickListener(mOnLongClickListener)
        }
        // The title color is set only when the service id equals one of these key names; for any
        // other id the text color is left as it is.
        when (item.id) {
            MoreListKey.CONTACT_US.name -> {
                holder.titleView.setTextColor(
                    ContextCompat.getColor(context, R.color.colorActionButton)
                )
            }
            MoreListKey.LOGOUT.name -> {
                holder.titleView.setTextColor(Color.RED)
            }
        }
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Looks up the title and value views once per inflated row, so onBindViewHolder can set them
     * without searching again.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val titleView: TextView = mView.findViewById(R.id.more_title_text_view)
        val valueView: TextView = mView.findViewById(R.id.more_value_text_view)
    }
}
