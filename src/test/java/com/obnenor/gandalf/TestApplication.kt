package com.obnenor.gandalf

import android.app.Application
import java.io.File

/**
 * Robolectric's application for the tests and the example: it adds the assets that the build zips
 * from src/main/assets (Robolectric takes app assets only from a resource APK).
 */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        assets.addAssetPath(File("target/assets.zip").absolutePath)
    }
}
