/*
 * Loads a company's filters from the server every time the fragment resumes and shows them in
 * titled sections, one per filter type. onCreateView must run first, because it creates the
 * spinner and attaches the adapter that the network callbacks update. filterSections holds the
 * current sections, and the delete handler searches it for the section that owns a filter. A tap
 * opens the detail screen, and a long click deletes the filter on the server and then removes its
 * row.
 */
package com.syrevel.servicetracker.filters.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.filters.activities.AddFilterActivity
import com.syrevel.servicetracker.filters.models.Filter
import com.syrevel.servicetracker.filters.service.FilterService
import com.syrevel.servicetracker.login.models.LoggedInUser
import com.syrevel.servicetracker.networking.ServiceBuilder
import com.syrevel.servicetracker.users.models.User
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A fragment representing a list of Items.
 */
class FilterListFragment : Fragment(), OnFilterItemInteractionListener {

    private lateinit var service: FilterService
    private val sectionAdapter = SectionedRecyclerViewAdapter()
    /**
     * Replaced in full on each successful load; the delete callback finds filters here, so it has
     * to match what the adapter shows.
     */
    private var filterSections: List<FilterSection> = mutableListOf()
    private lateinit var loadingSpinner: ProgressBar
    /**
     * Every section built in convertFiltersToSections shares these, so all rows and headers use
     * the same layouts.
     */
    private val sectionParameters = SectionParameters.builder()
        .itemResourceId(R.layout.fragment_item)
        .headerResourceId(R.layout.fragment_list_section)
        .build()
    /**
     * Read once when the fragment is constructed; with no logged-in user the !! throws.
     */
    private val user: User = LoggedInUser.instance.user!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_filter_list, container, false)

        loadingSpinner = view.findViewById(R.id.filter_list_loading)

        // Opening another activity pauses this fragment, so coming back triggers onResume and
        // reloads the list with the new filter.
        view.findViewById<View>(R.id.floatingActionButton).setOnClickListener {
            Intent(context, AddFilterActivity::class.java).also { startActivity(it) }
        }

        with(view.findViewById<View>(R.id.filter_list_recycler_view)) {
            if (this is RecyclerView) {
                layoutManager = LinearLayoutManager(context)
                adapter = sectionAdapter
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // The service is rebuilt on each resume; activity!! throws if the fragment is not
        // attached.
        service = ServiceBuilder(activity!!.applicationContext).buildService(FilterService::class.java)
        retrieveFilters()
    }

    private fun retrieveFilters() {
        val call = service.filters(user.companyId)
        loadingSpinner.visibility = View.VISIBLE
        call.enqueue(object : Callback<List<Filter>> {
            override fun onResponse(call: Call<List<Filter>>, response: Response<List<Filter>>) {
                if (response.isSuccessful) {
                    val filters = response.body()!!
                    filterSections = convertFiltersToSections(filters, sectionParameters)
                    // Clearing first stops repeated resumes from stacking duplicate sections.
                    sectionAdapter.removeAllSections()
                    filterSections.forEach { sectionAdapter.addSection(it) }
                    sectionAdapter.notifyDataSetChanged()
                } else {
                    // With a detached fragment, context is null and the early return also skips
                    // hiding the spinner.
                    Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                }
                loadingSpinner.visibility = View.GONE
            }

            override fun onFailure(call: Call<List<Filter>>, t: Throwable) {
                Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                loadingSpinner.visibility = View.GONE
            }
        })
    }

    /**
     * Groups filters in one pass: each filter joins the section whose title equals its type's
     * display name, or starts a new one. For types shown as B, A, B this gives B with two filters
     * and A with one, which the sort turns into A, B. Within a section, filters keep the server's
     * order.
     */
    private fun convertFiltersToSections(filters: List<Filter>, sectionParameters: SectionParameters): MutableList<FilterSection> {
        val sections: MutableList<FilterSection> = mutableListOf()

        filters.forEach { filter ->
            sections.firstOrNull { it.title == filter.type.displayName() }.also { section ->
                if (section == null) {
                    sections.add(
                        FilterSection(
                            filter.type.displayName(),
                            mutableListOf(filter),
                            this,
                            sectionParameters
                        )
                    )
                } else {
                    section.filters.add(filter)
                }
            }
        }

        // Sort sections by title ascending
        if (sections.size > 1) {
            sections.sortBy { it.title }
        }

        return sections
    }

    override fun onFilterListLongClickFragmentInteraction(filter: Filter, position: Int) {
        service.delete(filter.id).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    // The owning section is found by filter id rather than by the position
                    // argument; first throws if no section holds that id.
                    val section = filterSections.first { section -> section.filters.any { f -> f.id == filter.id } }
                    // A section's last filter takes its header with it, so the whole section is
                    // removed.
                    if (section.contentItemsTotal == 1) {
                        // Read before removeSection, because afterwards the adapter no longer has
                        // this section.
                        val sectionPosition = sectionAdapter.getAdapterForSection(section).sectionPosition
                        sectionAdapter.removeSection(section)
                        sectionAdapter.notifyItemRangeRemoved(sectionPosition, section.sectionItemsTotal)
                    } else {
                        // Removing by id rather than by position keeps the model correct even if
                        // positions have shifted since the long click, and so does the row notified.
                        val index = section.filters.indexOfFirst { f -> f.id == filter.id }
                        section.filters.removeAll { f -> f.id == filter.id }
                        sectionAdapter.getAdapterForSection(section).notifyItemRemoved(index)
                    }
                } else {
                    Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Toast.makeText(context ?: return, R.string.server_error, Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onFilterListFragmentInteraction(filter: Filter) {
        findNavController().navigate(FilterListFragmentDirections.actionNavigationFiltersToFilterDetailFragment(filter))
    }

}
