/*
 * Keeps one shared Python stub server per test JVM and gives tests small JSON helpers for it. The
 * first read of baseUrl launches the script on a free port, waits until it accepts connections and
 * publishes its URL in system properties. get, post, otp and settings then call its routes, while
 * signUp and services go through the app's own ApiServices. Because the server is shared, a
 * settings change lasts across tests until it is set back.
 */
package com.zenravia.trading

import com.zenravia.trading.data.ApiServices
import com.zenravia.trading.data.User
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/**
 * Starts stubs/trading_server.py once per test JVM and points the app at it through the settings
 * the app reads (system properties), before any app class reads them.
 */
object StubServer {
    val baseUrl: String by lazy { start() }

    private fun start(): String {
        // A URL already recorded in the property is reused, and no second process is started.
        System.getProperty("zenravia.stub.url")?.let { return it }
        // Binding port 0 picks a free port, which is released at once so the script can bind it.
        val port = ServerSocket(0).use { it.localPort }
        val script = File("stubs/trading_server.py").absoluteFile
        val log = File("target/stub-server.log")
        val process = ProcessBuilder("python3", script.path, "--port", port.toString())
            .redirectErrorStream(true)
            .redirectOutput(log)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            // Readiness means a successful TCP connect. Until then the loop sleeps 100 ms, and it
            // fails with the log's text if the process exits or 15 s pass.
            val up = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
            if (up) break
            check(process.isAlive && System.currentTimeMillis() < deadline) { "stub server did not start: " + log.readText() }
            Thread.sleep(100)
        }
        val url = "http://127.0.0.1:$port/"
        System.setProperty("zenravia.stub.url", url)
        System.setProperty("zenravia.api.baseUrl", url)
        System.setProperty("zenravia.rate.url", url + "v2/rate/USD/PHP")
        return url
    }

    fun get(path: String): JSONObject = call(path, null)

    fun post(path: String, body: JSONObject): JSONObject = call(path, body)

    private fun call(path: String, body: JSONObject?): JSONObject {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // HttpURLConnection throws from inputStream on error codes, so 4xx and 5xx bodies are read
        // from errorStream and still parsed as JSON.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().use { it.readText() })
    }

    fun otp(email: String): String = get("__stub/otp?email=$email").getString("otp")

    fun settings(vararg values: Pair<String, Any>): JSONObject =
        post("__stub/settings", JSONObject().apply { values.forEach { (key, value) -> put(key, value) } })

    /** Registers a new trader through the app's own calls and signs it in. */
    fun signUp(api: ApiServices, name: String = "Test Trader"): Pair<User, String> = runBlocking {
        // A random eight-character UUID prefix keeps each trader's email unique on the shared
        // server.
        val email = "t" + UUID.randomUUID().toString().take(8) + "@example.com"
        api.auth.register(name, email, "secret-pass")
        api.auth.verifyRegistration(email, otp(email)) to email
    }

    /** A fresh client on the current test application, as ApiProvider builds it. */
    fun services(): ApiServices {
        // Reading baseUrl first starts the server and sets the properties before ApiServices is
        // created.
        baseUrl
        return ApiServices.create(RuntimeEnvironment.getApplication())
    }
}
