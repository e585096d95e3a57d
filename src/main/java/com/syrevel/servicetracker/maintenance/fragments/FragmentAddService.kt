/*
 * Records a new service entry for a machine that arrives as a navigation argument. onCreate builds
 * the network client, gets the activity-scoped shared view model and keeps args.machine.clone()
 * for later edits. onCreateView fills the usage, date and type fields from that machine and a
 * fresh Service, and each field opens a dialog that writes its choice back into the shared service
 * object. The save menu item posts that object, and on success the returned entry is added to the
 * machine's list, published through the shared view model, and the screen pops back.
 */
package com.syrevel.servicetracker.maintenance.fragments

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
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
import com.syrevel.servicetracker.networking.ServiceBuilder
import com.syrevel.servicetracker.utils.DateUtils

import java.util.Calendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FragmentAddService : Fragment() {
    private lateinit var maintenanceService: MaintenanceService
    lateinit var machine: Machine
    private lateinit var loadingSpinner: ProgressBar
    private lateinit var sharedViewModel: MachineSharedViewModel
    /**
     * Holds the view inflated by createEditNumberDialogView; the usage dialog's Done listener
     * reads its EditText from here, so it must be set before that dialog is shown.
     */
    var currentDialog: View? = null
    /**
     * Starts from Service defaults; onCreateView shows its default servicedAt and type, and the
     * dialogs overwrite fields in place until addService sends it.
     */
    var service = Service()
    val args: FragmentAddServiceArgs by navArgs()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        maintenanceService = ServiceBuilder(context!!).buildService(MaintenanceService::class.java)
        sharedViewModel = ViewModelProviders.of(activity!!).get(MachineSharedViewModel::class.java)
        // Set in onCreate so it is ready before onCreateView reads its name, metric and usage.
        machine = args.machine.clone()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_add_service, container, false)

        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setHasOptionsMenu(true)

        loadingSpinner = view.findViewById(R.id.service_add_loading)

        //<editor-fold desc="Setting text/click listeners">
        view.findViewById<TextView>(R.id.add_service_header_text_view).text = machine.name
        val usageTitle = view.findViewById<TextView>(R.id.usage_title_text_view)
        usageTitle.text = "${machine.metric.displayName()} at time of service"
        val usageValue = view.findViewById<TextView>(R.id.usage_value_text_view)
        usageValue.text = "${machine.currentUsage}"
        // Defaults usage to the machine's current value, so saving without opening the dialog
        // still sends a usage.
        service.usageToDate = machine.currentUsage
        usageValue.setOnClickListener {
            // The dialog is always prefilled with machine.currentUsage, not with a usage edited
            // earlier on this screen.
            val builder = createEditNumberDialogView(
                "Update ${machine.metric.displayName()}",
                "${machine.currentUsage}"
            )
            builder.setPositiveButton(
                "Done"
            ) { dialog: DialogInterface, _: Int ->
                val editable = currentDialog?.findViewById<EditText>(R.id.editNumber)?.text
                // Blank or non-numeric input, such as "12a", makes toIntOrNull return null and
                // stores 0.
                service.usageToDate = editable.toString().toIntOrNull() ?: 0
                usageValue.text = "${service.usageToDate}"
                dialog.cancel()
            }
            builder.show()
        }
        val dateValue = view.findViewById<TextView>(R.id.date_value_text_view)
        dateValue.text = DateUtils.toSimpleString(service.servicedAt)

        dateValue.setOnClickListener {
            // Seeding from servicedAt opens the picker on the stored date; the listener reuses
            // this calendar, so set() changes only the date and keeps the time of day.
            val calendar: Calendar = Calendar.getInstance().apply { time = service.servicedAt }
            val year = calendar.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based (January is 0), the same convention DatePickerDialog
            // uses both ways, so no offset is applied.
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)

            val dpd = DatePickerDialog(
                context!!,
                R.style.DialogTheme,
                { _, myear, mmonth, mdayOfMonth ->
                    // Store the selected date and display it
                    calendar.set(myear, mmonth, mdayOfMonth)
                    service.servicedAt = calendar.time
                    dateValue.text = DateUtils.toSimpleString(service.servicedAt)
                },
                year,
                month,
                day
            )

            dpd.show()
        }

        val typeValue = view.findViewById<TextView>(R.id.type_value_text_view)
        typeValue.text = service.type.displayName()
        typeValue.setOnClickListener {
            val builder = createListDialogView(
                "Select Service Type"
            )
            // Collects the display name of every Type value, then sorts them alphabetically so the
            // dialog order is independent of enum declaration order.
            val types: MutableList<String> = List<String>(Type.values().size) {
                Type.values()[it].displayName()
            }.toMutableList()
            types.sort()

            // Position in the sorted list is used to pre-check the current type; -1 leaves nothing
            // checked.
            val currentIndex = types.indexOf(service.type.displayName())

            builder.setSingleChoiceItems( types.toTypedArray(), currentIndex) { dialog, which ->
                typeValue.text = types[which]
                // Maps the label back by upper-casing it, which requires each display name,
                // upper-cased, to equal its enum constant name.
                service.type = Type.valueOf(types[which].toUpperCase())
                dialog.cancel()
            }
            builder.show()
        }
        //</editor-fold>

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.save_nav_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // Any other item, including the Up arrow enabled in onCreateView, pops the back stack.
            R.id.menu_add -> addService()
            else -> findNavController().popBackStack()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun addService() {
        // The spinner stays visible on success because the screen is popped; only the error paths
        // hide it.
        loadingSpinner.visibility = View.VISIBLE
        maintenanceService.add(machine.id, service).enqueue(object : Callback<Service> {
            override fun onResponse(call: Call<Service>, response: Response<Service>) {
                if (response.isSuccessful) {
                    val updatedServices = machine.services.toMutableList()

                    // A successful response is assumed to carry a body.
                    updatedServices.add(response.body()!!)
                    if (updatedServices.size > 1) {
                        updatedServices.sortByDescending { it.servicedAt }
                    }
                    // After sorting, the newest servicedAt comes first, e.g. entries dated 5 Jan
                    // and 1 Mar end up as 1 Mar, 5 Jan.
                    machine.services = updatedServices
                    machine.services = machine.services.sortedByDescending { it.servicedAt }
                    // Publishing the updated machine lets other screens observing the shared view
                    // model show the new entry.
                    sharedViewModel.setItem(machine)

                    // Context is null once the fragment is detached, in which case navigation is
                    // skipped.
                    if (context != null) findNavController().popBackStack()
                } else {
                    // If the fragment is detached, the callback returns with no toast and the
                    // spinner is left untouched.
                    Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                    loadingSpinner.visibility = View.GONE
                }
            }

            override fun onFailure(call: Call<Service>, t: Throwable) {
                Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                loadingSpinner.visibility = View.GONE
            }

        })
    }

    //<editor-fold desc="Dialog Helpers">
    fun createEditNumberDialogView(title: String, value: String): AlertDialog.Builder {
        //<editor-fold desc="Setup dialog view">
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            ContextThemeWrapper(this.activity, R.style.DialogTheme)
        )
        val inflater: LayoutInflater = layoutInflater
        builder.setTitle(title)

        // Inflated with no parent because the dialog supplies its container; kept in currentDialog
        // for the caller's button listener.
        currentDialog = inflater.inflate(R.layout.alert_dialog_with_edit_number, null)
        currentDialog!!.findViewById<EditText>(R.id.editNumber).setText(value)
        builder.setView(currentDialog!!)

        return builder
        //</editor-fold>
    }

    /**
     * Returns the builder with only a title set; the caller adds its items and buttons before
     * showing it.
     */
    fun createListDialogView(title: String): AlertDialog.Builder {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context!!)
        builder.setTitle(title)

        return builder
    }
    //</editor-fold>
}
