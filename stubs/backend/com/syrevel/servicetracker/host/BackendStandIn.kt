// Stand-in for the app's REST backend, which can't be had: a small HTTP server on loopback that
// serves every call of the app's *Service interfaces and keeps companies, users, passwords,
// tokens, invites, reset tokens, machines, services and filters in memory. What the real server
// would mail (reset and invite links) it prints to its standard output.
package com.syrevel.servicetracker.host

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.syrevel.servicetracker.filters.models.Filter
import com.syrevel.servicetracker.login.models.Account
import com.syrevel.servicetracker.login.models.LoginResponse
import com.syrevel.servicetracker.machine.models.Machine
import com.syrevel.servicetracker.maintenance.models.Service
import com.syrevel.servicetracker.networking.ServerResponse
import com.syrevel.servicetracker.networking.ServiceBuilder
import com.syrevel.servicetracker.users.models.Role
import com.syrevel.servicetracker.users.models.User
import com.syrevel.servicetracker.users.models.UserInviteValidationResponse
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class BackendStandIn(port: Int) {

    private class Stored(val user: User, val username: String, val email: String, var password: String)
    private class Invite(val email: String, val companyId: String)
    private class Reply(val status: Int, val body: Any?)
    private class Call(val exchange: HttpExchange, val path: List<String>, val body: String, val caller: User?)

    private val gson = GsonBuilder().setDateFormat(ServiceBuilder.DATE_FORMAT).create()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val base = "http://127.0.0.1:$port"

    private val companies = mutableMapOf<String, String>()
    private val users = mutableListOf<Stored>()
    private val tokens = mutableMapOf<String, String>()
    private val invites = mutableMapOf<String, Invite>()
    private val resets = mutableMapOf<String, String>()
    private val machines = mutableMapOf<String, MutableList<Machine>>()
    private val filters = mutableMapOf<String, MutableList<Filter>>()

    /** Calls that need no token: method and path pattern. */
    private val open = listOf("POST /api/login", "POST /account/", "POST /account/forgotPassword",
        "POST /account/resetPassword", "POST /user/validateInvite")

    private val routes: List<Pair<Regex, (Call) -> Reply>> = listOf(
        route("POST /api/login") { login(it) },
        route("GET /api/validate") { Reply(200, loginResponse(it.caller!!, bearer(it.exchange)!!)) },
        route("POST /account/") { createAccount(read(it, Account::class.java)) },
        route("POST /account/forgotPassword") { forgotPassword(read(it, JsonObject::class.java)["email"].asString) },
        route("POST /account/resetPassword") { resetPassword(read(it, JsonObject::class.java)) },
        route("POST /user/invite") { invite(it.caller!!, read(it, JsonObject::class.java)["email"].asString) },
        route("POST /user/validateInvite") { validateInvite(read(it, JsonObject::class.java)["token"].asString) },
        route("GET /company/*/user") { c -> Reply(200, users.filter { it.user.companyId == c.path[1] }.map { it.user }) },
        route("DELETE /user/*") { c -> users.removeAll { it.user.id == c.path[1] }; Reply(200, ServerResponse("User deleted")) },
        route("GET /company/*/machine") { Reply(200, machines[it.path[1]].orEmpty()) },
        route("POST /company/*/machine") { saveMachine(it.path[1], read(it, Machine::class.java)) },
        route("DELETE /company/*/machine/*") { c ->
            machines[c.path[1]]?.removeAll { it.id == c.path[3] }
            Reply(200, mapOf("message" to "Machine deleted"))
        },
        route("POST /machine/*/service") { saveService(it.path[1], read(it, Service::class.java).apply { id = newId() }) },
        route("PUT /machine/*/service/*") { saveService(it.path[1], read(it, Service::class.java).apply { id = it.path[3] }) },
        route("DELETE /service/*") { c ->
            allMachines().forEach { m -> m.services = m.services.filter { it.id != c.path[1] } }
            Reply(200, null)
        },
        route("GET /company/*/filter") { Reply(200, filters[it.path[1]].orEmpty()) },
        route("POST /company/*/filter") { saveFilter(it.path[1], read(it, Filter::class.java)) },
        route("PUT /filter/*") { c ->
            val companyId = filters.entries.firstOrNull { e -> e.value.any { it.id == c.path[1] } }?.key
            if (companyId == null) Reply(404, ServerResponse("Unknown filter"))
            else saveFilter(companyId, read(c, Filter::class.java).apply { id = c.path[1] })
        },
        route("DELETE /filter/*") { c -> filters.values.forEach { l -> l.removeAll { it.id == c.path[1] } }; Reply(200, null) }
    )

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start(): BackendStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    private fun route(pattern: String, handler: (Call) -> Reply): Pair<Regex, (Call) -> Reply> =
        Regex(Regex.escape(pattern).replace("*", "\\E[^/]+\\Q")) to handler

    private fun handle(exchange: HttpExchange) {
        val line = "${exchange.requestMethod} ${exchange.requestURI.path}"
        val path = exchange.requestURI.path.split("/").filter { it.isNotEmpty() }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val caller = bearer(exchange)?.let { tokens[it] }?.let { id -> users.firstOrNull { it.user.id == id }?.user }
        val handler = routes.firstOrNull { it.first.matches(line) }?.second
        val reply = when {
            handler == null -> Reply(404, ServerResponse("No such call: $line"))
            caller == null && line !in open -> Reply(401, ServerResponse("Not logged in"))
            else -> handler(Call(exchange, path, body, caller))
        }
        val bytes = (if (reply.body == null) "" else gson.toJson(reply.body)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun <T> read(call: Call, type: Class<T>): T = gson.fromJson(call.body, type)

    private fun bearer(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun newId() = UUID.randomUUID().toString()

    private fun allMachines() = machines.values.flatten()

    private fun loginResponse(user: User, token: String): LoginResponse {
        val stored = users.first { it.user.id == user.id }
        return LoginResponse(user.id, stored.username, user.firstName, user.lastName, token,
            user.companyId, user.companyName, user.roles)
    }

    private fun login(call: Call): Reply {
        val credentials = read(call, JsonObject::class.java)
        val stored = users.firstOrNull {
            it.username == credentials["username"]?.asString && it.password == credentials["password"]?.asString
        } ?: return Reply(401, ServerResponse("Wrong username or password"))
        val token = newId()
        tokens[token] = stored.user.id
        return Reply(200, loginResponse(stored.user, token))
    }

    private fun createAccount(account: Account): Reply {
        if (users.any { it.username == account.username }) {
            return Reply(400, ServerResponse("Username ${account.username} is already taken"))
        }
        val joining = account.company.id.isNotEmpty()
        if (joining && account.company.id !in companies) {
            return Reply(400, ServerResponse("Unknown company"))
        }
        val companyId = if (joining) account.company.id else newId()
        if (!joining) companies[companyId] = account.company.name
        val role = if (joining) Role.USER else Role.ADMIN
        val user = User(newId(), account.firstName, account.lastName, companyId, companies[companyId]!!, setOf(role))
        users += Stored(user, account.username, account.email, account.password)
        return Reply(200, user)
    }

    private fun forgotPassword(email: String): Reply {
        val stored = users.firstOrNull { it.email == email } ?: return Reply(404, ServerResponse("No account has the email $email"))
        val token = newId()
        resets[token] = stored.user.id
        println("Mail to $email: reset your password at $base/reset/$token")
        return Reply(200, JsonObject())
    }

    private fun resetPassword(body: JsonObject): Reply {
        val userId = resets.remove(body["token"].asString) ?: return Reply(400, ServerResponse("This reset link is not valid"))
        users.first { it.user.id == userId }.password = body["password"].asString
        return Reply(200, ServerResponse("Your password has been reset"))
    }

    private fun invite(inviter: User, email: String): Reply {
        val token = newId()
        invites[token] = Invite(email, inviter.companyId)
        println("Mail to $email: join ${inviter.companyName} at $base/invite/$token")
        return Reply(200, null)
    }

    private fun validateInvite(token: String): Reply {
        val invite = invites[token] ?: return Reply(404, ServerResponse("This invite is not valid"))
        return Reply(200, UserInviteValidationResponse(invite.email, invite.companyId, companies[invite.companyId]!!))
    }

    private fun saveMachine(companyId: String, machine: Machine): Reply {
        val list = machines.getOrPut(companyId) { mutableListOf() }
        if (machine.id.isEmpty()) machine.id = newId() else list.removeAll { it.id == machine.id }
        list += machine
        return Reply(200, machine)
    }

    private fun saveService(machineId: String, service: Service): Reply {
        val machine = allMachines().firstOrNull { it.id == machineId } ?: return Reply(404, ServerResponse("Unknown machine"))
        machine.services = machine.services.filter { it.id != service.id } + service
        return Reply(200, service)
    }

    private fun saveFilter(companyId: String, filter: Filter): Reply {
        val list = filters.getOrPut(companyId) { mutableListOf() }
        if (filter.id.isEmpty()) filter.id = newId() else list.removeAll { it.id == filter.id }
        list += filter
        return Reply(200, filter)
    }
}
