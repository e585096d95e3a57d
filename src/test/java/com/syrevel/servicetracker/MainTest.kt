/*
 * Tests the main screen's tabs after login: the machine list and details, past services, filters,
 * users and the More tab. The helpers read each RecyclerView row as the visible texts of its views
 * joined by spaces, fill in edit dialogs, pick list items and press the toolbar save item.
 * adminWithMachines creates its data through the services with a stored token, then removes the
 * token and logs in through the screens. Several tests use backDuringRequest so that a reply
 * arrives after its screen has been left, and they check where the app ends up.
 */
package com.syrevel.servicetracker

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syrevel.servicetracker.filters.activities.AddFilterActivity
import com.syrevel.servicetracker.filters.models.Filter
import com.syrevel.servicetracker.filters.models.FilterType
import com.syrevel.servicetracker.filters.service.FilterService
import com.syrevel.servicetracker.host.AppHost
import com.syrevel.servicetracker.login.activities.LoginNavActivity
import com.syrevel.servicetracker.login.models.LoggedInUser
import com.syrevel.servicetracker.login.service.LoginService
import com.syrevel.servicetracker.machine.activities.AddMachineActivity
import com.syrevel.servicetracker.machine.models.Machine
import com.syrevel.servicetracker.machine.models.MachineType
import com.syrevel.servicetracker.machine.service.MachineService
import com.syrevel.servicetracker.maintenance.models.Service
import com.syrevel.servicetracker.maintenance.service.MaintenanceService
import com.syrevel.servicetracker.maintenance.viewmodels.ServiceSharedViewModel
import com.syrevel.servicetracker.utils.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Date

class MainTest : AppTest() {

    /**
     * Only the children the RecyclerView has laid out are read, so only rows that are on screen
     * count.
     */
    private fun rows(activity: Activity, id: Int): List<String> {
        val recycler = activity.findViewById<RecyclerView>(id)
        return (0 until recycler.childCount).map { row -> texts(recycler.getChildAt(row)).joinToString(" ") }
    }

    /**
     * Walks the view tree depth first and skips empty texts, so a header row reads as its title
     * alone.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Matches by the start of a row's text and throws NoSuchElementException if no row on screen
     * matches.
     */
    private fun row(activity: Activity, id: Int, text: String): View {
        val recycler = activity.findViewById<RecyclerView>(id)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }.first { texts(it).joinToString(" ").startsWith(text) }
    }

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** Types into the latest edit dialog and presses its positive button. */
    private fun answer(text: String) {
        // Text dialogs use editText and number dialogs use editNumber, so whichever exists
        // receives the text.
        val dialog = dialog()
        (dialog.findViewById<EditText>(R.id.editText) ?: dialog.findViewById(R.id.editNumber)).setText(text)
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
    }

    /**
     * The item is matched by equality with the adapter's entries; first throws if the dialog lacks
     * it.
     */
    private fun choose(item: String) {
        val dialog = dialog()
        val index = (0 until dialog.listView.adapter.count).first { dialog.listView.adapter.getItem(it) == item }
        shadowOf(dialog).clickOnItem(index)
    }

    /**
     * Asserting that the item is enabled makes a disabled save fail the test instead of doing
     * nothing.
     */
    private fun save(activity: Activity) {
        val menu = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
        assertTrue(menu.findItem(R.id.menu_add).isEnabled)
        menu.performIdentifierAction(R.id.menu_add, 0)
    }

    private fun saveEnabled(activity: Activity) =
        activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.findItem(R.id.menu_add).isEnabled

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Logs in a new admin whose company has the machines, the first with the services. */
    private fun adminWithMachines(vararg machines: Machine, services: List<Service> = emptyList()): BottomNavActivity {
        // The account founds a new company, so this user is its admin.
        account("ada", "ada@acme.example")
        storeToken("ada")
        // validateToken answers for the stored token's user, which gives the company id the
        // machines are saved under.
        val companyId = service(LoginService::class.java).validateToken().execute().body()!!.companyId
        // The saved copies carry the server's ids, which the services then need; services always
        // go to the first machine, so passing services without machines throws.
        val saved = machines.map { service(MachineService::class.java).save(companyId, it).execute().body()!! }
        services.forEach { service(MaintenanceService::class.java).add(saved[0].id, it).execute() }
        // Without a stored token, login starts at the login screen as it expects.
        SharedPreferences(context).removeValue("token")
        return login("ada")
    }

    /**
     * The service interval defaults to 250.
     */
    private fun machine(name: String, type: MachineType, usage: Int, interval: Int = 250) = Machine().apply {
        this.name = name
        this.type = type
        currentUsage = usage
        serviceInterval = interval
    }

    /**
     * Reads the server's state, not the screen's.
     */
    private fun storedMachines(): List<Machine> =
        service(MachineService::class.java).machines(LoggedInUser.instance.user!!.companyId).execute().body()!!

    @Test
    fun dueInCountsFromTheLastServiceAndStopsAtZero() {
        val machine = machine("Digger", MachineType.EXCAVATOR, 1200)
        // The test expects due-in to be the interval minus the usage since the last service,
        // floored at zero: 250 − 1200 floors to 0, 250 − 100 = 150, 250 − (1200 − 1000) = 50, and
        // 250 − (1300 − 1000) floors to 0.
        assertEquals(0, machine.dueIn)
        machine.currentUsage = 100
        assertEquals(150, machine.dueIn)
        machine.currentUsage = 1200
        machine.services = listOf(Service(usageToDate = 1000), Service(usageToDate = 900))
        assertEquals(50, machine.dueIn)
        machine.currentUsage = 1300
        assertEquals(0, machine.dueIn)
    }

    @Test
    fun usersTabListsInvitesAndDeletesUsers() {
        account("ada", "ada@acme.example")
        val main = login("ada")
        // Passing the admin's company id makes the second account join that company instead of
        // founding one.
        account("bob", "bob@acme.example", LoggedInUser.instance.user!!.companyId)
        click(main, R.id.navigation_users)
        waitFor { rows(main, R.id.user_list_recycler_view).size == 2 }
        assertEquals(listOf("Ada Tester", "Bob Tester"), rows(main, R.id.user_list_recycler_view))

        click(main, R.id.floatingActionButton)
        val send = dialog().getButton(AlertDialog.BUTTON_POSITIVE)
        val email = dialog().findViewById<EditText>(R.id.editText)
        email.setText("carol@")
        // An incomplete address keeps Send disabled.
        assertFalse(send.isEnabled)
        email.setText("carol@acme.example")
        val link = mailedLink {
            click(send)
            waitFor { toast() == "An invite has been sent to carol@acme.example" }
        }
        // The mailed invitation is an invite link, not a reset link.
        assertTrue(link.contains("/invite/"))

        // Tapping a user's row deletes that user, after which only the admin is left in the list.
        click(row(main, R.id.user_list_recycler_view, "Bob Tester"))
        waitFor { rows(main, R.id.user_list_recycler_view) == listOf("Ada Tester") }

        // The phone is turned while the list reloads, refused: the reply comes to the list that was left
        SharedPreferences(context).removeValue("token")
        controllers[main]!!.pause().resume().recreate()
        AppHost.settle()
        assertEquals("Not logged in", toast())
    }

    @Test
    fun plainUserHasNoUsersTab() {
        account("ada", "ada@acme.example")
        login("ada")
        account("bob", "bob@acme.example", LoggedInUser.instance.user!!.companyId)
        // The token is removed so that the second login starts at the login screen.
        SharedPreferences(context).removeValue("token")
        val main = login("bob")
        val menu = main.findViewById<BottomNavigationView>(R.id.nav_view).menu
        // A user who joined the company lacks both the users and the filters tabs.
        assertNull(menu.findItem(R.id.navigation_users))
        assertNull(menu.findItem(R.id.navigation_filters))
    }

    @Test
    fun machinesShowInSortedSectionsWithDueIn() {
        val main = adminWithMachines(
            machine("Lorry", MachineType.TRUCK, 100),
            machine("Digger", MachineType.EXCAVATOR, 300),
            machine("Van", MachineType.TRUCK, 200, 100)
        )
        // Two section headers plus three machines make five rows.
        waitFor { rows(main, R.id.list).size == 5 }
        // Sections come in this order with their headers, and each row shows due-in or Service
        // Due: 250 − 100 = 150 m, 250 − 300 is below zero, and 100 − 200 is below zero.
        assertEquals(listOf("Excavator", "Digger Service Due", "Truck", "Lorry 150 m", "Van Service Due"), rows(main, R.id.list))
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.empty_machine_list_message).visibility)

        // Back to the app, and Back again while the list reloads: the app closes before the reply
        backDuringRequest(main) { controllers[main]!!.pause().resume() }
        assertTrue(main.isDestroyed)
    }

    @Test
    fun addMachineSavesItAndTheListShowsIt() {
        val main = adminWithMachines()
        // With no machines, the empty-list message is shown.
        waitFor { main.findViewById<View>(R.id.empty_machine_list_message).visibility == View.VISIBLE }
        click(main, R.id.floatingActionButton)
        val add = next(main)
        assertTrue(add is AddMachineActivity)
        // Save is disabled until the required fields are filled.
        assertFalse(saveEnabled(add))
        click(add, R.id.machine_name_text_view)
        answer("Digger")
        click(add, R.id.machine_current_text_view)
        answer("100")
        click(add, R.id.type_value_text_view)
        choose("Excavator")
        save(add)
        waitFor { add.isFinishing }

        // Resuming the main screen reloads the list with the new machine.
        resume(main)
        waitFor { rows(main, R.id.list) == listOf("Excavator", "Digger Service Due") }
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.empty_machine_list_message).visibility)
    }

    @Test
    fun machineDetailEditsAndSavesTheMachine() {
        val main = adminWithMachines(machine("Digger", MachineType.EXCAVATOR, 100))
        waitFor { rows(main, R.id.list).size == 2 }
        click(row(main, R.id.list, "Digger"))
        assertEquals(R.id.machineDetailFragment, destination(main))
        // 250 − 100 = 150.
        assertEquals("150", text(main, R.id.due_in_value_text_view))

        click(main, R.id.machine_current_text_view)
        answer("200")
        // Changing the current usage updates due-in at once, before any save: 250 − 200 = 50.
        assertEquals("50", text(main, R.id.due_in_value_text_view))
        click(main, R.id.metric_value_text_view)
        choose("Hours")
        // Choosing Hours changes the header, and after the save the row's unit changes to hrs.
        assertEquals("Engine Hours", text(main, R.id.engine_details_header_text_view))
        save(main)
        waitFor { destination(main) == R.id.navigation_machines && rows(main, R.id.list).getOrNull(1) == "Digger 50 hrs" }
        // The save reached the server, not just the screen.
        assertEquals(200, storedMachines().single().currentUsage)

        click(row(main, R.id.list, "Digger"))
        assertEquals(R.id.machineDetailFragment, destination(main))
        // Back leaves the detail screen before the save's reply, and the app must rest on the
        // machine list.
        backDuringRequest(main) { save(main) }
        assertEquals(R.id.navigation_machines, destination(main))
    }

    @Test
    fun longPressDeletesAMachineAndItsSectionWithTheLast() {
        val main = adminWithMachines(
            machine("Digger", MachineType.EXCAVATOR, 100),
            machine("Lorry", MachineType.TRUCK, 100),
            machine("Tipper", MachineType.TRUCK, 100),
            machine("Van", MachineType.TRUCK, 100)
        )
        // Two headers plus four machines make six rows.
        waitFor { rows(main, R.id.list).size == 6 }
        row(main, R.id.list, "Lorry").performLongClick()
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        waitFor { rows(main, R.id.list).size == 5 }
        row(main, R.id.list, "Tipper").performLongClick()
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        // The Truck section stays because it still holds a machine.
        waitFor { rows(main, R.id.list) == listOf("Excavator", "Digger 150 m", "Truck", "Van 150 m") }

        row(main, R.id.list, "Digger").performLongClick()
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        // Deleting the Excavator section's only machine also removes its header.
        waitFor { rows(main, R.id.list) == listOf("Truck", "Van 150 m") }
        assertEquals(listOf("Van"), storedMachines().map { it.name })
    }

    @Test
    fun addServiceRestartsDueIn() {
        val main = adminWithMachines(machine("Digger", MachineType.EXCAVATOR, 1300))
        waitFor { rows(main, R.id.list).size == 2 }
        click(row(main, R.id.list, "Digger"))
        // 250 − 1300 is below zero, so no number is shown.
        assertEquals("Service Due", text(main, R.id.due_in_value_text_view))
        click(main, R.id.add_service_row)
        // A new service starts with the machine's current usage.
        assertEquals("1300", text(main, R.id.usage_value_text_view))
        click(main, R.id.type_value_text_view)
        choose("Part")
        save(main)
        waitFor { destination(main) == R.id.machineDetailFragment }
        assertEquals("1", text(main, R.id.past_services_value_text_view))
        // The service is at the current usage, so due-in restarts at the full interval: 250 − 0 =
        // 250.
        assertEquals("250", text(main, R.id.due_in_value_text_view))
        // The server stores the type's lowercase value.
        assertEquals("part", storedMachines().single().services.single().type.value)
    }

    @Test
    fun pastServicesAreEditedAndDeleted() {
        val main = adminWithMachines(
            machine("Digger", MachineType.EXCAVATOR, 1300),
            services = listOf(Service(servicedAt = Date(1_600_000_000_000), usageToDate = 1000),
                Service(servicedAt = Date(1_699_963_200_000), usageToDate = 1200))
        )
        waitFor { rows(main, R.id.list).size == 2 }
        click(row(main, R.id.list, "Digger"))
        click(main, R.id.past_services_row)
        // Services are listed with the later one first.
        assertEquals(listOf("14/11/2023 - Full 1200", "13/09/2020 - Full 1000"), rows(main, R.id.service_list_recycler_view))

        click(row(main, R.id.service_list_recycler_view, "14/11/2023 - Full 1200"))
        assertEquals(R.id.fragmentEditService, destination(main))
        click(main, R.id.usage_value_text_view)
        answer("1250")
        save(main)
        // The edited service returns to the list with its new usage.
        waitFor { destination(main) == R.id.serviceListFragment && rows(main, R.id.service_list_recycler_view)[0] == "14/11/2023 - Full 1250" }

        click(row(main, R.id.service_list_recycler_view, "13/09/2020 - Full 1000"))
        // Back during an edit's save must leave the app on the service list.
        backDuringRequest(main) { save(main) }
        assertEquals(R.id.serviceListFragment, destination(main))
        // The edits are shared through a view model scoped to the nav host, so this instance
        // outlives each screen.
        val edits = ViewModelProvider(navHost(main)).get(ServiceSharedViewModel::class.java)
        row(main, R.id.service_list_recycler_view, "13/09/2020 - Full 1000").performLongClick()
        // Idling lets the delete dialog appear before its button is pressed.
        shadowOf(Looper.getMainLooper()).idle()
        // DELETE's click runs alone, so Back comes before the reply
        backDuringRequest(main) {
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
        // Back from the service list lands on the machine detail.
        assertEquals(R.id.machineDetailFragment, destination(main))
        // After the service list is left, nothing keeps observing the shared edits.
        assertFalse(edits.item.hasObservers())
        click(main, R.id.past_services_row)

        row(main, R.id.service_list_recycler_view, "14/11/2023 - Full 1250").performLongClick()
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        waitFor { rows(main, R.id.service_list_recycler_view) == listOf("13/09/2020 - Full 1000") }
        row(main, R.id.service_list_recycler_view, "13/09/2020 - Full 1000").performLongClick()
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        // Deleting the last service returns the app to the machine detail.
        waitFor { destination(main) == R.id.machineDetailFragment }
        assertTrue(storedMachines().single().services.isEmpty())
    }

    @Test
    fun filtersAreListedAddedEditedAndDeleted() {
        val main = adminWithMachines()
        listOf(FilterType.OIL to "OF-1", FilterType.AIR to "AF-1").forEach { (type, code) ->
            service(FilterService::class.java).save(LoggedInUser.instance.user!!.companyId, Filter().apply { this.type = type; this.code = code }).execute()
        }
        // The list request is refused because the token is removed, and Back comes before its
        // reply, so the machine tab stays current.
        backDuringRequest(main) {
            navHost(main).navController.navigate(R.id.navigation_filters)
            navHost(main).childFragmentManager.executePendingTransactions()
        }
        assertEquals(R.id.navigation_machines, destination(main))
        navHost(main).navController.navigate(R.id.navigation_filters)
        // The Air section comes before Oil, each header followed by its codes.
        waitFor { rows(main, R.id.filter_list_recycler_view) == listOf("Air", "AF-1", "Oil", "OF-1") }

        click(main, R.id.floatingActionButton)
        val add = next(main)
        assertTrue(add is AddFilterActivity)
        click(add, R.id.code_value_text_view)
        answer("AF-2")
        click(add, R.id.type_value_text_view)
        choose("Air")
        save(add)
        waitFor { add.isFinishing }
        resume(main)
        // The new code appears in its section after the existing one.
        waitFor { rows(main, R.id.filter_list_recycler_view) == listOf("Air", "AF-1", "AF-2", "Oil", "OF-1") }

        click(row(main, R.id.filter_list_recycler_view, "OF-1"))
        // Back during the filter's save must leave the app on the filter list.
        backDuringRequest(main) { save(main) }
        assertEquals(R.id.navigation_filters, destination(main))
        click(row(main, R.id.filter_list_recycler_view, "OF-1"))
        click(main, R.id.code_value_text_view)
        answer("OF-9")
        save(main)
        // The edited code is shown in its place, which is now the last row.
        waitFor { destination(main) == R.id.navigation_filters && rows(main, R.id.filter_list_recycler_view).last() == "OF-9" }

        row(main, R.id.filter_list_recycler_view, "OF-9").performLongClick()
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        // The Oil section goes with its only filter.
        waitFor { rows(main, R.id.filter_list_recycler_view) == listOf("Air", "AF-1", "AF-2") }

        // Two deletes in one section, the second below the first: each takes its own row
        listOf("AF-3", "AF-4").forEach { code ->
            service(FilterService::class.java).save(LoggedInUser.instance.user!!.companyId, Filter().apply { type = FilterType.AIR; this.code = code }).execute()
        }
        // Navigating again reloads the list with the filters added through the service.
        navHost(main).navController.navigate(R.id.navigation_filters)
        waitFor { rows(main, R.id.filter_list_recycler_view) == listOf("Air", "AF-1", "AF-2", "AF-3", "AF-4") }
        row(main, R.id.filter_list_recycler_view, "AF-1").performLongClick()
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        // The first delete shifts the rows below it, so the second long press must take AF-3 by
        // its text: five rows become four, then three.
        waitFor { rows(main, R.id.filter_list_recycler_view).size == 4 }
        row(main, R.id.filter_list_recycler_view, "AF-3").performLongClick()
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        waitFor { rows(main, R.id.filter_list_recycler_view) == listOf("Air", "AF-2", "AF-4") }
    }

    @Test
    fun moreTabShowsTheUserAndContactsAndLogsOut() {
        account("ada", "ada@acme.example")
        val main = login("ada")
        click(main, R.id.navigation_more)
        // Each row reads as its label followed by its value.
        assertEquals(listOf("User Ada Tester", "Company Acme", "App Version 1.1", "Contact Us", "Logout"), rows(main, R.id.list))

        click(row(main, R.id.list, "Contact Us"))
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Contact Us starts a chooser wrapping a mailto intent.
        assertEquals("mailto", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!.scheme)

        click(row(main, R.id.list, "Logout"))
        assertNull(SharedPreferences(context).getValue("token"))
        // Logout clears the token and finishes the main screen, which then starts the login
        // activity.
        assertTrue(main.isFinishing)
        val login = next(main)
        assertTrue(login is LoginNavActivity)
        waitFor { destination(login as LoginNavActivity) == R.id.login_start }
    }
}
