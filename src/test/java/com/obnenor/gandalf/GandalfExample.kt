/*
 * Runs as a JUnit test but asserts nothing. It prints campaigns and limits as JSON, first from the
 * bundled config and then after setup() against a stubbed server started from "stubs/data". The
 * singleton manager is used, so state is shared with any other code touching
 * GandalfManager.instance in the same process.
 */
package com.obnenor.gandalf

import android.app.Activity
import android.os.Looper
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.stub.GandalfServer
import com.google.gson.Gson
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The example: does the game engine's part, with Robolectric as Android's host. It asks for the
 * campaign of "app_start" from the bundled config, then sets up against the server stand-in and
 * asks again.
 */
@RunWith(RobolectricTestRunner::class)
class GandalfExample {

    @Test
    fun run() {
        val server = GandalfServer(File("stubs/data")).start()
        // The server's URL is published through the system property before the environment
        // switches to LOCAL, so setup() can pick it up.
        System.setProperty(Environment.LOCAL_URL_PROPERTY, server.url)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        val manager = GandalfManager.instance
        // Init happens while the environment is still unchanged, so the first answer comes from
        // the bundled config alone.
        manager.init(activity.application, "tower_defence", "gandalf_config.json", null)
        val gson = Gson()
        val bundled = manager.provideCampaignFor("app_start")
        println("Bundled config, app_start: " + gson.toJson(bundled))
        println("Bundled config, limits: " + gson.toJson(manager.limits))

        manager.environment = Environment.LOCAL
        manager.setup()
        // Waits at most 5 seconds for a campaign whose name differs from the bundled one. Every 20
        // ms it idles the main looper so that work posted there runs. If the name never changes,
        // the loop ends at the deadline and the bundled campaign is printed a second time.
        val end = System.currentTimeMillis() + 5000
        var loaded = bundled
        while (loaded?.name == bundled?.name && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            loaded = manager.provideCampaignFor("app_start")
        }
        println("Server stand-in, app_start: " + gson.toJson(loaded))
        println("Server stand-in, limits: " + gson.toJson(manager.limits))
        server.stop()
    }
}
