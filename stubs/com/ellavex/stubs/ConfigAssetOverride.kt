// Stands in for the APK's built-in assets/config.json: lets a test or the start run with another config.json
// (System property "ellavex.config", else env var ELLAVEX_CONFIG, naming a file path) without editing the repo.
package com.ellavex.stubs

import android.content.res.AssetManager
import java.io.File
import java.io.InputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowArscAssetManager14

@Implements(AssetManager::class)
class ConfigAssetOverride : ShadowArscAssetManager14() {
    @RealObject
    private lateinit var real: AssetManager

    @Implementation
    protected fun open(fileName: String): InputStream {
        val path = System.getProperty("ellavex.config") ?: System.getenv("ELLAVEX_CONFIG")
        if (fileName == "config.json" && !path.isNullOrBlank()) return File(path).inputStream()
        return real.open(fileName, AssetManager.ACCESS_STREAMING)
    }
}
