/*
 * Presents a form for editing one service record of a machine and saves it to the server. onCreate
 * builds the API client, gets the shared view models and clones the navigation arguments.
 * onCreateView fills the form from those clones and opens a number dialog, a date picker or a
 * single-choice list that write straight back into the cloned service. The menu's save item sends
 * the clone to the server. A successful reply is handed to the parent fragment's shared view model
 * before the fragment pops itself off the back stack.
 */
package com.syrevel.servicetracker.maintenance.fragments

import android.app.AlertDialog
import android.app.DatePickerDialog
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
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.machine.models.Machine
import com.syrevel.servicetracker.machine.viewmodels.MachineSharedViewModel
import com.syrevel.servicetracker.maintenance.models.Service
import com.syrevel.servicetracker.maintenance.models.Type
import com.syrevel.servicetracker.maintenance.service.MaintenanceService
import com.syrevel.servicetracker.maintenance.viewmodels.ServiceSharedViewModel
import com.syrevel.servicetracker.networking.ServiceBuilder
import com.syrevel.servicetracker.utils.DateUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.Calendar

class FragmentEditService : Fragment() {

    private lateinit var maintenanceService: MaintenanceService
    private lateinit var loadingSpinner: ProgressBar
    private lateinit var machineSharedViewModel: MachineSharedViewModel
    private lateinit var serviceSharedViewModel: ServiceSharedViewModel
    val args: FragmentEditServiceArgs by navArgs()

    private lateinit var service:Service
    private lateinit var machine: Machine

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Builds the API client that updateService() later uses to send the edit.
        maintenanceService = ServiceBuilder(context!!).buildService(MaintenanceService::class.java)
        // The machine view model is scoped to the activity, so other fragments in the same
        // activity get the same instance.
        machineSharedViewModel = ViewModelProviders.of(activity!!).get(MachineSharedViewModel::class.java)
        // Scoped to the parent fragment, so the parent sees the saved result; the !! throws if
        // this fragment has no parent.
        serviceSharedViewModel = ViewModelProviders.of(parentFragment!!).get(ServiceSharedViewModel::class.java)
        // The form edits these clones; args.service and args.machine are only read here, and the
        // edits reach the server only through updateService().
        service = args.service.clone()
        machine = args.machine.clone()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Reuses the fragment_add_service layout; every view looked up below comes from it.
        val view = inflater.inflate(R.layout.fragment_add_service, container, false)

        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Without this, onCreateOptionsMenu is never called and no save item appears.
        setHasOptionsMenu(true)

        loadingSpinner = view.findViewById(R.id.service_add_loading)

        val headerTextView = view.findViewById<TextView>(R.id.add_service_header_text_view)
        headerTextView.text = machine.name

        val usageTitleTextView = view.findViewById<TextView>(R.id.usage_title_text_view)
        usageTitleTextView.text = machine.metric.displayName() + " at time of service"

        val usageValueTextView = view.findViewById<TextView>(R.id.usage_value_text_view)
        usageValueTextView.text = service.usageToDate.toString()
        usageValueTextView.setOnClickListener{
            val title = "Update ${machine.metric.displayName()}"
            val dialog =  createEditNumberDialogView(title, service.usageToDate.toString())
            dialog.setPositiveButton("Done") { dialogInterface, _ ->
                val editText = currentDialog?.findViewById<EditText>(R.id.editNumber)
                // Empty or non-numeric input becomes 0: "12a" gives null from toIntOrNull, so 0 is
                // stored.
                service.usageToDate = editText?.text.toString().toIntOrNull() ?: 0
                usageValueTextView.text = service.usageToDate.toString()
                dialogInterface.cancel()
            }

            dialog.show()
        }

        val dateOfServiceTextView = view.findViewById<TextView>(R.id.date_value_text_view)
        dateOfServiceTextView.text = DateUtils.toSimpleString(service.servicedAt)
        dateOfServiceTextView.setOnClickListener {
            val myCalendar = Calendar.getInstance()
            // Seeds the picker with the stored date; Calendar.MONTH is zero-based, the same as
            // DatePickerDialog, so it is passed on unchanged.
            myCalendar.time = service.servicedAt

            val year = myCalendar.get(Calendar.YEAR)
            val month = myCalendar.get(Calendar.MONTH)
            val day = myCalendar.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(
                context!!,
                R.style.DialogTheme,
                { _, y, m, d ->
                    myCalendar.set(y, m, d)
                    service.servicedAt = myCalendar.time
                    dateOfServiceTextView.text = DateUtils.toSimpleString(service.servicedAt)
                }, year, month, day
            )
            datePickerDialog.show()
        }

        val typeValueTextView = view.findViewById<TextView>(R.id.type_value_text_view)
        typeValueTextView.text = service.type.displayName()
        typeValueTextView.setOnClickListener {
            val dialog =  createListDialogView("Select Service Type")
            val list :MutableList<String> = mutableListOf()
            for (type in Type.values()){
                list.add(type.displayName())
            }
            // Sorting puts the names in alphabetical order, so the checked index has to be looked
            // up in this sorted list rather than taken from the enum order.
            list.sort()
            // If the current name is missing, indexOf returns -1 and the dialog opens with no item
            // checked.
            val index = list.indexOf(service.type.displayName())
            dialog.setSingleChoiceItems(list.toTypedArray(), index){ dialogInterface, i ->
                typeValueTextView.text = list[i]
                // This works only when each displayName(), upper-cased, equals its enum constant's
                // name; otherwise valueOf throws.
                service.type = Type.valueOf(list[i].toUpperCase())
                dialogInterface.cancel()
            }
            dialog.show()
        }

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.save_nav_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Every item other than save, including the Up arrow, pops back and discards the edits to the
     * clones.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_add){
            updateService()
        }
        else findNavController().popBackStack()

        return super.onOptionsItemSelected(item)
    }

    private fun updateService(){
        loadingSpinner.visibility = ProgressBar.VISIBLE
        // Requires a saved service with a non-null id, or the !! throws before any request is
        // made.
        val call = maintenanceService.update(machine.id, service.id!!, service)
        call.enqueue(object : Callback<Service> {

            override fun onResponse(call: Call<Service>, response: Response<Service>){
                if (response.isSuccessful){
                    val updatedService = response.body()!!
                    // Publishes the server's copy, not the local clone, so the parent shows what
                    // was stored.
                    serviceSharedViewModel.setItem(updatedService)

                    // The reply can arrive after the fragment is detached; navigation is attempted
                    // only while a context exists.
                    if (context != null) findNavController().popBackStack()
                } else {
                    // If detached, the return leaves onResponse early, so the spinner is not
                    // hidden either.
                    Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                    loadingSpinner.visibility = ProgressBar.GONE
                }
            }

            override fun onFailure(call: Call<Service>, t: Throwable) {
                Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                loadingSpinner.visibility = ProgressBar.GONE
            }
        })

    }

    /**
     * Set by createEditNumberDialogView and read by the dialog's Done handler; it holds only the
     * latest dialog's view.
     */
    var currentDialog: View? = null

    internal fun createEditNumberDialogView(title: String, value: String): AlertDialog.Builder{
        // Wraps the activity in R.style.DialogTheme so this dialog uses that style.
        val dialog = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.DialogTheme))
        val inflater = layoutInflater
        dialog.setTitle(title)
        // Inflated with no parent because the AlertDialog attaches it through setView.
        currentDialog = inflater.inflate(R.layout.alert_dialog_with_edit_number, null)
        currentDialog!!.findViewById<EditText>(R.id.editNumber).setText(value)
        dialog.setView(currentDialog)
        return dialog
    }

    internal fun createListDialogView(title: String): AlertDialog.Builder{
        // Only the title is set here; callers add the items and listeners before calling show().
        val dialog = AlertDialog.Builder(context!!)
        dialog.setTitle(title)
        return dialog
    }

}
