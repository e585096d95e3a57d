/*
 * Shows one Filter for editing, lets the user change its code through a text dialog and its type
 * through a single-choice list, and then saves it to the server. onCreateView builds the service,
 * copies the navigation argument into `filter` and wires both dialogs, which write straight into
 * that copy. Choosing the save menu item sends the copy with FilterService, either as a new filter
 * under the user's company or as an update by id. The screen closes only when the server reports
 * success.
 */
package com.syrevel.servicetracker.filters.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.filters.models.Filter
import com.syrevel.servicetracker.filters.models.FilterType
import com.syrevel.servicetracker.filters.service.FilterService
import com.syrevel.servicetracker.login.models.LoggedInUser
import com.syrevel.servicetracker.networking.ServiceBuilder

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FilterDetailFragment : Fragment() {

    private val args: FilterDetailFragmentArgs by navArgs()
    /**
     * Starts as a default Filter and is replaced by a clone when an argument is passed; every edit
     * on this screen changes this copy.
     */
    internal var filter: Filter = Filter()
    private lateinit var service: FilterService
    /**
     * Set by each createEditTextDialogView call, so the Done handler reads the EditText of the
     * most recently built text dialog.
     */
    internal lateinit var currentDialog: View
    private lateinit var loadingSpinner: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.save_nav_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Without this, onCreateOptionsMenu is not called and the save item never appears.
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment_filter_detail, container, false)
        loadingSpinner = view.findViewById<ProgressBar>(R.id.filter_detail_loading)
        // Built here rather than in onCreate, so saveFilter depends on onCreateView having run
        // first.
        service = ServiceBuilder(activity!!.applicationContext).buildService(FilterService::class.java)

        // Edit a copy so the passed-in filter stays untouched until saved
        args.filter?.let {
            filter = it.clone()
        }

        //Filter code setup
        val codeText = view.findViewById<TextView>(R.id.code_value_text_view)
        codeText.text = filter.code
        codeText.setOnClickListener {
            val builder = createEditTextDialogView("Edit Filter Code", filter.code)
            builder.setPositiveButton("Done") { di, _ ->
                val filterCodeEditText = currentDialog.findViewById<EditText>(R.id.editText)
                filter.code = filterCodeEditText.text.toString()
                codeText.text = filter.code
                di.cancel()
            }
            builder.show()
        }

        //Filter type setup
        val typeText = view.findViewById<TextView>(R.id.type_value_text_view)
        typeText.text = filter.type.displayName()
        typeText.setOnClickListener {
            val builder =  createListDialogView("Select Type")
            var pickerItems = ArrayList<String>()
            FilterType.values().forEach{pickerItems.add(it.displayName())}
            // Sorts the display names alphabetically, so the list order does not follow the enum's
            // declaration order.
            pickerItems.sort()
            // Looked up after sorting, so the checked row matches the sorted list; a name that is
            // not found gives -1, which leaves no row checked.
            val typeIndex = pickerItems.indexOf(filter.type.displayName())
            builder.setSingleChoiceItems(pickerItems.toTypedArray(), typeIndex) { di, which ->
                typeText.text = pickerItems[which]
                // Converts back by upper-casing the display name, so this works only when that
                // equals the constant's name; otherwise valueOf throws IllegalArgumentException.
                filter.type = FilterType.valueOf(pickerItems[which].toUpperCase())
                di.cancel()
            }
            builder.show()
        }

        return view
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other item, including the up arrow, leaves without saving and drops the edited copy.
        if (item.itemId == R.id.menu_add){
            saveFilter()
        }else {
            findNavController().popBackStack()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun saveFilter(){
        // Throws if no user is logged in.
        val user = LoggedInUser.instance.user!!
        val companyId = user.companyId
        loadingSpinner.visibility = View.VISIBLE
        // A filter without an id has not been stored yet
        val call: Call<Filter> = if (filter.id.isEmpty()){
            // New filters are created under the user's company; stored ones are updated by their
            // id.
            service.save(companyId, filter)
        }
        else{
            service.update(filter.id, filter)
        }
        // The call is asynchronous, so the fragment may be detached when a callback arrives; hence
        // the context checks below.
        call.enqueue(object: Callback<Filter>{
            override fun onResponse(call: Call<Filter>, response: Response<Filter>) {
                if (response.isSuccessful){
                    // The spinner is left showing because the screen is being closed.
                    if (context != null) findNavController().popBackStack()
                }
                else {
                    // If the fragment is detached, `return` leaves onResponse early, so neither
                    // the toast nor the spinner reset runs.
                    Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                    loadingSpinner.visibility = View.GONE
                }
            }

            override fun onFailure(call: Call<Filter>, t: Throwable) {
                Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                loadingSpinner.visibility = View.GONE
            }
        })
    }

    internal fun createEditTextDialogView(title: String, value: String): AlertDialog.Builder {
        val builder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.DialogTheme))
        builder.setTitle(title)
        // Replaces currentDialog on each call; the layout is inflated with no parent because the
        // dialog hosts it.
        currentDialog = layoutInflater.inflate(R.layout.alert_dialog_with_edittext, null)
        currentDialog.findViewById<EditText>(R.id.editText).setText(value)
        builder.setView(currentDialog)
        return builder
    }

    internal fun createListDialogView(title: String): AlertDialog.Builder {
        // Unlike the text dialog, this one uses the plain context, not the DialogTheme wrapper.
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        return builder
    }
}
