/*
 * Builds a new filter on screen and posts it to the server under the logged-in user's company. The
 * code is edited in a text dialog and the type is picked from a list dialog; both write straight
 * into the shared filter and update their labels. saveButton comes from onCreateOptionsMenu and is
 * read by the code dialog and by the save callbacks. Saving shows the spinner and disables the
 * button, finishes the activity on success, and re-enables the button otherwise so the user can
 * retry.
 */
package com.syrevel.servicetracker.filters.activities

import android.app.AlertDialog
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.filters.models.Filter
import com.syrevel.servicetracker.filters.models.FilterType
import com.syrevel.servicetracker.filters.service.FilterService
import com.syrevel.servicetracker.login.models.LoggedInUser
import com.syrevel.servicetracker.networking.ServiceBuilder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddFilterActivity : AppCompatActivity() {

    /**
     * Starts as a default Filter; the dialogs change its fields and saveFilter sends it as it
     * stands.
     */
    var filter: Filter = Filter()
    lateinit var saveButton: MenuItem
    /**
     * Holds the view most recently inflated by createEditTextDialogView; the Done handler reads
     * its EditText, so the view must be built before that handler runs.
     */
    lateinit var currentDialog: View
    private lateinit var service: FilterService
    private lateinit var loadingSpinner: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_filter)

        service = ServiceBuilder(this).buildService(FilterService::class.java)

        loadingSpinner = findViewById(R.id.filter_add_loading)

        val codeValueTextView: TextView = findViewById(R.id.code_value_text_view)
        codeValueTextView.setText(filter.code)
        codeValueTextView.setOnClickListener {
            val dialogBuilder = createEditTextDialogView("Edit Filter Code", filter.code)
            dialogBuilder.setPositiveButton("Done") { dialog, _ ->
                val editText: EditText = currentDialog.findViewById(R.id.editText)
                filter.code = editText.text.toString()
                codeValueTextView.text = filter.code
                // Save is enabled only while the code is non-empty: clearing it to "" disables the
                // button again.
                saveButton.isEnabled = filter.code.isNotEmpty()
                dialog.cancel()
            }
            dialogBuilder.show()
        }

        val typeValueTextView: TextView = findViewById(R.id.type_value_text_view)
        typeValueTextView.setText(filter.type.displayName())
        typeValueTextView.setOnClickListener {
            val dialogBuilder = createListDialogView("Select Type")
            val items = java.util.ArrayList<String>()
            for (type in FilterType.values()) {
                items.add(type.displayName())
            }
            // Sorting by display name means the list order differs from the enum order, so a
            // tapped index must be mapped back through items and not through values().
            items.sort()
            // The preselected row is the current type's position in the sorted list; if the name
            // is not found, indexOf gives -1 and no row is checked.
            dialogBuilder.setSingleChoiceItems(items.toTypedArray(), items.indexOf(filter.type.displayName())) { dialog, which ->
                typeValueTextView.text = items[which]
                // Maps a display name back to its constant by upper-casing it, so this works only
                // when the two are equal ignoring case; otherwise valueOf throws
                // IllegalArgumentException.
                filter.type = FilterType.valueOf(items[which].toUpperCase())
                dialog.cancel()
            }
            dialogBuilder.show()
        }

    }


    /**
     * Inflates the save menu; the save button stays disabled until a code is entered
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.save_nav_menu, menu!!)
        saveButton = menu.findItem(R.id.menu_add)
        saveButton.isEnabled = false
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Saves the filter when a menu item is selected
     * @param item is the selected menu item
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every selected item triggers saveFilter, not only the add item.
        saveFilter()
        return super.onOptionsItemSelected(item)
    }

    private fun saveFilter() {
        // Needs a logged-in user; user!! throws otherwise.
        val companyId = LoggedInUser.instance.user!!.companyId

        loadingSpinner.visibility = View.VISIBLE
        // Save stays off while the request runs, so a second tap cannot create the filter twice.
        saveButton.isEnabled = false
        // enqueue runs the request asynchronously, and on Android Retrofit delivers these
        // callbacks on the main thread, so they may touch views.
        service.save(companyId, filter).enqueue(object : Callback<Filter> {
            override fun onResponse(call: Call<Filter>, response: Response<Filter>) {
                // isSuccessful covers 2xx codes only; any other status falls to the error branch.
                if (response.isSuccessful) {
                    this@AddFilterActivity.finish()
                } else {
                    Toast.makeText(
                        this@AddFilterActivity,
                        R.string.server_error,
                        Toast.LENGTH_SHORT,
                    ).show()
                    loadingSpinner.visibility = View.GONE
                    saveButton.isEnabled = true
                }
            }

            // Reached when no HTTP response arrives, for example on a network error.
            override fun onFailure(call: Call<Filter>, t: Throwable) {
                Toast.makeText(
                    this@AddFilterActivity,
                    R.string.server_error,
                    Toast.LENGTH_SHORT,
                ).show()
                loadingSpinner.visibility = View.GONE
                saveButton.isEnabled = true
            }
        })
    }

    private fun createEditTextDialogView(title: String, label: String): AlertDialog.Builder {
        // The themed wrapper applies DialogTheme to this dialog only; the list dialog uses the
        // activity's own theme.
        val dialog = AlertDialog.Builder(ContextThemeWrapper(this, R.style.DialogTheme))
        val inflater = layoutInflater
        dialog.setTitle(title)
        currentDialog = inflater.inflate(R.layout.alert_dialog_with_edittext, null)
        val editText: EditText = currentDialog.findViewById(R.id.editText)
        editText.setText(label)
        dialog.setView(currentDialog)
        return dialog
    }

    private fun createListDialogView(title: String): AlertDialog.Builder {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(title)
        return dialog
    }
}
