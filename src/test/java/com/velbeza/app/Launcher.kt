package com.velbeza.app

import android.content.Context
import android.graphics.Bitmap
import android.net.INetworkStatsService
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.velbeza.stub.NetworkStatsStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowServiceManager
import java.io.File
import java.time.Duration

/**
 * Starts the app the way its host does (README: "start the app"): Robolectric plays the device,
 * WorkManager is initialised as androidx.startup would, the phone's network-stats service is the
 * stand-in of stubs/, the real MainActivity is launched, and what the screen shows is saved as
 * target/velbeza-start.png. Run alone: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class Launcher {
    @Test
    fun start() {
        WorkManager.initialize(ApplicationProvider.getApplicationContext(), Configuration.Builder().build())
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService::class.java, NetworkStatsStub().service)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        File("target/velbeza-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
