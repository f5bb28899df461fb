package com.example.streaming_app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun deviceTraits() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val reply = activity.flutterEngine!!.dartExecutor.binaryMessenger
            .call("com.example.streaming_app/device_info", "getDeviceTraits")
        println(reply)
        assertEquals("com.example.streaming_app", (reply.value as Map<*, *>)["package_id"])
    }
}
