/*
 * Shows a machine's service records in a list sorted by servicedAt, newest first, opens the edit
 * screen on a tap and deletes a record through the network on a long press. onCreate copies the
 * machine from the navigation arguments and builds the sorted services list. It then subscribes to
 * a view model owned by the parent fragment, through which edited services return. Both edits and
 * successful deletes change the same services list, write it back onto the machine, publish the
 * machine to an activity-wide view model and notify the adapter, which was given that list in
 * onCreateView.
 */
package com.syrevel.servicetracker.maintenance.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.machine.models.Machine
import com.syrevel.servicetracker.machine.viewmodels.MachineSharedViewModel
import com.syrevel.servicetracker.maintenance.models.Service
import com.syrevel.servicetracker.maintenance.service.MaintenanceService
import com.syrevel.servicetracker.maintenance.viewmodels.ServiceSharedViewModel
import com.syrevel.servicetracker.networking.ServiceBuilder

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ServiceListFragment : Fragment(), OnServiceInteractionListener {
    private lateinit var loadingSpinner: ProgressBar
    private lateinit var machine: Machine
    private lateinit var services: MutableList<Service>
    private lateinit var machineSharedViewModel: MachineSharedViewModel
    private lateinit var serviceSharedViewModel: ServiceSharedViewModel
    private lateinit var maintenanceService: MaintenanceService
    private lateinit var recyclerAdapter: ServiceRecyclerViewAdapter
    private val args: ServiceListFragmentArgs by navArgs()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        machine = args.machine.clone()
        services = machine.services.toMutableList()
        // Sorting is skipped for zero or one entries, where order cannot change.
        if (services.size > 1) {
            services.sortByDescending { it.servicedAt }
        }
        maintenanceService = ServiceBuilder(context!!).buildService(MaintenanceService::class.java)
        machineSharedViewModel =
            ViewModelProviders.of(activity!!).get(MachineSharedViewModel::class.java)
        // This view model is scoped to the parent fragment rather than the activity, so its
        // lifetime ends when onDestroy clears the parent's store.
        serviceSharedViewModel =
            ViewModelProviders.of(parentFragment!!).get(ServiceSharedViewModel::class.java)
        // The observer is tied to this fragment's lifecycle, so it goes when this fragment is
        // destroyed; an update made while the edit screen shows arrives when this list starts again.
        serviceSharedViewModel.item.observe(
            this,
            Observer {
                serviceUpdated(it)
            })
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Needed for onOptionsItemSelected to receive the Up arrow enabled on the line before.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_service_list, container, false)
        loadingSpinner = view.findViewById(R.id.service_list_loading)
        // The adapter gets the list built in onCreate, and this fragment as the listener for taps
        // and long presses.
        recyclerAdapter = ServiceRecyclerViewAdapter(services, this@ServiceListFragment, context!!)
        val recyclerView = view.findViewById<View>(R.id.service_list_recycler_view)
        if (recyclerView is RecyclerView) {
            with(recyclerView) {
                layoutManager = LinearLayoutManager(context)
                adapter =
                    recyclerAdapter
            }
        }
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // This clears every view model in the parent's store, including ServiceSharedViewModel, so
        // a later list does not receive an old edited service when it subscribes.
        parentFragment!!.viewModelStore.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every selected item, not only Up, pops this screen.
        findNavController().popBackStack()
        return super.onOptionsItemSelected(item)
    }

    /**
     * The edit screen receives both the chosen service and this fragment's machine.
     */
    override fun onServiceListFragmentInteraction(service: Service) {
        findNavController().navigate(
            ServiceListFragmentDirections.actionServiceListFragmentToFragmentEditService(
                service, machine
            )
        )
    }

    /**
     * A long press deletes at once, without asking first.
     */
    override fun onServiceListFragmentLongInteraction(service: Service) {
        deleteService(service)
    }

    private fun serviceUpdated(service: Service) {
        // Matches by id, so the edited service must already be in the list.
        val position = services.indexOfFirst { it.id == service.id }
        services[position] = service
        // The edit may change servicedAt, so the list is sorted again; for example, moving a
        // record's date to the newest moves it to index 0.
        if (services.size > 1) {
            services.sortByDescending { it.servicedAt }
        }
        machine.services = services
        machineSharedViewModel.setItem(machine)
        // A full refresh is used because the sort may have moved the edited row anywhere.
        activity!!.runOnUiThread {
            recyclerAdapter.notifyDataSetChanged()
        }
    }

    private fun deleteService(service: Service) {
        loadingSpinner.visibility = View.VISIBLE
        maintenanceService.delete(service.id!!).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    // The index is taken before removal so that notifyItemRemoved points at the
                    // row that disappeared.
                    val position = services.indexOfFirst { it.id == service.id }
                    services.removeAt(position)
                    machine.services = services
                    machine.services = machine.services.sortedByDescending { it.servicedAt }
                    recyclerAdapter.notifyItemRemoved(position)
                    machineSharedViewModel.setItem(machine)
                    // Removing the last service closes the screen; the context check skips
                    // navigation once the fragment is detached.
                    if (services.size == 0 && context != null) {
                        findNavController().popBackStack()
                    }
                } else {
                    // With no context this returns from onResponse, which also skips hiding the
                    // spinner below.
                    Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                }
                loadingSpinner.visibility = View.GONE
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                // Reached when the request did not complete, such as a network error; as above, a
                // detached fragment returns early.
                Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                loadingSpinner.visibility = View.GONE
            }
        })
    }
}
