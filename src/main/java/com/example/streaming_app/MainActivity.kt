package com.example.streaming_app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.example.streaming_app.player.ExoPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * Host activity.
 *
 *   • [UpdateChannel] registers this app's self-update channel.
 *   • [IdentityChannel] receives forwarded permission and activity results.
 *   • [ExoPlugin] registers the native ExoPlayer plugin.
 *
 * The small channels below report plain device-layer facts to Flutter.
 */
class MainActivity : GottHostActivity() {

    /**
     * Nullable because these are created in configureFlutterEngine and cleared in onDestroy.
     */
    private var updateChannel: UpdateChannel? = null
    private var identityChannel: IdentityChannel? = null
    // Native ExoPlayer plugin. Registered in configureFlutterEngine, disposed in onDestroy.
    private var exoPlugin: ExoPlugin? = null
    // Tracks the live default-network callback so we can unregister it when the
    // Dart side cancels or the activity is destroyed.
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun getFlutterShellArgs(): FlutterShellArgs {
        val args = super.getFlutterShellArgs()
        // Impeller is turned off on television devices.
        if (isTelevision()) {
            args.add("--enable-impeller=false")
        }
        return args
    }

    private fun isTelevision(): Boolean =
        DeviceCaps.isTelevision(DeviceCaps.features(this))

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        updateChannel = UpdateChannel(this, flutterEngine.dartExecutor.binaryMessenger)
        identityChannel = IdentityChannel(this, flutterEngine.dartExecutor.binaryMessenger)
        exoPlugin = ExoPlugin.register(this, flutterEngine)

        // Read-only device and display facts.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            DEVICE_INFO_CHANNEL,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                // Playback caps, computed off the platform thread.
                "getPlaybackCaps" -> getPlaybackCaps(result)
                "getDisplayFacts" -> result.success(getDisplayFacts())
                "leaveTouchMode" -> result.success(leaveTouchMode())
                "getDeviceTraits" -> result.success(getDeviceTraits())
                else -> result.notImplemented()
            }
        }

        // Network-connectivity change channel. Fires "available" / "lost" / "link"
        // when the default network changes.
        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            NETWORK_CHANNEL
        ).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Deliver to the main thread: registerDefaultNetworkCallback dispatches
                // onAvailable/onLost on a background thread, but EventSink.success()
                // must be called on the platform (main) thread.
                val mainHandler = Handler(Looper.getMainLooper())
                val cb = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        mainHandler.post { events.success("available") }
                    }
                    override fun onLost(network: Network) {
                        mainHandler.post { events.success("lost") }
                    }
                    override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                        mainHandler.post { events.success("link") }
                    }
                }
                // The field is set only after registration succeeds, so stopNetworkWatch never
                // tries to unregister a callback the system rejected.
                try {
                    cm.registerDefaultNetworkCallback(cb)
                    networkCallback = cb
                } catch (_: Exception) {
                    // Never crash the activity over a channel failure.
                }
            }

            override fun onCancel(arguments: Any?) {
                stopNetworkWatch()
            }
        })
    }

    /** Unregisters the network callback (if any) and tears down the watch. */
    private fun stopNetworkWatch() {
        // Clearing the field before unregistering makes repeat calls (onCancel and then onDestroy)
        // no-ops, and the field stays null even if unregister throws.
        val cb = networkCallback ?: return
        networkCallback = null
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(cb)
        } catch (_: Exception) {
            // Already unregistered or invalid — ignore.
        }
    }

    /**
     * The network callback is unregistered first, and every channel is disposed before
     * super.onDestroy tears down the engine.
     */
    override fun onDestroy() {
        // Always clean up the network callback before teardown.
        stopNetworkWatch()
        updateChannel?.dispose()
        updateChannel = null
        identityChannel?.dispose()
        identityChannel = null
        exoPlugin?.dispose()
        exoPlugin = null
        super.onDestroy()
    }

    // ── Identity-channel plumbing ───────────────────────────────────────────
    // The host forwards activity results and permission callbacks into
    // IdentityChannel; unhandled ones go to the default handling.

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // A null identityChannel, before configureFlutterEngine or after onDestroy, counts as
        // unhandled, so the result still reaches the default handling.
        val handled = identityChannel?.onPermissionResult(requestCode, grantResults) ?: false
        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Same fallback as permissions: a null channel or a false return passes the result on to
        // super.
        val handled = identityChannel?.onActivityResult(requestCode, resultCode, data) ?: false
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Releases Android's focusable-in-touch mode without synthesizing input.
     * Returns false when the window is not in touch mode.
     */
    private fun leaveTouchMode(): Boolean {
        val decor = window?.decorView ?: return false
        // Outside touch mode nothing is changed and false is returned. True means focus was
        // requested from touch, not that touch mode has been left.
        if (!decor.isInTouchMode) return false
        decor.requestFocusFromTouch()
        return true
    }

    /**
     * Read-only device facts: build info, installer, package version and the
     * [DeviceCaps] feature flags, plus the ABI entries from [DeviceCaps.abis].
     */
    private fun getDeviceTraits(): Map<String, Any?> {
        val pm = packageManager
        val f = DeviceCaps.features(this)
        val tv = DeviceCaps.isTelevision(f)

        // installer: who installed this copy, if known. Probe is wrapped so a
        // restricted PackageManager never crashes the read.
        val installer: String? = try {
            // From R on, the installing package comes from InstallSourceInfo. It may be null when
            // the installer is unknown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(packageName)
            }
        } catch (_: Exception) {
            null
        }

        val packageInfo = try {
            pm.getPackageInfo(packageName, 0)
        } catch (_: Exception) {
            null
        }
        // When the package info cannot be read, version_code is 0 and version_name is null. From P
        // on, longVersionCode also carries versionCodeMajor in its upper 32 bits.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo?.longVersionCode ?: 0L
        } else {
            @Suppress("DEPRECATION")
            packageInfo?.versionCode?.toLong() ?: 0L
        }

        // With map plus, keys returned by DeviceCaps.abis() replace any same-named entries above.
        return mapOf(
            "is_television" to tv,
            "model" to Build.MODEL,
            "manufacturer" to Build.MANUFACTURER,
            "brand" to Build.BRAND,
            "sdk_int" to Build.VERSION.SDK_INT,
            "os_release" to Build.VERSION.RELEASE,
            "abi" to Build.SUPPORTED_ABIS.firstOrNull(),
            "installer" to installer,
            "package_id" to packageName,
            "version_code" to versionCode,
            "version_name" to packageInfo?.versionName,
            "tv_mode" to f.tvMode,
            "leanback" to f.leanback,
            "fire_tv" to f.fireTv,
            "touchscreen" to f.touchscreen,
            "smallest_width_dp" to f.smallestWidthDp,
            "device_class" to DeviceCaps.deviceClass(f),
        ) + DeviceCaps.abis()
    }

    /**
     * Returns 0 when the package info cannot be read, which matches the version_code fallback in
     * getDeviceTraits.
     */
    private fun versionCode(): Long {
        return try {
            val info = packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
        } catch (_: Exception) {
            0L
        }
    }

    @Suppress("DEPRECATION")
    private fun currentDisplay() = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display
        else windowManager.defaultDisplay
    } catch (_: Throwable) { null }

    /** Builds playback caps off the platform thread and replies on the main thread. */
    @Suppress("DEPRECATION")
    private fun getPlaybackCaps(result: MethodChannel.Result) {
        // The display and version code are read here on the platform thread; only
        // DeviceCaps.playbackCaps runs on the worker thread.
        val display = currentDisplay()
        val vc = versionCode()
        val main = Handler(Looper.getMainLooper())
        Thread({
            // A failure is reported to Dart as a null success rather than an error, so the result
            // is always answered exactly once.
            val caps = try {
                DeviceCaps.playbackCaps(applicationContext, vc, display)
            } catch (_: Throwable) { null }
            // MethodChannel.Result must be answered on the platform thread, so the reply is posted
            // back to the main looper.
            main.post { result.success(caps) }
        }, "gott-device-caps").start()
    }

    /** Display, window and decor-view sizes as currently reported. */
    private fun getDisplayFacts(): Map<String, Any?> {
        // The map is best effort. Keys written before a throw are kept, so Dart may receive a
        // partial map. Window keys appear only on R and later.
        val facts = HashMap<String, Any?>()
        try {
            currentDisplay()?.let { d ->
                facts["display_w"] = d.mode.physicalWidth
                facts["display_h"] = d.mode.physicalHeight
                facts["refresh_hz"] = d.refreshRate.toDouble()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val b = windowManager.currentWindowMetrics.bounds
                facts["window_left"] = b.left
                facts["window_top"] = b.top
                facts["window_w"] = b.width()
                facts["window_h"] = b.height()
            }
            window?.decorView?.let { decor ->
                val loc = IntArray(2)
                decor.getLocationOnScreen(loc)
                // getLocationOnScreen fills index 0 with x and index 1 with y, in screen
                // coordinates.
                facts["decor_left"] = loc[0]
                facts["decor_top"] = loc[1]
                facts["decor_w"] = decor.width
                facts["decor_h"] = decor.height
            }
        } catch (_: Throwable) { /* best effort */ }
        return facts
    }

    companion object {
        private const val DEVICE_INFO_CHANNEL = "com.example.streaming_app/device_info"
        private const val NETWORK_CHANNEL = "com.example.streaming_app/network"
    }
}
