package net.telvofen.server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.telvofen.android.network.dto.Country
import net.telvofen.android.network.dto.Plug
import net.telvofen.android.network.dto.Server
import net.telvofen.android.network.dto.Token
import net.telvofen.android.network.dto.UserServer

/**
 * Stand-in for the TelvoFen server, which can't be had here: a small replacement that answers the
 * calls of TelvoFenService on localhost from the data of stubs/server-data.json.
 */
class TelvoFenServer(port: Int, dataFile: File = File("stubs/server-data.json")) {

    /** The data file. Servers are listed under their region's name. */
    private class Data(val countries: List<Country>, val servers: Map<String, List<Server>>, val plugs: Map<String, Plug>, val users: List<User>)

    private class User(val email: String, val password: String, val credit: Int)

    private val gson = Gson()
    private val data = dataFile.reader().use { gson.fromJson(it, Data::class.java) }
    private val usersByToken = ConcurrentHashMap<String, User>()
    private val http = HttpServer.create(InetSocketAddress("localhost", port), 0)

    init {
        http.createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val name = path.split('/').getOrNull(2)
        if (path == "/login") {
            val form = exchange.requestBody.reader().readText().split('&').associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val user = data.users.find { it.email == form["email"] && it.password == form["password"] }
                ?: return send(exchange, 401, "Wrong email or password")
            val token = UUID.randomUUID().toString()
            usersByToken[token] = user
            return send(exchange, 200, Token(token))
        }
        val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { usersByToken[it] }
            ?: return send(exchange, 401, "Not logged in")
        if (path == "/countries") {
            return send(exchange, 200, data.countries)
        }
        if (path == "/plugs/$name") {
            return data.plugs[name]?.let { send(exchange, 200, it) } ?: send(exchange, 404, "No such plug")
        }
        // A connect: to a server by id, a region by name or a country by name
        val servers = when (path) {
            "/servers/$name/connect" -> data.servers.values.flatten().filter { it.id == name }
            "/regions/$name/plug" -> data.servers[name].orEmpty()
            "/countries/$name/connect" ->
                data.countries.find { it.name == name }?.regions.orEmpty().flatMap { data.servers[it.name].orEmpty() }
            else -> return send(exchange, 404, "No such call")
        }
        when {
            user.credit <= 0 -> send(exchange, 402, "No credit left")
            servers.isEmpty() -> send(exchange, 404, "No server there")
            else -> send(exchange, 200, UserServer(servers.first()))
        }
    }

    /** A String is sent as text, anything else as JSON. */
    private fun send(exchange: HttpExchange, code: Int, body: Any) {
        val bytes = (body as? String ?: gson.toJson(body)).toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

/** Starts the server on the port given: that of server_base_url, 8765. */
fun main(args: Array<String>) {
    TelvoFenServer(args[0].toInt()).start()
}
