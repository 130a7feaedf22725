package com.obnenor.gandalf

import android.app.Application
import android.os.Looper
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.stub.GandalfServer
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Starts the server stand-in on a free port for each test and points Environment.LOCAL at it.
 */
abstract class TestSupport {

    val app: Application = RuntimeEnvironment.getApplication()
    val server = GandalfServer(File("stubs/data")).start().also {
        System.setProperty(Environment.LOCAL_URL_PROPERTY, it.url)
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Adds an asset of the given name, as if the host app had bundled it.
     */
    fun addConfig(name: String, json: String) {
        val zip = File.createTempFile("config", ".zip").apply { deleteOnExit() }
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/$name"))
            it.write(json.toByteArray())
        }
        app.assets.addAssetPath(zip.absolutePath)
    }

    fun gandalf(config: String, json: String? = null, appName: String = "test_app"): Gandalf {
        json?.let { addConfig(config, it) }
        return Gandalf(app, appName, config).apply { environment = Environment.LOCAL }
    }

    internal fun manager(config: String, json: String): GandalfManager {
        addConfig(config, json)
        return GandalfManager().apply {
            environment = Environment.LOCAL
            init(app, "test_app", config)
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most five seconds.
     */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
