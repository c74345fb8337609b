package com.example.karma

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startWithoutServerShowsMacAndNetworkError() {
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("karma.server.url", "http://127.0.0.1:$closedPort")
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver,
            Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("MAC-ul tau: a1:b2:c3:d4:e5:f6", activity.findViewById<TextView>(R.id.tvMacAddress).text.toString())
        val end = System.currentTimeMillis() + 10000
        while (activity.findViewById<View>(R.id.notActivatedLayout).visibility != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertEquals("Nu ma pot conecta la server", activity.findViewById<TextView>(R.id.tvErrorTitle).text.toString())
    }
}
