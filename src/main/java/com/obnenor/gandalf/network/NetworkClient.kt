/*
 * Posts JSON to paths under the environment's base URL and turns the answer into a token, a
 * CampaignsContext or nothing. Every call goes through post, which adds the bearer token when one
 * is given. It reads the body only on 200, throws UnauthorizedException on 401, and throws
 * IOException on any other status.
 */
package com.obnenor.gandalf.network

import com.obnenor.gandalf.model.CampaignsContext
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The server's answer when it refuses the token.
 */
internal class UnauthorizedException : IOException("Unauthorized")

/**
 * Blocking JSON calls to the server of an environment; run them off the main thread.
 */
internal class NetworkClient(private val environment: Environment) {

    private val gson = Gson()

    /**
     * If the answer has no "token" key, get returns null and reading asString fails with a
     * NullPointerException.
     */
    fun authorize(body: Map<String, Any?>): String =
            gson.fromJson(post("auth", null, body), JsonObject::class.java).get("token").asString

    fun getCampaigns(token: String, body: Map<String, Any?>): CampaignsContext =
            gson.fromJson(post("campaigns", token, body), CampaignsContext::class.java)

    fun sendEvents(token: String, events: JsonArray) {
        post("events", token, events)
    }

    private fun post(path: String, token: String?, body: Any): String {
        val connection = URL("${environment.baseUrl}/$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            // The body has to be written before responseCode is read, because reading the code
            // completes the request.
            connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> return connection.inputStream.bufferedReader().use { it.readText() }
                HttpURLConnection.HTTP_UNAUTHORIZED -> throw UnauthorizedException()
                else -> throw IOException("$path answered ${connection.responseCode}")
            }
        } finally {
            // Runs on every path, including the throws above.
            connection.disconnect()
        }
    }

    companion object {
        /**
         * Applied to connecting and, separately, to each read.
         */
        private const val TIMEOUT_MILLIS = 10_000
    }
}
