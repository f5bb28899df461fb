package com.example.streaming_app

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.content.pm.PackageManager
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun traits(host: Host) = host.call(DEVICE, "getDeviceTraits").value as Map<*, *>

    @Test
    fun televisionTurnsImpellerOff() {
        val ui = RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val host = Host()
        assertTrue("--enable-impeller=false" in host.activity.flutterEngine!!.shellArgs.arguments)
        assertEquals("tv", traits(host)["device_class"])
    }

    @Test
    fun phoneKeepsImpeller() {
        val host = Host()
        assertFalse("--enable-impeller=false" in host.activity.flutterEngine!!.shellArgs.arguments)
    }

    @Test
    fun deviceTraits() {
        val phone = traits(Host())
        assertEquals("phone", phone["device_class"])
        assertEquals("com.example.streaming_app", phone["package_id"])
        assertEquals(1L, phone["version_code"])
        for (key in listOf("abis", "abis_64", "abis_32", "process_64bit", "process_abi")) assertTrue(key, key in phone)

        RuntimeEnvironment.setQualifiers("sw600dp")
        assertEquals("tablet", traits(Host())["device_class"])
        // Leanback alone marks a television, and so does a missing touchscreen.
        RuntimeEnvironment.setQualifiers("sw320dp")
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals(true, traits(Host())["is_television"])
        pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, false)
        pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
        val noTouch = traits(Host())
        assertEquals(false, noTouch["is_television"])
        assertEquals("tv", noTouch["device_class"])
    }

    private fun hevcMain10() = MediaCodecInfoBuilder.newBuilder().setName("c2.vendor.hevc.decoder")
        .setIsEncoder(false).setIsHardwareAccelerated(true)
        .setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 3840, 2160))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.HEVCProfileMain10 }))
                .build(),
        ).build()

    @Test
    fun playbackCapsAreProbedOncePerVersionAndBuild() {
        val host = Host()
        ShadowMediaCodecList.addCodec(hevcMain10())
        val reply = host.messenger.call(DEVICE, "getPlaybackCaps")
        // The worker's answer waits for the main thread.
        Thread.sleep(300)
        assertFalse(reply.done)
        host.until { reply.done }
        val codecs = (reply.value as Map<*, *>)["codecs"] as Map<*, *>
        assertEquals(true, codecs["hevc"])
        assertEquals(true, codecs["hevc_main10"])
        assertEquals(false, codecs["h264"])

        // A second call reads the cache; a new build probes again.
        ShadowMediaCodecList.reset()
        assertEquals(codecs, (host.call(DEVICE, "getPlaybackCaps").value as Map<*, *>)["codecs"])
        ShadowBuild.setFingerprint("other/build")
        assertEquals(false, ((host.call(DEVICE, "getPlaybackCaps").value as Map<*, *>)["codecs"] as Map<*, *>)["hevc"])
    }

    @Test
    fun displayFactsTouchModeAndUnknownMethods() {
        val host = Host()
        val facts = host.call(DEVICE, "getDisplayFacts").value as Map<*, *>
        assertEquals(host.activity.window.decorView.width, facts["decor_w"])
        assertTrue("window_w" in facts)

        val decor = host.activity.window.decorView
        assertEquals(decor.isInTouchMode, host.call(DEVICE, "leaveTouchMode").value)
        assertTrue(host.call(DEVICE, "getBatteryLevel").notImplemented)
    }

    @Test
    fun networkEventsFollowTheDefaultNetwork() {
        val host = Host()
        val events = host.listen(NETWORK)
        val manager = host.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cm = shadowOf(manager)
        val callback = cm.networkCallbacks.single()
        val network = manager.activeNetwork!!
        callback.onAvailable(network)
        callback.onLinkPropertiesChanged(network, LinkProperties())
        callback.onLost(network)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("available", "link", "lost"), events)

        host.messenger.cancel(NETWORK)
        assertTrue(cm.networkCallbacks.isEmpty())
    }

    companion object {
        private const val DEVICE = "com.example.streaming_app/device_info"
        private const val NETWORK = "com.example.streaming_app/network"
    }
}
