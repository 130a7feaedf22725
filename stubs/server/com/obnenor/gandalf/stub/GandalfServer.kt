/*
 * Stand-in for the product's server, which can't be had here. It authorizes clients and hands out
 * tokens, refuses (401) a request without a token it gave, serves the campaigns context that it
 * holds for the requesting application's name (dataDir/<name>.json, or one put in by putContext),
 * stores the analytics events that it receives and lists them back (GET /events), and serves the
 * images of dataDir/images. It records what each authorization and campaigns request sent.
 * Tests and the example start it in-process; `main` runs it on its own.
 */
package com.obnenor.gandalf.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID

class GandalfServer(private val dataDir: File, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    private val gson = Gson()
    private val tokens = Collections.synchronizedSet(mutableSetOf<String>())
    private val contexts = Collections.synchronizedMap(mutableMapOf<String, String>())

    val authorizations: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())
    val campaignRequests: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())
    val events: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())

    val url: String get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/auth") { exchange ->
            val request = body(exchange)
            authorizations.add(request)
            val token = UUID.randomUUID().toString().also { tokens.add(it) }
            reply(exchange, 200, gson.toJson(mapOf("token" to token)))
        }
        server.createContext("/campaigns") { exchange ->
            if (!isAuthorized(exchange)) return@createContext reply(exchange, 401, "{}")
            val request = body(exchange)
            campaignRequests.add(request)
            val context = contextOf(request.get("app_name")?.asString ?: "")
            if (context == null) reply(exchange, 404, "{}") else reply(exchange, 200, context)
        }
        server.createContext("/events") { exchange ->
            if (!isAuthorized(exchange)) return@createContext reply(exchange, 401, "{}")
            if (exchange.requestMethod == "POST") {
                gson.fromJson(exchange.requestBody.reader(), JsonArray::class.java)
                        .forEach { events.add(it.asJsonObject) }
            }
            reply(exchange, 200, gson.toJson(events))
        }
        server.createContext("/images/") { exchange ->
            val image = File(dataDir, "images/" + File(exchange.requestURI.path).name)
            if (!image.isFile) return@createContext reply(exchange, 404, "")
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, image.length())
            exchange.responseBody.use { it.write(image.readBytes()) }
        }
    }

    fun start(): GandalfServer = apply { server.start() }

    fun stop() = server.stop(0)

    /**
     * Replaces the context held for an application.
     */
    fun putContext(appName: String, json: String) {
        contexts[appName] = json
    }

    /**
     * Drops every token given, as a server does whose tokens expired.
     */
    fun forgetTokens() = tokens.clear()

    fun eventsNamed(name: String): List<JsonObject> =
            synchronized(events) { events.filter { it.get("name").asString == name } }

    private fun contextOf(appName: String): String? =
            contexts[appName] ?: File(dataDir, "$appName.json").takeIf { it.isFile }?.readText()

    private fun isAuthorized(exchange: HttpExchange): Boolean =
            exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") in tokens

    private fun body(exchange: HttpExchange): JsonObject =
            gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java) ?: JsonObject()

    private fun reply(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/**
 * Runs the stand-in on its own: the port (8585 unless given) and the data folder (stubs/data).
 */
fun main(args: Array<String>) {
    val server = GandalfServer(File(args.getOrElse(1) { "stubs/data" }), args.getOrNull(0)?.toInt() ?: 8585).start()
    println("Gandalf server stand-in at ${server.url}")
}
