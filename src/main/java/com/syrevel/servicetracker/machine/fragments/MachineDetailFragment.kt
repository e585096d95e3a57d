/*
 * Shows one machine's details as an editable form and saves it to the server. The fragment works
 * on a clone of the machine passed in its navigation arguments. Each tap on a value opens a
 * dialog, and the dialog's result is written straight into that clone and into the matching view.
 * An activity-scoped shared view model sends back updated machines from other screens, and their
 * service lists replace the clone's. The menu's save item posts the clone for the logged-in user's
 * company and pops back on success; any other menu item pops back without sending anything.
 */
package com.syrevel.servicetracker.machine.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.login.models.LoggedInUser
import com.syrevel.servicetracker.machine.models.Machine
import com.syrevel.servicetracker.machine.models.MachineType
import com.syrevel.servicetracker.machine.models.Metric
import com.syrevel.servicetracker.machine.service.MachineService
import com.syrevel.servicetracker.machine.viewmodels.MachineSharedViewModel
import com.syrevel.servicetracker.maintenance.models.Service
import com.syrevel.servicetracker.networking.ServiceBuilder

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MachineDetailFragment : Fragment() {

    private lateinit var engineOdometerHeader: TextView
    private lateinit var currentUsageTitleTextView: TextView
    private lateinit var dueInValueTextView: TextView
    private lateinit var serviceDetailsFooter: TextView
    private lateinit var addServiceRow: View
    private lateinit var numberOfServicesTextView: TextView
    /**
     * The working copy that every dialog edits. It is only assigned when null, so a view recreated
     * while this fragment instance lives keeps the earlier edits.
     */
    private var machine : Machine? = null
    private lateinit var sharedViewModel : MachineSharedViewModel
    /**
     * Root view of the most recently built edit dialog. Each create*Dialog call overwrites it, and
     * the positive-button handlers read their EditText from it, so only the latest dialog's input
     * can be read.
     */
    var currentDialog: View? = null
    var loadingSpinner: ProgressBar? = null
    val args: MachineDetailFragmentArgs by navArgs()
    /**
     * Retrofit client for machine requests, built in onCreate. saveMachine calls it null-safely,
     * so no request is sent if it is unset.
     */
    var service : MachineService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        service = ServiceBuilder(activity!!.applicationContext).buildService(MachineService::class.java)

        sharedViewModel = ViewModelProviders.of(activity!!).get(MachineSharedViewModel::class.java)
        // The observer is bound to the activity rather than the fragment, so it can outlive this
        // fragment. Earlier observers are removed first so that recreating the fragment does not
        // stack duplicates.
        sharedViewModel.item.removeObservers(activity!!)
        sharedViewModel.item.observe(activity!!, object: Observer<Machine> {
            override fun onChanged(updatedMachine: Machine) {
                // Sorts newest servicedAt first, the same order onCreateView applies, before
                // handing the list to serviceAdded.
                serviceAdded(updatedMachine.services.sortedByDescending { service -> service.servicedAt })
            }

        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_machine_detail, container, false)
        loadingSpinner = v.findViewById<ProgressBar>(R.id.machine_detail_loading)

        val actionBar = (activity as AppCompatActivity?)?.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        setHasOptionsMenu(true)

        // Initialize properties
        engineOdometerHeader = v.findViewById(R.id.engine_details_header_text_view)
        currentUsageTitleTextView = v.findViewById(R.id.current_usage_title_text_view)
        dueInValueTextView = v.findViewById(R.id.due_in_value_text_view)
        serviceDetailsFooter = v.findViewById(R.id.machine_details_service_footer_text_view)
        addServiceRow = v.findViewById(R.id.add_service_row)
        numberOfServicesTextView = v.findViewById(R.id.past_services_value_text_view)

        val machineNameTextView = v.findViewById<TextView>(R.id.machine_name_text_view)

        // Work on a copy of the argument so edits are only kept when saved
        if (machine == null) {
            // Requires a non-null machine argument. Edits go to the clone, so leaving without
            // saving does not write them into the argument object.
            machine = args.machine!!.clone()
        }
        // Re-sorted on every view creation, so the list is newest first even after services were
        // replaced while this screen was away.
        machine!!.services = machine!!.services.sortedByDescending { it.servicedAt }

        numberOfServicesTextView.text = machine!!.services.size.toString()
        machineNameTextView.text = machine!!.name

        machineNameTextView.setOnClickListener {
            val builder = createEditTextDialogView("Edit Machine Name", machine!!.name)
            // Reads the text back through currentDialog, which createEditTextDialogView set just
            // before. Any string, including an empty one, is accepted as the name.
            builder.setPositiveButton("Done") { di, i ->
                val dialog = currentDialog!!
                val value = dialog.findViewById<EditText>(R.id.editText).text.toString()
                machine!!.name = value
                machineNameTextView.text = machine!!.name
                di.cancel()
            }
            builder.show()
        }

        addServiceRow.setOnClickListener {
            val action = MachineDetailFragmentDirections.actionMachineDetailFragmentToFragmentAddService(machine!!)
            findNavController().navigate(action)
        }

        updateEngineOdometerHeaderTitle(machine!!.metric)

        val machineCurrentValueTextView = v.findViewById<TextView>(R.id.machine_current_text_view)
        machineCurrentValueTextView.text = machine!!.currentUsage.toString()
        machineCurrentValueTextView.setOnClickListener {
            val builder = createEditNumberDialogView("Edit Current Usage", machine!!.currentUsage.toString())
            builder.setPositiveButton("Done") { di, i ->
                val dialog = currentDialog!!
                val value = dialog.findViewById<EditText>(R.id.editNumber).text.toString()
                // Empty, non-numeric or out-of-Int-range input becomes 0; for example "" and "12a"
                // both store 0. dueIn is then read again so the due banner follows the new usage.
                machine!!.currentUsage = value.toIntOrNull() ?: 0
                machineCurrentValueTextView.text = machine!!.currentUsage.toString()
                updateScreenForServiceDue(machine!!.dueIn)
                di.cancel()
            }
            builder.show()
        }

        updateScreenForServiceDue(machine!!.dueIn)

        val intervalValueTextView= v.findViewById<TextView>(R.id.interval_value_text_view)
        intervalValueTextView.text= machine!!.serviceInterval.toString()
        intervalValueTextView.setOnClickListener {
            val builder = createEditNumberDialogView("Edit Interval", machine!!.serviceInterval.toString())
            builder.setPositiveButton("Done") { di, i ->
                val dialog = currentDialog!!
                val value = dialog.findViewById<EditText>(R.id.editNumber).text.toString()
                // Same parsing rule as the usage dialog, so invalid input stores an interval of 0
                // before the due banner is refreshed.
                machine!!.serviceInterval = value.toIntOrNull() ?: 0
                intervalValueTextView.text= machine!!.serviceInterval.toString()
                updateScreenForServiceDue(machine!!.dueIn)
                di.cancel()
            }
            builder.show()
        }

        val metricDisplayName = machine!!.metric.displayName()
        val metricValueTextView = v.findViewById<TextView>(R.id.metric_value_text_view)
        metricValueTextView.text = metricDisplayName
        metricValueTextView.setOnClickListener {
            val builder = createListDialogView("Select Metric")
            val entries = mutableListOf<String>()
            Metric.values().forEach { type -> entries.add(type.displayName()) }
            // Labels are sorted alphabetically, and the checked index is looked up in that sorted
            // list so it lines up with what is shown. If the current name is absent, indexOf
            // returns -1 and no item starts checked.
            entries.sort()

            val selectedIndex = entries.indexOf(machine!!.metric.displayName())
            builder.setSingleChoiceItems(entries.toTypedArray(), selectedIndex, { dialog: DialogInterface, i: Int ->
                metricValueTextView.text = entries[i]
                // Maps the chosen label back to the enum by uppercasing it, so each Metric display
                // name must uppercase to its constant name, or valueOf throws
                // IllegalArgumentException.
                machine!!.metric = Metric.valueOf(entries[i].toUpperCase())
                updateEngineOdometerHeaderTitle(machine!!.metric)
                dialog.cancel()
            })

            builder.show()
        }

        val typeDisplayName = machine!!.type.displayName()
        val typeValueTextView = v.findViewById<TextView>(R.id.type_value_text_view)
        typeValueTextView.text = typeDisplayName
        typeValueTextView.setOnClickListener {
            val builder = createListDialogView("Select Type")
            val entries = mutableListOf<String>()
            MachineType.values().forEach { type -> entries.add(type.displayName()) }
            entries.sort()

            val selectedIndex = entries.indexOf(machine!!.type.displayName())
            builder.setSingleChoiceItems(entries.toTypedArray(), selectedIndex, { dialog: DialogInterface, i: Int ->
                typeValueTextView.text = entries[i]
                // Same label-to-enum rule as for Metric. Changing the type leaves the header texts
                // as they are.
                machine!!.type = MachineType.valueOf(entries[i].toUpperCase())
                dialog.cancel()
            })

            builder.show()
        }

        val servicesCountTextView = v.findViewById<TextView>(R.id.past_services_value_text_view)
        servicesCountTextView.text = machine!!.services.size.toString()

        val pastServicesRow = v.findViewById<View>(R.id.past_services_row)
        pastServicesRow.setOnClickListener {
            // With no services, tapping the row does nothing.
            if (machine!!.services.size > 0) {
                val action = MachineDetailFragmentDirections.actionMachineDetailFragmentToServiceListFragment(machine!!)
                findNavController().navigate(action)
            }
        }

        return v
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.save_nav_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only menu_add saves. Every other item, including the up arrow enabled in onCreateView,
        // pops back at once without sending the clone's edits.
        when (item.itemId) {
            R.id.menu_add -> {
                saveMachine()
            }
            else -> findNavController().popBackStack()
        }

        // The superclass result is returned whichever branch ran.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called by the shared view model observer and assumes machine has already been set.
     */
    private fun serviceAdded(services: List<Service>) {
        machine!!.services = services
    }

    private fun saveMachine() {
        // Requires a logged-in user and throws if none is set. The company id scopes the save
        // request.
        val loggedInUser = LoggedInUser.instance.user!!
        val companyId = loggedInUser.companyId
        loadingSpinner?.visibility = View.VISIBLE
        // The request runs asynchronously, and the spinner stays visible until a response or
        // failure arrives.
        val call = service?.save(companyId, machine!!)
        call?.enqueue(object : Callback<Machine> {
            override fun onResponse(call: Call<Machine>, response: Response<Machine>) {
                if (response.isSuccessful) {
                    // Navigates only while the fragment still has a context. On success the
                    // spinner is left visible because the screen is being closed.
                    if (context != null) findNavController().popBackStack()
                } else {
                    // The context ?: return exits early once the fragment is detached, which skips
                    // both the toast and the spinner reset.
                    Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                    loadingSpinner?.visibility = View.GONE
                }
            }

            override fun onFailure(call: Call<Machine>, t: Throwable) {
                Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()

                loadingSpinner?.visibility = View.GONE
            }

        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        sharedViewModel.item.removeObservers(activity!!)
        // Clearing the activity's store drops every view model it holds, including the shared one.
        // The next request for MachineSharedViewModel therefore gets a fresh instance with no
        // pending machine.
        activity!!.viewModelStore.clear()
    }

    /**
     * HOURS gives the header "Engine Hours", and every other metric gives "Odometer Details". The
     * usage title is built from shortName, so it becomes "Current " followed by that short name.
     */
    internal fun updateEngineOdometerHeaderTitle(metric: Metric) {
        if (metric == Metric.HOURS) {
            engineOdometerHeader.text = "Engine Hours"
        } else {
            engineOdometerHeader.text = "Odometer Details"
        }

        currentUsageTitleTextView.text = "Current ${metric.shortName()}"
    }

    /**
     * A positive value is shown as a gray number, so 150 shows "150". Zero or a negative value
     * shows a red "Service Due" and changes the footer to point at Add Service.
     */
    internal fun updateScreenForServiceDue(dueValue: Int) {
        if (dueValue > 0) {
            dueInValueTextView.setTextColor(Color.GRAY)
            dueInValueTextView.text = dueValue.toString()
            serviceDetailsFooter.text = "'Service Due In' shows the distance or hours until the machines next service"
        } else {
            dueInValueTextView.setTextColor(Color.RED)
            dueInValueTextView.text = "Service Due"
            serviceDetailsFooter.text = "Tap on 'Add Service' to remove the service due warning"
        }

        dueInValueTextView.requestLayout()
        serviceDetailsFooter.requestLayout()
    }

    /**
     * Builds but does not show the dialog; the caller adds the positive button and calls show. The
     * inflated root is kept in currentDialog so the button handler can read R.id.editText.
     */
    internal fun createEditTextDialogView(title: String, value: String): AlertDialog.Builder {
        val dialogContext = ContextThemeWrapper(activity, R.style.DialogTheme)
        val builder = AlertDialog.Builder(dialogContext)
        val inflater = layoutInflater
        builder.setTitle(title)

        currentDialog = inflater.inflate(R.layout.alert_dialog_with_edittext, null)
        currentDialog!!.findViewById<EditText>(R.id.editText).setText(value)
        builder.setView(currentDialog)

        return builder
    }

    /**
     * Same as createEditTextDialogView, but with the number layout, so handlers read
     * R.id.editNumber instead.
     */
    internal fun createEditNumberDialogView(title: String, value: String): AlertDialog.Builder {
        val dialogContext = ContextThemeWrapper(activity, R.style.DialogTheme)
        val builder = AlertDialog.Builder(dialogContext)
        val inflater = layoutInflater
        builder.setTitle(title)

        currentDialog = inflater.inflate(R.layout.alert_dialog_with_edit_number, null)
        currentDialog!!.findViewById<EditText>(R.id.editNumber).setText(value)
        builder.setView(currentDialog)

        return builder
    }

    /**
     * Uses the fragment context directly, without the DialogTheme wrapper that the edit dialogs
     * apply.
     */
    internal fun createListDialogView(title: String): AlertDialog.Builder {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)

        return builder
    }
}
