package com.example.streaming_app

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.view.Display
import com.example.streaming_app.player.ExoSession
import org.json.JSONObject

/**
 * Probes the device for TV/form-factor signals and the platform's advertised
 * decode/display limits.
 */
object DeviceCaps {

    /**
     * System feature advertised by Amazon Fire TV devices.
     */
    const val FIRE_TV_FEATURE = "amazon.hardware.fire_tv"

    private const val PREFS = "gott_device_caps"
    /**
     * Only this key is read, so renaming it orphans any previously cached probe and forces a
     * re-probe.
     */
    private const val KEY = "caps_v1"

    /**
     * TV / form-factor signals.
     */
    class Features(
            val tvMode: Boolean,
            val leanback: Boolean,
            val fireTv: Boolean,
            val touchscreen: Boolean,
            val smallestWidthDp: Int,
    )

    /**
     * Reads the TV / form-factor signals listed on [Features].
     */
    fun features(context: Context): Features {
        val pm = context.packageManager
        val mode =
                try {
                    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE)
                    (uiModeManager as UiModeManager).currentModeType
                } catch (_: Throwable) {
                    // On failure the mode is undefined, so tvMode is false and only the feature
                    // flags can mark a TV.
                    Configuration.UI_MODE_TYPE_UNDEFINED
                }
        return Features(
                tvMode = mode == Configuration.UI_MODE_TYPE_TELEVISION,
                leanback =
                        hasFeature(pm, PackageManager.FEATURE_LEANBACK) ||
                                hasFeature(pm, "android.software.leanback_only"),
                fireTv = hasFeature(pm, FIRE_TV_FEATURE),
                touchscreen = hasFeature(pm, PackageManager.FEATURE_TOUCHSCREEN),
                smallestWidthDp = context.resources.configuration.smallestScreenWidthDp,
        )
    }

    /**
     * Any exception from the query counts as the feature being absent.
     */
    private fun hasFeature(pm: PackageManager, name: String): Boolean =
            try {
                pm.hasSystemFeature(name)
            } catch (_: Throwable) {
                false
            }

    /**
     * True when the device is a television: TV UI mode, leanback, or Fire TV.
     */
    fun isTelevision(f: Features): Boolean {
        if (f.tvMode || f.leanback || f.fireTv) return true

        return false
    }

    /**
     * The client's own device classification: tv / tablet / phone.
     * A device without a touchscreen is classed as tv.
     */
    fun deviceClass(f: Features): String {
        // A device lacking a touchscreen is "tv" even when no TV signal is present.
        if (isTelevision(f) || !f.touchscreen) return "tv"
        // 600 dp smallest width is the tablet threshold, e.g. 599 is "phone" and 600 is "tablet".
        return if (f.smallestWidthDp >= 600) "tablet" else "phone"
    }

    /**
     * Advertised CPU ABIs plus whether the app process is 64-bit.
     */
    fun abis(): Map<String, Any?> {
        val primary = Build.SUPPORTED_ABIS.toList()
        val b64 = Build.SUPPORTED_64_BIT_ABIS.toList()
        val b32 = Build.SUPPORTED_32_BIT_ABIS.toList()
        val is64 = android.os.Process.is64Bit()
        return mapOf(
                "abis" to primary,
                "abis_64" to b64,
                "abis_32" to b32,
                "process_64bit" to is64,
                "process_abi" to if (is64) b64.firstOrNull() else b32.firstOrNull(),
        )
    }

    /**
     * The platform's advertised decode/display limits: HDR output, codec floor,
     * frame-height cap, and tunneling.
     *
     * The codec probe result is cached keyed by app version plus build fingerprint,
     * and re-probed whenever either changes.
     */
    fun playbackCaps(
            context: Context,
            versionCode: Long,
            display: Display?,
    ): Map<String, Any?> {
        // The cache key is the app version plus the build fingerprint, e.g. "42|<fingerprint>", so
        // an app update or system update forces a fresh codec probe.
        val stamp = "$versionCode|${Build.FINGERPRINT}"
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var probe: JSONObject? =
                try {
                    val cached = prefs.getString(KEY, null)?.let { JSONObject(it) }
                    // A missing entry or a stamp from another version or build yields null, which
                    // triggers a re-probe.
                    if (cached != null && cached.optString("stamp") == stamp) {
                        cached.getJSONObject("decoders")
                    } else {
                        null
                    }
                } catch (_: Throwable) {
                    // Unparseable cached JSON, or JSON without "decoders", also falls through to a
                    // re-probe instead of failing.
                    null
                }
        if (probe == null) {
            probe = readDecoders()
            // A failed write is ignored: this call still returns the fresh probe, and the next
            // call simply probes again.
            try {
                prefs.edit()
                        .putString(
                                KEY,
                                JSONObject().put("stamp", stamp).put("decoders", probe).toString(),
                        )
                        .apply()
            } catch (_: Throwable) {
            }
        }
        // A probe without "codecs" yields an empty map rather than an error.
        val codecJson = probe.optJSONObject("codecs")
        val codecs = HashMap<String, Boolean>()
        if (codecJson != null) {
            for (k in codecJson.keys()) {
                codecs[k] = codecJson.optBoolean(k)
            }
        }
        // A probe that found no height stores 0, which is reported as null rather than as a zero
        // cap.
        val maxHeight = probe.optInt("max_height", 0)
        return mapOf(
                "hdr" to ExoSession.displayHdrTypes(display),
                "codecs" to codecs,
                "max_height" to (if (maxHeight > 0) maxHeight else null),
                "tunneling" to probe.optBoolean("tunneling", false),
        )
    }

    /**
     * Probe the decoder set: which decode classes exist, the best-case frame-height cap across the
     * heaviest hardware codecs, and whether tunneled (HW-pipeline) playback is supported.
     */
    private fun readDecoders(): JSONObject {
        val infos =
                try {
                    // If the codec list cannot be read, every codec flag is false, max_height is 0
                    // and tunneling is false.
                    MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter {
                        !it.isEncoder
                    }
                } catch (_: Throwable) {
                    emptyList()
                }
        val codecs =
                JSONObject()
                        .put("h264", decoders(infos, MediaFormat.MIMETYPE_VIDEO_AVC).isNotEmpty())
                        .put("hevc", decoders(infos, MediaFormat.MIMETYPE_VIDEO_HEVC).isNotEmpty())
                        .put(
                                "hevc_main10",
                                hasProfile(
                                        infos,
                                        MediaFormat.MIMETYPE_VIDEO_HEVC,
                                        MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10,
                                        MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10,
                                        MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus,
                                ),
                        )
                        .put("vp9", decoders(infos, MediaFormat.MIMETYPE_VIDEO_VP9).isNotEmpty())
                        .put("av1", decoders(infos, MediaFormat.MIMETYPE_VIDEO_AV1).isNotEmpty())
                        .put(
                                "dolby_vision",
                                decoders(infos, MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION).isNotEmpty(),
                        )
                        .put(
                                "ac3",
                                decoders(infos, "audio/ac3").isNotEmpty(),
                        )
                        .put(
                                "eac3",
                                decoders(infos, "audio/eac3").isNotEmpty() ||
                                        decoders(infos, "audio/eac3-joc").isNotEmpty(),
                        )
                        .put(
                                "dts",
                                decoders(infos, "audio/vnd.dts").isNotEmpty() ||
                                        decoders(infos, "audio/vnd.dts.hd").isNotEmpty(),
                        )
                        .put(
                                "truehd",
                                decoders(infos, "audio/true-hd").isNotEmpty(),
                        )
        // Best-case cap over the same heavy set: the max supported height is the max
        // of per-codec caps, and tunneling is granted if any decoder advertises it.
        val heavy =
                (decoders(infos, MediaFormat.MIMETYPE_VIDEO_AVC).map {
                            it to MediaFormat.MIMETYPE_VIDEO_AVC
                        }) +
                        (decoders(infos, MediaFormat.MIMETYPE_VIDEO_HEVC).map {
                            it to MediaFormat.MIMETYPE_VIDEO_HEVC
                        })
        // Prefer hardware decoders for the cap; fall back to all only when none are
        // identified as hardware.
        val hw = heavy.filter { isHardware(it.first) }
        // With no decoder identified as hardware, software AVC/HEVC decoders still set the height
        // cap and tunneling flag.
        val pool = if (hw.isNotEmpty()) hw else heavy
        var maxHeight = 0
        var tunneling = false
        for ((info, mime) in pool) {
            val caps = capabilities(info, mime) ?: continue
            // The cap is the largest advertised height over the pool; a decoder whose query throws
            // contributes 0.
            val height = runCatching { caps.videoCapabilities?.supportedHeights?.upper ?: 0 }.getOrDefault(0)
            maxHeight = maxOf(maxHeight, height)
            // Tunneling is reported if any single decoder in the pool advertises it.
            if (runCatching {
                        caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback)
                    }
                            .getOrDefault(false)
            ) {
                tunneling = true
            }
        }
        return JSONObject().put("codecs", codecs).put("max_height", maxHeight).put("tunneling", tunneling)
    }

    /**
     * Returns decoders that support the specified MIME type.
     */
    private fun decoders(infos: List<MediaCodecInfo>, mime: String): List<MediaCodecInfo> =
            infos.filter { info -> info.supportedTypes.any { it.equals(mime, ignoreCase = true) } }

    /**
     * Returns the capabilities for a given codec and MIME type, or null if unsupported.
     */
    private fun capabilities(info: MediaCodecInfo, mime: String): MediaCodecInfo.CodecCapabilities? =
            runCatching { info.getCapabilitiesForType(mime) }.getOrNull()

    /**
     * True if `mime` decodes at a profile in `profiles`.
     */
    private fun hasProfile(
            infos: List<MediaCodecInfo>,
            mime: String,
            vararg profiles: Int,
    ): Boolean {
        for (info in decoders(infos, mime)) {
            val caps = capabilities(info, mime) ?: continue
            val levels = caps.profileLevels ?: continue
            // One decoder listing any one of the requested profiles is enough; decoders without
            // capabilities or profile levels are skipped.
            if (levels.any { profiles.contains(it.profile) }) return true
        }
        return false
    }

    /**
     * True if [info] is a hardware decoder. API 29 reports it directly; below that we use a
     * conservative name heuristic (Google software codecs are `OMX.google.*` / `c2.android.*`).
     */
    private fun isHardware(info: MediaCodecInfo): Boolean {
        // isHardwareAccelerated exists only from API 29, so older releases use the name check
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return info.isHardwareAccelerated
        // Lowercased so the prefix checks ignore the vendor's capitalisation.
        val name = info.name.lowercase()
        return !(name.startsWith("omx.google.") ||
                name.startsWith("c2.android.") ||
                name.contains(".sw.") ||
                name.startsWith("omx.ffmpeg."))
    }
}
