/*
 * Lets the user build a new machine through tap-to-edit dialogs and then post it to the server.
 * Every dialog edits one shared Machine in place and refreshes the matching text view. The text
 * and number dialog builders store their inflated view in currentDialog, and each Done handler
 * reads its input back from that view. The Save menu item stays disabled until the name is
 * non-empty. saveMachine sends the machine with the logged-in user's company id and closes the
 * screen on success.
 */
package com.syrevel.servicetracker.machine.activities

import android.app.AlertDialog
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.syrevel.servicetracker.R
import com.syrevel.servicetracker.login.models.LoggedInUser
import com.syrevel.servicetracker.machine.models.Machine
import com.syrevel.servicetracker.machine.models.MachineType
import com.syrevel.servicetracker.machine.models.Metric
import com.syrevel.servicetracker.machine.service.MachineService
import com.syrevel.servicetracker.networking.ServiceBuilder
import com.syrevel.servicetracker.users.models.User
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddMachineActivity : AppCompatActivity() {

    /**
     * The single Machine that every dialog edits in place and saveMachine sends; its default
     * values fill each field's text when the screen opens.
     */
    var machine: Machine = Machine()
    /**
     * View of the most recently built text or number dialog; the builder functions set it and the
     * Done handlers read it, so each handler sees the dialog built just before it was attached.
     */
    var currentDialog : View? = null
    var machineService: MachineService? = null
    /**
     * Assigned only in onCreateOptionsMenu; the name dialog's Done handler and saveMachine both
     * use it, so they depend on the menu having been created first.
     */
    private lateinit var saveButton : MenuItem
    var loadingSpinner : ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_machine)
        machineService = ServiceBuilder(this).buildService(MachineService::class.java)
        loadingSpinner = this.findViewById(R.id.machine_add_loading)

        val machineNameTextView = findViewById<TextView>(R.id.machine_name_text_view)
        machineNameTextView.setOnClickListener{
            _ ->
            val alertDialogBuilder = createEditTextDialogView("Edit Machine Name", machine.name)
            alertDialogBuilder.setPositiveButton("Done") { dialog, _ ->
                val dialogEditText = currentDialog!!.findViewById<EditText>(R.id.editText)
                machine.name = dialogEditText.text.toString()
                machineNameTextView.text = machine.name
                // Save is enabled only while the name has at least one character, so clearing the
                // name to an empty string disables it again.
                saveButton.isEnabled = machine.name.count() > 0
                dialog.cancel()
            }
            alertDialogBuilder.show()
        }

        val currentTextView = findViewById<TextView>(R.id.currentTextView)
        currentTextView.text = "Current ${machine.metric.shortName()}"

        val machineCurrentTextView = findViewById<TextView>(R.id.machine_current_text_view)
        machineCurrentTextView.text = machine.currentUsage.toString()
        machineCurrentTextView.setOnClickListener {
            _ ->
            val alertDialogBuilder = createEditNumberDialogView("Edit Current Usage", machine.currentUsage.toString())
            alertDialogBuilder.setPositiveButton("Done") { dialog, _ ->
                val dialogEditText = currentDialog!!.findViewById<EditText>(R.id.editNumber)
                // Input that is not an integer becomes 0; this covers empty text, "12a", and
                // values outside the Int range such as 99999999999.
                machine.currentUsage = dialogEditText.text.toString().toIntOrNull() ?: 0
                machineCurrentTextView.text = machine.currentUsage.toString()
                dialog.cancel()
            }
            alertDialogBuilder.show()
        }

        val machineIntervalTextView = findViewById<TextView>(R.id.interval_value_text_view)
        machineIntervalTextView.text = machine.serviceInterval.toString()
        machineIntervalTextView.setOnClickListener {
            _ ->
            val alertDialogBuilder = createEditNumberDialogView("Edit Interval", machine.serviceInterval.toString())
            alertDialogBuilder.setPositiveButton("Done") { dialog, _ ->
                val dialogEditText = currentDialog!!.findViewById<EditText>(R.id.editNumber)
                // Same parsing rule as current usage: "" or "abc" stores 0.
                machine.serviceInterval = dialogEditText.text.toString().toIntOrNull() ?: 0
                machineIntervalTextView.text = machine.serviceInterval.toString()
                dialog.cancel()
            }
            alertDialogBuilder.show()
        }

        val machineMetricTextView = findViewById<TextView>(R.id.metric_value_text_view)
        machineMetricTextView.text = machine.metric.displayName()
        machineMetricTextView.setOnClickListener {
            _ ->
            val alertDialogBuilder = createListDialogView("Select Metric")
            var allMetrics = arrayListOf<String>()
            for(metric in Metric.values()) {
                allMetrics.add(metric.displayName())
            }
            // After sorting, `which` indexes this alphabetical list rather than Metric.values(),
            // so the choice is mapped back to a constant by its name.
            allMetrics.sort()
            // If the current metric's display name is not in the list, indexOf returns -1 and the
            // list opens with no item checked.
            val checkedItem = allMetrics.indexOf(machine.metric.displayName())

            alertDialogBuilder.setSingleChoiceItems(allMetrics.toTypedArray(), checkedItem) {
                dialog, which ->
                machineMetricTextView.text = allMetrics[which]
                // This lookup needs each display name, uppercased, to equal its enum constant's
                // name; otherwise valueOf throws IllegalArgumentException.
                machine.metric = Metric.valueOf(allMetrics[which].toUpperCase())
                dialog.cancel()
            }
            alertDialogBuilder.show()
        }

        val machineTypeTextView = findViewById<TextView>(R.id.type_value_text_view)
        machineTypeTextView.text = machine.type.displayName()
        machineTypeTextView.setOnClickListener {
            _ ->
            val alertDialogBuilder = createListDialogView("Select Type")
            var allTypes = arrayListOf<String>()
            for(type in MachineType.values()) {
                allTypes.add(type.displayName())
            }
            allTypes.sort()
            // Same sorted-list indexing as the metric dialog; -1 here also leaves no item checked.
            val checkedItem = allTypes.indexOf(machine.type.displayName())

            alertDialogBuilder.setSingleChoiceItems(allTypes.toTypedArray(), checkedItem) {
                    dialog, which ->
                machineTypeTextView.text = allTypes[which]
                // Types use the same name-based mapping, so each MachineType display name has the
                // same requirement.
                machine.type = MachineType.valueOf(allTypes[which].toUpperCase())
                dialog.cancel()
            }
            alertDialogBuilder.show()
        }


    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.save_nav_menu, menu!!)
        saveButton = menu.findItem(R.id.menu_add)
        // Save starts disabled because a new machine can be saved only after a name has been
        // entered.
        saveButton.isEnabled = false
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item selection reaches saveMachine, because the selected item is not checked.
        saveMachine()
        return super.onOptionsItemSelected(item)
    }

    fun saveMachine() {
        // Requires a logged-in user; `!!` throws if none is set. The user's company id is passed
        // to MachineService.save along with the machine.
        val user: User = LoggedInUser.instance.user!!
        val id = user.companyId
        loadingSpinner?.visibility = ProgressBar.VISIBLE
        // Save stays off while the request runs, so a second tap cannot create the machine twice.
        saveButton.isEnabled = false
        machineService?.save(id, machine)?.enqueue(object:Callback<Machine> {
            override fun onResponse(call: Call<Machine>, response: Response<Machine>) {
                // isSuccessful means a 2xx status. Success closes the screen; any other status
                // hides the spinner and re-enables Save so the user can retry.
                if(response.isSuccessful) {
                    print("Succeeded")
                    finish()
                } else {
                    print("Failed to save machine")
                    loadingSpinner?.visibility = ProgressBar.GONE
                    saveButton.isEnabled = true
                }
            }

            // Network or conversion failures get the same recovery as an unsuccessful status.
            override fun onFailure(call: Call<Machine>, t: Throwable) {
                print("Failed to save machine")
                loadingSpinner?.visibility = ProgressBar.GONE
                saveButton.isEnabled = true
            }
        })

    }

    /**
     * Builds a themed dialog around a text field prefilled with value and records the view in
     * currentDialog; the caller adds the Done button and shows it.
     */
    fun createEditTextDialogView(title : String, value : String) : AlertDialog.Builder {
        val alertDialogBuilder = AlertDialog.Builder(ContextThemeWrapper(this, R.style.DialogTheme))
        val inflater = layoutInflater
        alertDialogBuilder.setTitle(title)
        val dialogView = inflater.inflate(R.layout.alert_dialog_with_edittext, null)
        currentDialog = dialogView
        val editText = dialogView.findViewById<EditText>(R.id.editText)
        editText.setText(value)
        alertDialogBuilder.setView(dialogView)
        return alertDialogBuilder
    }

    /**
     * Works like the text builder but uses the numeric layout, whose field id is editNumber, which
     * the number Done handlers read.
     */
    fun createEditNumberDialogView(title : String, value : String) : AlertDialog.Builder {
        val alertDialogBuilder = AlertDialog.Builder(ContextThemeWrapper(this, R.style.DialogTheme))
        val inflater = layoutInflater
        alertDialogBuilder.setTitle(title)
        val dialogView = inflater.inflate(R.layout.alert_dialog_with_edit_number, null)
        currentDialog = dialogView
        val editText = dialogView.findViewById<EditText>(R.id.editNumber)
        editText.setText(value)
        alertDialogBuilder.setView(dialogView)
        return alertDialogBuilder
    }

    /**
     * A plain, unthemed builder for single-choice lists. It leaves currentDialog unchanged because
     * list choices arrive through the click index.
     */
    fun createListDialogView(title: String) : AlertDialog.Builder {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(title)
        return alertDialogBuilder
    }

}
