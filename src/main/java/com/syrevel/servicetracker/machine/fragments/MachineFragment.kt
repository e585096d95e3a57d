/*
 * Shows the logged-in user's company machines as a sectioned list, with one section per
 * capitalized machine type and sections sorted by title. onResume fetches the list from
 * MachineService and rebuilds the adapter's sections. machineSections and sectionAdapter are the
 * state that the fetch writes and that the delete callback reads and shrinks. Tapping an item
 * opens its detail screen through MachineFragmentDirections. Deleting calls the server first and
 * only then removes the row, or the whole section if it was the last row, toggling the empty-list
 * message after each response.
 */
package com.syrevel.servicetracker.machine.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.login.models.LoggedInUser
import com.syrevel.servicetracker.machine.activities.AddMachineActivity
import com.syrevel.servicetracker.machine.models.Machine
import com.syrevel.servicetracker.machine.service.MachineService
import com.syrevel.servicetracker.networking.ServiceBuilder
import com.syrevel.servicetracker.users.models.User

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MachineFragment : Fragment(),
    com.syrevel.servicetracker.machine.interfaces.OnMachineItemInteractionListener {

    private lateinit var emptyListMessage: TextView
    private lateinit var loadingSpinner: ProgressBar
    private var service: MachineService? = null
    /**
     * One adapter is kept for the fragment's whole life: onCreateView attaches it to the list, and
     * each fetch replaces its sections.
     */
    val sectionAdapter = SectionedRecyclerViewAdapter()
    /**
     * Mirrors the sections currently held by sectionAdapter; its size decides whether the
     * empty-list message is shown.
     */
    var machineSections: MutableList<MachineSection> = mutableListOf()
    /**
     * Shared by every MachineSection: items use the fragment_machine layout and headers use
     * fragment_list_section.
     */
    private val sectionParameters: SectionParameters = SectionParameters.builder()
        .itemResourceId(R.layout.fragment_machine)
        .headerResourceId(R.layout.fragment_list_section)
        .build()
    /**
     * Read when the fragment is constructed, so a user must already be logged in; a null user
     * throws at that point.
     */
    private val user: User = LoggedInUser.instance.user!!


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_machine_list, container, false)
        loadingSpinner = view.findViewById(R.id.machine_list_loading)
        // The spinner stays visible until the fetch started in onResume answers.
        loadingSpinner.visibility = View.VISIBLE
        emptyListMessage = view.findViewById(R.id.empty_machine_list_message)


        // Set the adapter
        view.findViewById<View>(R.id.list).let {
            // Only a RecyclerView gets the layout manager and adapter; any other view with this id
            // leaves the list unbound.
            if (it is RecyclerView) {
                with(it) {
                    layoutManager = LinearLayoutManager(context)
                    adapter = sectionAdapter
                }
            }
        }

        view.findViewById<View>(R.id.floatingActionButton).setOnClickListener {
            // Adding happens in a separate activity; coming back from it triggers onResume, which
            // reloads the list.
            startActivity(Intent(context, AddMachineActivity::class.java))
        }


        return view
    }

    override fun onResume() {
        super.onResume()
        // The service is rebuilt on every resume and kept in a field for deleteMachine; before the
        // first resume it is null and deleteMachine's null-safe call sends nothing.
        service = ServiceBuilder(activity!!.applicationContext).buildService(MachineService::class.java)
        val call = service?.machines(user.companyId)
        call?.enqueue(object : Callback<List<Machine>> {
            override fun onResponse(call: Call<List<Machine>>, response: Response<List<Machine>>) {
                if (response.isSuccessful) {
                    // A successful response with a null body throws here.
                    val machines = response.body()!!
                    machineSections = convertMachinesToSections(machines, sectionParameters)
                    // Clearing before re-adding keeps a repeated resume from duplicating sections.
                    sectionAdapter.removeAllSections()
                    machineSections.forEach { sectionAdapter.addSection(it) }
                    sectionAdapter.notifyDataSetChanged()
                } else {
                    // `context ?: return` leaves the callback when the fragment is detached, which
                    // also skips the visibility updates below.
                    Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                }
                // After an error response machineSections still holds the previous load, so the
                // message reflects that earlier result.
                emptyListMessage.visibility = if (machineSections.size != 0) View.INVISIBLE else View.VISIBLE
                loadingSpinner.visibility = View.GONE
            }

            override fun onFailure(call: Call<List<Machine>>, t: Throwable) {
                Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                loadingSpinner.visibility = View.GONE
                emptyListMessage.visibility = if (machineSections.size != 0) View.INVISIBLE else View.VISIBLE
            }
        })
    }

    /**
     * Groups machines by their capitalized type value, searching the sections built so far for
     * each machine. Example: types "pump", "drill", "pump" create "Pump", then "Drill", then
     * append to "Pump"; sorting gives "Drill" (1 item) then "Pump" (2 items). Within a section,
     * machines keep their input order.
     */
    private fun convertMachinesToSections(machines: List<Machine>, sectionParameters: SectionParameters)
            : MutableList<MachineSection> {
        val machineSections: MutableList<MachineSection> = mutableListOf()

        machines.forEach {
            val existingSection: MachineSection? = machineSections.firstOrNull { section ->
                section.title == it.type.value.capitalize()
            }
            if (existingSection == null) {
                machineSections.add(
                    MachineSection(
                        it.type.value.capitalize(), mutableListOf(it), this, sectionParameters
                    )
                )
            } else {
                existingSection.machines.add(it)
            }
        }
        machineSections.sortBy { it.title }
        return machineSections
    }

    /**
     * The machine itself is the navigation argument; MachineFragmentDirections packs it into a
     * Bundle.
     */
    override fun onMachineFragmentInteraction(item: Machine) {
        val action = MachineFragmentDirections.actionNavigationMachinesToMachineDetailFragment(item)
        findNavController().navigate(action)
    }

    /**
     * The local list changes only after the server reports success; the company id is read again
     * from LoggedInUser here.
     */
    override fun deleteMachine(item: Machine, position: Int) {
        val user: User = LoggedInUser.instance.user!!
        val companyId = user.companyId
        val call = service?.delete(companyId, item.id)
        call?.enqueue(object : Callback<Map<String, String>> {
            override fun onResponse(
                call: Call<Map<String, String>>,
                response: Response<Map<String, String>>
            ) {
                if (response.isSuccessful) {
                    // first throws NoSuchElementException if no section holds a machine with this
                    // id.
                    val section = machineSections.first { s -> s.machines.any { m -> m.id == item.id } }
                    // When this machine is the section's only item, the whole section, header
                    // included, is removed; its position is read before removeSection while the
                    // section is still registered.
                    if (section.contentItemsTotal == 1) {
                        val sectionPosition =
                            sectionAdapter.getAdapterForSection(section).sectionPosition
                        sectionAdapter.removeSection(section)
                        // sectionItemsTotal counts the header together with the items, so the
                        // header and the single row are notified as one range.
                        sectionAdapter.notifyItemRangeRemoved(sectionPosition, section.sectionItemsTotal)
                        machineSections.remove(section)
                    } else {
                        // The row is found by id: rows below an earlier delete keep their old position.
                        val index = section.machines.indexOfFirst { m -> m.id == item.id }
                        section.machines.removeAll { m -> m.id == item.id }
                        // The index is passed to the section's own adapter, which turns it into an
                        // adapter-wide position.
                        sectionAdapter.getAdapterForSection(section).notifyItemRemoved(index)
                    }
                } else {
                    Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                }
                // The visibility change is posted to the UI thread through the host activity; a
                // null activity skips it.
                activity?.runOnUiThread {
                    emptyListMessage.visibility =
                        if (machineSections.size == 0) View.VISIBLE else View.INVISIBLE
                }
            }

            override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
                Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                emptyListMessage.visibility = if (machineSections.size != 0) View.INVISIBLE else View.VISIBLE
            }
        })
    }



    interface OnMachineItemInteractionListener {
        fun onListFragmentInteraction(item: Machine)
        fun deleteMachine(item: Machine)
    }
}
