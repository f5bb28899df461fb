/*
 * Runs one video playback session on ExoPlayer and builds a new player on every open. Events go
 * out as maps through emit, each tagged with the session id and the current generation. Video is
 * drawn either into the texture's Surface or into the Surface of a registered ExoSurfaceView. When
 * that view's Surface isn't ready yet, open holds off prepare and retarget holds off binding,
 * until attach delivers the Surface or a 1.5 s timer falls back to the texture. Player and
 * analytics listeners, a 500 ms poll loop and a frame-metadata watcher fill shared diagnostic
 * fields, which open resets and refreshVideoInfo condenses into a video_info summary that includes
 * HDR status.
 */
package com.example.streaming_app.player

import android.content.Context
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Display
import android.view.Surface
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation
import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.text.CueGroup
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.video.VideoFrameMetadataListener
import com.google.android.exoplayer2.video.VideoSize
import java.io.ByteArrayOutputStream

/**
 * Сессия воспроизведения на ExoPlayer: плеер пересоздаётся на каждый open,
 * события уходят наружу через emit.
 */
class ExoSession(
    val id: Int,
    private val context: Context,
    private val texture: ExoTexture,
    private val emit: (Map<String, Any?>) -> Unit,
) : ExoTexture.Callback {

    /**
     * Read when a player is built or opened. decoder picks the codec selector and fallback in
     * build. ffmpegAudio takes effect only when FfmpegLibrary is available. proxyUrl goes to
     * ExoNet. The language fields seed track parameters only when open has no previous player to
     * inherit from. output is the default whenever open gets a null output.
     */
    data class Options(
        val decoder: String = "auto", // auto | software | иное — без fallback
        val ffmpegAudio: Boolean = true,
        val proxyUrl: String? = null,
        val audioLanguages: List<String> = emptyList(),
        val textLanguage: String? = null,
        val textEnabled: Boolean = false,
        val output: String = "texture", // texture | surface_view
    )

    /**
     * Public and replaceable at any time; most changes are picked up only by the next open, while
     * setLanguages also applies its part to the running player.
     */
    var options = Options()

    /**
     * Every timer (poll, lateSurface, lateRetarget, noFrame) and the display listener run through
     * this one main-looper handler; removeCallbacks works because each Runnable is a single stored
     * instance.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null before the first open and after release or releasePlayer; every entry point and
     * callback checks it before acting.
     */
    private var player: ExoPlayer? = null
    /**
     * Incremented by build, so it counts players created in this session; it only appears in logs.
     */
    private var playerSeq = 0
    private var opens = 0
    /**
     * Caller-supplied by open; send stamps it on every event, and colorWatch compares it to
     * discard metadata that arrives after a newer open.
     */
    private var generation = 0
    /**
     * For live streams, speed changes are skipped, seek is never refused, the post-seek recovery
     * is off, and surface-view output disables frame-rate switching.
     */
    private var live = false
    /**
     * Kept so the format retry in onPlayerError can rebuild the media item with a different MIME
     * type.
     */
    private var url = ""
    /**
     * volume and speed outlive each player and are reapplied to the new one in open.
     */
    private var volume = 1f
    private var speed = 1f

    // Диагностика сессии
    private var openedAt = 0L
    /**
     * One-shot flags, so each of those two events is sent at most once per open.
     */
    private var firstFrameSent = false
    private var audioStartSent = false
    /**
     * Summed from analytics callbacks and reported in every pos event.
     */
    private var dropped = 0
    /**
     * Counted only when buffering starts after READY has been seen once, so the initial load
     * doesn't count.
     */
    private var rebuffers = 0
    private var wasReady = false
    /**
     * Poll dedup state. The poll uses -1 for an unset duration, so -2 never matches and the first
     * poll after open always emits pos. Note that -1 / 500 truncates to 0, so lastPos alone would
     * not force it.
     */
    private var lastPos = -1L
    private var lastDur = -2L
    private var lastBuf = -1L
    /**
     * Inferred from the URL on each open; the format retry may toggle it once between HLS and
     * null.
     */
    private var mime: String? = null
    private var formatRetried = false
    /**
     * Zero means no seek since open; onPlayerError requires it to be above zero before trying seek
     * recovery.
     */
    private var seekAt = 0L
    private var seekRecovered = false
    /**
     * Name from onVideoDecoderInitialized; the HDR capability lookup in videoInfo needs it and
     * returns null until it is set.
     */
    private var videoDecoder: String? = null

    // Вывод: surface текстуры или Surface выбранного ExoSurfaceView;
    // pending — open ждёт, пока у вида появится Surface
    private var textureSurface: Surface? = null
    /**
     * The Surface currently handed to the player. onOutputFrame compares rendered outputs against
     * it by identity, and null means nothing is being drawn.
     */
    private var drawingOn: Surface? = null
    /**
     * View being drawn into; null means texture output. A retarget that has to wait leaves this
     * unchanged until attach or lateRetarget binds.
     */
    private var target: ExoSurfaceView? = null
    /**
     * Views registered through added and dropped in removed. open and retarget take the first
     * match in insertion order.
     */
    private val surfaceViews = mutableSetOf<ExoSurfaceView>()
    /**
     * True while open has built the player but not called prepare; retarget refuses to run during
     * this time.
     */
    private var pending = false
    private var waitingFor: Int? = null // viewId, которого ждём (null = любой)
    /**
     * Set while retarget waits for a view Surface; it shares waitingFor with pending.
     */
    private var retargetWaiting = false
    /**
     * True once a frame reached the current drawingOn since the last bind; it opens shutters and
     * stops the noFrame report.
     */
    private var framed = false
    /**
     * Reset only by open, so no_frame is reported at most once per opened stream.
     */
    private var noFrameReported = false
    private var frameAnnounced = true // false после смены output'а, до прихода кадра
    /**
     * Sample aspect ratio from the decoder's output format; pixelRatio uses it when the reported
     * video size doesn't match the stream format.
     */
    private var decodedSar: Float? = null
    /**
     * Each entry is -1 when the MediaFormat lacks that key; the fourth entry is 1 or 0 for the
     * presence of static HDR info.
     */
    private var decodedColor: IntArray? = null // standard, transfer, range, hdrStatic
    /**
     * Last emitted summary; refreshVideoInfo skips sending when a new one is equal.
     */
    private var lastInfo: Map<String, Any?>? = null
    /**
     * First frame on an output logs the full summary once; later binds log only a short line.
     */
    private var videoLogged = false

    /**
     * Keyed "decoder|type". It stores null results too, which is why decoderHdr tests the key
     * instead of the value. open never clears it, so it lasts for the whole session.
     */
    private val decoderHdrCache = HashMap<String, Boolean?>()

    private val displays =
        context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    /**
     * Display mode changes can change the HDR types the display reports, so the video summary is
     * recomputed after each one.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayChanged(displayId: Int) {
            try {
                val mode = displays.getDisplay(displayId)?.mode
                Log.i(TAG, "display_changed gen=$generation player=$playerSeq " +
                    "mode=${mode?.physicalWidth}x${mode?.physicalHeight}@${mode?.refreshRate} " +
                    "opens=$opens retargets=$retargets")
            } catch (_: Throwable) {
            }
            // Runs outside the try, so a failure while reading the mode for the log line still
            // refreshes the info.
            refreshVideoInfo()
        }

        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
    }

    /**
     * Taking the texture's current Surface here means a first open with texture output can bind
     * before onSurfaceAvailable ever fires.
     */
    init {
        texture.setCallback(this)
        textureSurface = texture.surface
        drawingOn = textureSurface
        try {
            displays.registerDisplayListener(displayListener, main)
        } catch (_: Throwable) {
        }
    }

    /**
     * Passed through from the texture so callers can address it without holding it.
     */
    val textureId: Long get() = texture.id
    val textureKind: String get() = texture.kind

    // ---------- основная команда: открыть поток ----------

    fun open(
        url: String,
        gen: Int,
        headers: Map<String, String>,
        isLive: Boolean,
        startMs: Long,
        play: Boolean = true,
        output: String? = null,
        view: Int? = null,
        // Сохранить ручной выбор дорожек прошлого плеера
        samePicks: Boolean = false,
    ) {
        // A released session ignores open completely, so a stale command can't build a new player.
        if (released) return
        // Every per-stream diagnostic and detection field is reset before the new player exists,
        // so counters, one-shot flags, retries and cached decoder colors from the previous stream
        // can't leak into its events.
        generation = gen
        live = isLive
        openedAt = SystemClock.elapsedRealtime()
        firstFrameSent = false
        audioStartSent = false
        dropped = 0
        rebuffers = 0
        wasReady = false
        lastPos = -1
        lastDur = -2
        this.url = url
        mime = inferMime(url)
        formatRetried = false
        seekAt = 0
        seekRecovered = false
        lastBuf = -1
        videoDecoder = null
        decodedColor = null
        decodedSar = null
        lastInfo = null
        videoLogged = false
        noFrameReported = false
        // Stops the previous stream's surface and no-frame timers; polling is stopped separately
        // inside releasePlayer.
        cancelWatches()

        // Any open or retarget wait left from before is abandoned; retargetWaiting is cleared a
        // few steps later.
        pending = false
        waitingFor = null

        // Параметры дорожек переносятся с прошлого плеера; без samePicks
        // ручные overrides сбрасываются.
        val carry = player?.trackSelectionParameters
        // Must follow the read of carry, because releasePlayer nulls player; it also removes the
        // listeners so the old player's late events don't reach this session.
        releasePlayer()
        val p = build(isLive, headers)
        player = p
        framed = false
        // Only the first open, with no previous player, takes languages and subtitles from
        // options. Later opens inherit everything, including what setLanguages and select applied.
        val params = carry ?: initialParameters(p.trackSelectionParameters)
        p.setTrackSelectionParameters(
            if (!samePicks) params.buildUpon().clearOverrides().build() else params
        )
        // Speed is reapplied only to VOD, so a live open plays at normal speed even when speed is
        // stored as, say, 2.
        p.volume = volume
        if (speed != 1f && !isLive) {
            p.playbackParameters = PlaybackParameters(speed)
        }
        // Live на SurfaceView: частоту обновления экрана не переключаем
        val wantSv = (output ?: this.options.output) == "surface_view"
        if (wantSv && isLive) p.setVideoChangeFrameRateStrategy(
            C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF
        )
        // startMs of 0 or less becomes TIME_UNSET, which lets the player choose its default
        // position.
        p.setMediaItem(
            mediaItem(url, mime),
            if (startMs > 0) startMs
            else C.TIME_UNSET,
        )
        // Set before prepare so playback starts as soon as the player reaches READY when play is
        // true.
        p.playWhenReady = play
        opens++
        retargetWaiting = false
        Log.i(
            TAG,
            "open gen=$gen player=$playerSeq opens=$opens retargets=$retargets " +
                "live=$isLive output=${if (wantSv) "surface_view" else "texture"} " +
                "net=${ExoNet.stackName(options.proxyUrl, context)}",
        )

        // With view null, any registered view qualifies. With a view id, only that view does. The
        // set is insertion-ordered, so the earliest added match wins.
        val sv = if (wantSv) surfaceViews.firstOrNull {
            view == null || it.viewId == view
        } else null
        // Defer when no view matches, or when the match has no valid Surface. In that case prepare
        // is not called, and attach, removed or lateSurface must finish the open.
        if (wantSv && (sv == null || sv.surface == null || !sv.surface!!.isValid)) {
            // prepare откладывается до появления Surface (attach) или таймаута
            pending = true
            waitingFor = view
            // target may be null here when no view matched; outputKind still reports surface_view
            // because pending is set.
            target = sv
            // Nothing is bound while waiting, so no rendered output can match drawingOn and mark a
            // frame.
            drawingOn = null
            frameAnnounced = false
            send("output", mapOf("kind" to "surface_view", "view" to view,
                "frame" to false))
            updateShutters()
            // At most LATE_SURFACE_MS, 1.5 s, of waiting before lateSurface falls back to the
            // texture and prepares.
            main.postDelayed(lateSurface, LATE_SURFACE_MS)
            // Polling starts even without prepare, so position events keep flowing during the
            // wait.
            startPolling()
            return
        } else {
            // Passing null binds the texture Surface, or clears the video surface if the texture
            // has none yet.
            bindTo(if (wantSv) sv else null, p)
        }
        // Prepare comes only after a surface is bound.
        p.prepare()
        startPolling()
    }

    /** Привязать вывод к цели и сообщить о смене output. */
    private fun bindTo(sv: ExoSurfaceView?, p: ExoPlayer) {
        // Falls back to the texture when sv is null or its Surface is missing; with both null the
        // player's video surface is cleared.
        val surface = sv?.surface ?: textureSurface
        val t0 = SystemClock.elapsedRealtime()
        try {
            // A failed set or clear is only logged; the state below is updated anyway, so the
            // session records the intended output.
            if (surface != null) p.setVideoSurface(surface) else p.clearVideoSurface()
        } catch (t: Throwable) {
            // ошибку вывода только логируем — сессия продолжает работу
            Log.w(TAG, "output gen=$generation failed=${t.javaClass.simpleName}")
        }
        // Resetting framed and frameAnnounced makes the next frame rendered to this surface open
        // the shutter and send output with frame true.
        target = sv
        drawingOn = surface
        framed = false
        frameAnnounced = false
        Log.i(TAG, "output gen=$generation surface=${outputKind()} " +
            "ms=${SystemClock.elapsedRealtime() - t0}")
        // Reports the new output right away with frame false; onOutputFrame follows with frame
        // true once a frame lands.
        send("output", mapOf(
            "kind" to outputKind(), "view" to sv?.viewId, "frame" to false))
        // framed is false here, so every shutter closes until a frame reaches the new target.
        updateShutters()
        // The surface and rendered fields of the summary depend on the output, so it is
        // recomputed.
        refreshVideoInfo()
    }

    // ---------- управление ----------

    private var retargets = 0

    /** Переключить вывод текущего плеера без его пересоздания: "surface_view" —
     *  на SurfaceView (view или любой), иначе — на texture. false, если нет
     *  плеера, идёт ожидание Surface после open или подходящего вида нет. */
    fun retarget(output: String, view: Int?): Boolean {
        // Refuses when there is no player, after release, or while an open is still waiting for a
        // Surface.
        val p = player ?: return false
        if (released || pending) return false
        val wantSv = output == "surface_view"
        // Counted before the view lookup, so a call that returns false because no view matched
        // still increments it.
        retargets++
        val tRt = SystemClock.elapsedRealtime()
        // Switching to texture cancels any retarget still waiting for a view Surface.
        if (!wantSv) {
            retargetWaiting = false
            main.removeCallbacks(lateRetarget)
            Log.i(TAG, "retarget gen=$generation player=$playerSeq to=texture " +
                "opens=$opens retargets=$retargets")
            bindTo(null, p)
            moved(p)
            return true
        }
        // Same matching rule as open: first registered view with the given id, or any view when
        // view is null.
        val sv = surfaceViews.firstOrNull { view == null || it.viewId == view }
            ?: return false
        // Applied to the current player; that player keeps the strategy until the next open builds
        // another one.
        if (live) p.setVideoChangeFrameRateStrategy(
            C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF
        )
        // A Surface that exists but is no longer valid counts as not ready.
        val ready = sv.surface != null && sv.surface!!.isValid
        Log.i(TAG, "retarget gen=$generation player=$playerSeq " +
            "to=surface_view ready=$ready opens=$opens retargets=$retargets")
        // Binding first and then seeking in moved makes the new Surface receive a frame.
        if (ready) {
            bindTo(sv, p)
            moved(p)
        } else {
            // Surface вида ещё не готов: ждём attach, не дольше LATE_SURFACE_MS
            retargetWaiting = true
            waitingFor = view
            // Removing before posting restarts the 1.5 s window on repeated retargets instead of
            // stacking timers.
            main.removeCallbacks(lateRetarget)
            main.postDelayed(lateRetarget, LATE_SURFACE_MS)
        }
        Log.i(TAG, "retarget_done gen=$generation " +
            "ms=${SystemClock.elapsedRealtime() - tRt}")
        return true
    }

    // После смены вывода перескакиваем на текущую позицию, чтобы кадр перерисовался
    private fun moved(p: ExoPlayer) {
        // Nothing to redraw while idle or ended, so the seek is skipped there.
        if (p.playbackState == Player.STATE_IDLE ||
            p.playbackState == Player.STATE_ENDED) return
        try {
            // Seeking to the current position makes the renderer produce a frame for the new
            // Surface even when paused.
            p.seekTo(p.currentPosition)
        } catch (t: Throwable) {
            Log.w(TAG, "retarget gen=$generation " +
                "seek_failed=${t.javaClass.simpleName}")
        }
        // The no-frame watch is armed only while playing, because a paused player may not render a
        // frame.
        if (p.isPlaying) watchFrame()
    }

    private fun watchFrame() {
        // Restarts the timer. It is armed only for view output, so texture output is never
        // watched, and only before a frame arrives and before a no_frame report.
        main.removeCallbacks(noFrame)
        if (target != null && !framed && !noFrameReported) {
            main.postDelayed(noFrame, NO_FRAME_MS)
        }
    }

    /**
     * Cancels the one-shot timers only; the poll loop is handled by stopPolling.
     */
    private fun cancelWatches() {
        main.removeCallbacks(lateRetarget)
        main.removeCallbacks(lateSurface)
        main.removeCallbacks(noFrame)
    }

    private fun build(isLive: Boolean, headers: Map<String, String>): ExoPlayer {
        // Incremented before building, so log lines from this player carry the new number.
        playerSeq++
        val rf = ReinitVideoRenderers(context).apply {
            // FFmpeg extension renderers are preferred only when both the option and the library
            // allow it; otherwise extensions are off.
            setExtensionRendererMode(
                if (options.ffmpegAudio && FfmpegLibrary.isAvailable()
                ) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
            )
            // "software" reorders video decoders with SoftwareFirst and allows fallback, "auto"
            // keeps the default order with fallback, and any other value keeps the default order
            // with no fallback.
            when (options.decoder) {
                "software" -> {
                    setMediaCodecSelector(SoftwareFirst)
                    setEnableDecoderFallback(true)
                }
                "auto" -> setEnableDecoderFallback(true)
                else -> {}
            }
        }

        // MPEG-TS: каналы CEA-608 CC1–CC4 — в дорожки субтитров
        val extractors = DefaultExtractorsFactory().setTsExtractorFlags(
            DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                DefaultTsPayloadReaderFactory.FLAG_OVERRIDE_CAPTION_DESCRIPTORS
        ).setTsSubtitleFormats(
            (1..4).map { ch ->
                Format.Builder()
                    .setSampleMimeType("application/cea-608")
                    .setAccessibilityChannel(ch)
                    .setLabel("CC$ch")
                    .build()
            }
        )
        // Network requests go through ExoNet's data source factory with the proxy and headers, and
        // use the TS-configured extractors built above.
        val msf = DefaultMediaSourceFactory(
            ExoNet.factory(context, options.proxyUrl, headers), extractors
        )

        // Passing true lets the player manage audio focus for this session.
        val builder = ExoPlayer.Builder(context)
            .setRenderersFactory(rf)
            .setMediaSourceFactory(msf)
            .setTrackSelector(DefaultTrackSelector(context))
            .setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus= */ true)
        // Arguments are min buffer 15 s, max buffer 50 s, 1 s needed to start playback and 2 s
        // needed to resume after a rebuffer; VOD keeps the library defaults.
        if (isLive) {
            // Live: свои границы буфера
            builder.setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(15_000, 50_000, 1_000, 2_000)
                    .build()
            )
        }
        val p = builder.build()
        // releasePlayer removes these same listener instances, so each player is detached before
        // it is released.
        p.addListener(listener)
        p.addAnalyticsListener(analytics)
        // generation was already set by open before build, so the watcher is bound to the open
        // that created this player.
        p.setVideoFrameMetadataListener(colorWatch(p, generation))
        return p
    }

    // Цвет и SAR из MediaFormat выходного буфера декодера
    private fun colorWatch(
        p: ExoPlayer, gen: Int
    ): VideoFrameMetadataListener {
        // Skips repeated deliveries of the same MediaFormat instance. A new instance with equal
        // values still passes, but the decodedColor comparison below filters it.
        var last: MediaFormat? = null
        return VideoFrameMetadataListener {
            _, _, _, mf ->
            if (mf == null || mf === last) return@VideoFrameMetadataListener
            last = mf
            // Example: a format with no color keys gives -1,-1,-1,0; videoInfo treats values not
            // above zero as missing and falls back to the stream.
            val color = intArrayOf(
                mf.intOr("color-standard"), mf.intOr("color-transfer"), mf.intOr("color-range"),
                if (mf.containsKey("hdr-static-info")) 1 else 0
            )
            val desc = "w=${mf.intOr("width")} h=${mf.intOr("height")} " +
                "crop=${mf.intOr("crop-left")},${mf.intOr("crop-top")}," +
                "${mf.intOr("crop-right")},${mf.intOr("crop-bottom")} " +
                "stride=${mf.intOr("stride")} slice=${mf.intOr("slice-height")} " +
                "sar=${mf.intOr("sar-width")}:${mf.intOr("sar-height")}"
            val sarW = mf.intOr("sar-width")
            val sarH = mf.intOr("sar-height")
            // Frame metadata is handed to the main handler before it touches session fields, and
            // it is checked there against the player and generation that produced it.
            main.post {
                // результат для уже сменившегося плеера или generation игнорируем
                if (!released && player === p && this@ExoSession.generation == gen) {
                    // Example: sar-width 4, sar-height 3 gives about 1.333; a missing or zero
                    // value gives null, so pixelRatio uses 1.
                    decodedSar = if (sarW > 0 && sarH > 0)
                        sarW.toFloat() / sarH else null
                    Log.i(TAG, "video_buffer gen=$gen $desc " +
                        "output=${outputKind()} texture=${texture.kind}")
                }
                // contentEquals against a null decodedColor is false, so the first color always
                // gets through; after that, only real changes refresh the summary.
                if (!released && player === p && this@ExoSession.generation == gen &&
                    !color.contentEquals(decodedColor)
                ) {
                    decodedColor = color
                    refreshVideoInfo()
                    // Before the first video log, the full summary line will include these colors
                    // anyway.
                    if (videoLogged) {
                        Log.i(TAG, "video_color gen=$gen " +
                            "transfer=${transferName(color[1])} " +
                            "space=${spaceName(color[0])} " +
                            "range=${rangeName(color[2])}")
                    }
                }
            }
        }
    }

    // Стартовые языки и субтитры из options
    private fun initialParameters(
        base: TrackSelectionParameters,
    ): TrackSelectionParameters {
        // An empty audioLanguages list sets no preferred audio language.
        val b = base.buildUpon()
            .setPreferredAudioLanguages(*options.audioLanguages.toTypedArray())
        // A null textLanguage leaves the base parameters' preference as it is.
        options.textLanguage?.let { b.setPreferredTextLanguage(it) }
        // Subtitles start disabled unless textEnabled is set.
        b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !options.textEnabled)
        return b.build()
    }

    // MIME по расширению пути: HLS или DASH, иначе null (progressive)
    private fun inferMime(url: String): String? {
        // Only the query is cut off and the path is lowercased, so "/a/INDEX.M3U?x=1" is still
        // read as HLS.
        val path = url.substringBefore('?').lowercase()
        return when {
            path.endsWith(".m3u8") || path.endsWith(".m3u") ->
                MimeTypes.APPLICATION_M3U8
            path.endsWith(".mpd") -> MimeTypes.APPLICATION_MPD
            else -> null
        }
    }

    /**
     * Without a MIME type the player detects the format from the URI and content.
     */
    private fun mediaItem(url: String, mime: String?): MediaItem =
        MediaItem.Builder().setUri(url).apply {
            if (mime != null) setMimeType(mime)
        }.build()

    /**
     * Both are no-ops before the first open or after release.
     */
    fun play() { player?.play() }
    fun pause() { player?.pause() }

    fun seek(ms: Long) {
        val p = player ?: return
        // Negative targets are clamped to 0.
        val target = ms.coerceAtLeast(0)
        // A refused seek reports the unchanged position, so the caller can snap its UI back.
        if (unseekable(p)) {
            Log.i(TAG, "seek_refused gen=$generation " +
                "reason=unseekable at=${p.currentPosition}")
            send("seek_refused", mapOf(
                "pos" to p.currentPosition, "reason" to "unseekable"))
            return
        }
        Log.i(TAG, "seek gen=$generation from=${p.currentPosition} to=$target")
        // ошибка вскоре после seek получает одну попытку восстановления (onPlayerError)
        seekAt = SystemClock.elapsedRealtime()
        seekRecovered = false
        p.seekTo(target)
    }

    private fun unseekable(p: ExoPlayer): Boolean {
        // Live streams, idle players, empty timelines and placeholder windows are never refused,
        // because seekability is not known yet.
        if (live || p.playbackState == Player.STATE_IDLE) return false
        val tl = p.currentTimeline
        if (tl.isEmpty) return false
        val w = tl.getWindow(p.currentMediaItemIndex, Timeline.Window())
        return !w.isPlaceholder && !w.isSeekable
    }

    fun stop() {
        // Timers and polling stop and any wait ends, but the player object is kept; its media is
        // cleared, so it needs another open to play.
        stopPolling()
        cancelWatches()
        pending = false
        waitingFor = null
        player?.stop()
        player?.clearMediaItems()
        // With framed false, updateShutters closes every view.
        framed = false
        updateShutters()
    }

    fun setVolume(v: Float) {
        // Example: 1.5 is stored as 1 and -0.2 as 0; the stored value is reapplied to later
        // players.
        volume = v.coerceIn(0f, 1f)
        player?.volume = volume
    }

    fun setSpeed(s: Float) {
        // Example: 0.1 becomes 0.25; the value is stored even for live and applied at the next VOD
        // open.
        speed = s.coerceIn(0.25f, 4f)
        player?.let { if (!live) it.playbackParameters = PlaybackParameters(speed) }
    }

    // type: audio | text | иначе video. group/track → указанная дорожка,
    // null → авто (для text — субтитры выключаются).
    fun select(type: String, group: Int?, track: Int?) {
        // Any type string other than "audio" or "text" selects video tracks.
        val p = player ?: return
        val trackType = when (type) {
            "audio" -> C.TRACK_TYPE_AUDIO
            "text" -> C.TRACK_TYPE_TEXT
            else -> C.TRACK_TYPE_VIDEO
        }
        // Built from the current parameters, so language preferences and other types' overrides
        // are kept.
        val params = p.trackSelectionParameters.buildUpon()
        if (group == null || track == null) {
            // Automatic choice for audio and video; for text the same call also turns subtitles
            // off.
            params.clearOverridesOfType(trackType)
            if (trackType == C.TRACK_TYPE_TEXT) {
                params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            }
        } else {
            // group is the index among groups of this type only, which matches describe's per-type
            // numbering. Example: with groups video, audio, text, audio, audio group 1 is the
            // second audio group.
            val groups = p.currentTracks.groups.filter { it.type == trackType }
            // An out-of-range group or track returns without changing anything.
            val g = groups.getOrNull(group) ?: return
            if (track !in 0 until g.length) return
            // Replaces any override of the same type and re-enables the type, so choosing a
            // subtitle track turns subtitles on.
            params.setOverrideForType(
                TrackSelectionOverride(g.mediaTrackGroup, track)
            ).setTrackTypeDisabled(trackType, false)
        }
        p.trackSelectionParameters = params.build()
    }

    // Языки сохраняются в options и сразу применяются к текущему плееру
    fun setLanguages(audio: List<String>, text: String?, textEnabled: Boolean) {
        // Stored so that an open with no previous player starts from these languages.
        options = options.copy(
            audioLanguages = audio, textLanguage = text, textEnabled = textEnabled,
        )
        val p = player ?: return
        // A null text language clears the preference. textEnabled turns subtitles on or off, and
        // later opens inherit it with the other parameters.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguages(*audio.toTypedArray())
            .setPreferredTextLanguage(text)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !textEnabled)
            .build()
    }

    fun release() {
        // Idempotent. released is set first, so send and the timer Runnables stay silent during
        // teardown.
        if (released) return
        released = true
        cancelWatches()
        pending = false
        releasePlayer()
        // Stops display callbacks from refreshing info after release.
        try { displays.unregisterDisplayListener(displayListener) } catch (_: Throwable) {}
        // Views are closed before being forgotten, so none is left showing a stale frame.
        for (v in surfaceViews) v.shutter(true)
        surfaceViews.clear()
        drawingOn = null
        target = null
        // The callback is dropped before the texture is released, so its cleanup callback can't
        // rebind anything.
        texture.setCallback(null)
        texture.release()
        textureSurface = null
    }

    private var released = false

    private fun releasePlayer() {
        // Polling stops first, so the loop can't read a player that is being released.
        stopPolling()
        player?.let {
            // Nulled before teardown, so listener callbacks that slip through find no player.
            player = null
            Log.i(TAG, "session_end gen=$generation player=$playerSeq " +
                "first_frame=$firstFrameSent audio=$audioStartSent " +
                "dropped=$dropped rebuffers=$rebuffers opens=$opens " +
                "retargets=$retargets")
            // Each step has its own guard, so a failing call can't skip the later stop and
            // release.
            try { it.removeListener(listener) } catch (_: Throwable) {}
            try { it.removeAnalyticsListener(analytics) } catch (_: Throwable) {}
            try { it.stop() } catch (_: Throwable) {}
            try { it.release() } catch (_: Throwable) {}
        }
    }

    // Surface текстуры появился: подключаем, если вывод не на SurfaceView
    override fun onSurfaceAvailable() {
        // Always recorded, but rebound only when the texture is the active output: no view target,
        // no pending open, and not already drawing there.
        val ts = texture.surface
        textureSurface = ts
        val p = player
        if (p != null && target == null && !pending && drawingOn !== ts) {
            rebind(p, ts)
        }
    }

    // Surface текстуры уничтожен: снимаем его с плеера
    override fun onSurfaceCleanup() {
        // Cleared only when the player draws into this exact Surface; passing old to
        // clearVideoSurface clears it only if it is still the player's surface.
        val old = textureSurface
        textureSurface = null
        if (old != null && drawingOn === old) {
            rebind(player, null, old = old)
        }
    }

    /**
     * Unlike bindTo, this keeps target unchanged and does not recompute the summary; it swaps only
     * the Surface.
     */
    private fun rebind(p: ExoPlayer?, newSurface: Surface?,
                       old: Surface? = null) {
        try {
            when {
                // A new Surface takes precedence; otherwise a known old one is cleared
                // selectively, and with neither the video surface is cleared outright.
                newSurface != null -> p?.setVideoSurface(newSurface)
                old != null -> p?.clearVideoSurface(old)
                else -> p?.clearVideoSurface()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "output gen=$generation failed=${t.javaClass.simpleName}")
        }
        drawingOn = newSurface
        framed = false
        frameAnnounced = false
        Log.i(TAG, "output gen=$generation surface=${outputKind()}" +
            if (newSurface == null) " cleared" else "")
        send("output", mapOf(
            "kind" to outputKind(), "view" to target?.viewId, "frame" to false))
        updateShutters()
        // The no-frame watch is only worth arming when a Surface was given and playback is
        // running.
        if (newSurface != null && p?.isPlaying == true) {
            watchFrame()
        }
    }

    // ---------- целевые нативные виды ----------

    fun added(v: ExoSurfaceView) {
        // Views added after release just get a closed shutter and are not tracked. Adding a view
        // twice has no effect because the set ignores duplicates.
        if (released) { v.shutter(true); return }
        surfaceViews.add(v)
        // до первого кадра вид закрыт шторкой
        v.shutter(true)
    }

    /** Surface вида готов: завершить ожидающий open или retarget либо
     *  переподключить текущую цель. */
    fun attach(v: ExoSurfaceView) {
        // Unregistered views and views without a Surface are ignored; nothing happens without a
        // player.
        if (released || v !in surfaceViews) return
        val p = player ?: return
        val s = v.surface ?: return
        // Priority order: a deferred open first, then a waiting retarget, then a rebind when the
        // current target has a new Surface. Example: with waitingFor set to 7, view 5 attaching
        // does not finish the wait.
        if (pending && (waitingFor == null || waitingFor == v.viewId)) {
            pending = false
            waitingFor = null
            main.removeCallbacks(lateSurface)
            bindTo(v, p)
            // This is the prepare that open deferred; the Surface is bound just before it.
            p.prepare()
        } else if (retargetWaiting && (waitingFor == null || waitingFor == v.viewId)) {
            retargetWaiting = false
            waitingFor = null
            main.removeCallbacks(lateRetarget)
            Log.i(TAG, "retarget gen=$generation player=$playerSeq surface_ready")
            bindTo(v, p)
            moved(p)
        } else if (target === v && drawingOn !== s) {
            rebind(p, s)
        }
    }

    /** Surface вида уходит: снимаем его с плеера, если рисуем в него. */
    fun detach(v: ExoSurfaceView) {
        // Acts only for the current target. The player's surface is cleared selectively using
        // whatever drawingOn holds, and target is kept so a later attach can rebind.
        val old = drawingOn
        if (target === v && old != null) rebind(player, null, old)
    }

    /**
     * detach runs before the view is forgotten, so its Surface is cleared from the player first.
     */
    fun removed(v: ExoSurfaceView) {
        detach(v)
        surfaceViews.remove(v)
        if (target === v) target = null
        val p = player
        if (pending && p != null) {
            // While waiting for a different view, the wait continues; with waitingFor null,
            // removing any view ends it.
            if (waitingFor != null && waitingFor != v.viewId) return
            // ожидаемый вид исчез — играем в текстуру
            pending = false
            waitingFor = null
            main.removeCallbacks(lateSurface)
            // The awaited view is gone, so the open completes on the texture and the deferred
            // prepare runs.
            bindTo(null, p)
            p.prepare()
        }
    }

    /**
     * Only forwards the view's failure as an event; output binding is not changed here.
     */
    fun surfaceFailed(v: ExoSurfaceView, reason: String) {
        send("surface", mapOf("view" to v.viewId, "state" to "failed", "reason" to reason))
    }

    // Surface вида не появился вовремя после open — переходим на текстуру
    private val lateSurface = Runnable {
        // Re-checks state when it fires, because attach or removed may already have finished the
        // open or a new open may have cleared pending.
        val p = player
        if (released || !pending || p == null) return@Runnable
        pending = false
        waitingFor = null
        Log.w(TAG, "surface_view_failed gen=$generation reason=late_surface")
        // target may be null when no view matched at open, in which case the event's view is null.
        send("surface", mapOf("view" to target?.viewId, "state" to "failed",
            "reason" to "late_surface"))
        bindTo(null, p)
        p.prepare()
    }

    // Surface вида не появился вовремя после retarget — возвращаемся на текстуру
    private val lateRetarget = Runnable {
        // Re-checks the wait, because attach or a texture retarget may already have ended it.
        val p = player
        if (released || !retargetWaiting || p == null) return@Runnable
        retargetWaiting = false
        Log.w(TAG, "surface_view_failed gen=$generation reason=late_surface")
        // waitingFor is sent before it is cleared, so the event names the view that was asked for,
        // or null for any.
        send("surface", mapOf("view" to waitingFor, "state" to "failed",
            "reason" to "late_surface"))
        waitingFor = null
        bindTo(null, p)
        moved(p)
    }

    // Плеер играет видео, но кадр в выбранный Surface так и не пришёл
    private val noFrame = Runnable {
        // All conditions are re-checked when it fires: still playing, still on a view, a Surface
        // bound, no frame yet, and a video format present, so audio-only streams never report.
        val p = player
        if (p != null && !released && !noFrameReported &&
            !framed && target != null && drawingOn != null && p.isPlaying &&
            p.videoFormat != null
        ) {
            noFrameReported = true
            Log.w(TAG, "surface_view_failed gen=$generation reason=no_frame")
            send("surface", mapOf("view" to target?.viewId, "state" to "failed",
                "reason" to "no_frame"))
        }
    }

    /**
     * A pending open reports surface_view even with no view and no Surface; texture means a
     * Surface is bound without a view target.
     */
    private fun outputKind(): String = when {
        target != null || pending -> "surface_view"
        drawingOn != null -> "texture"
        else -> "none"
    }

    // Шторка открыта только у текущей цели, получившей кадр
    private fun updateShutters() {
        // Example: with views A and B, target A and framed true, only A opens; if drawingOn
        // becomes null, A closes too.
        for (v in surfaceViews) {
            v.shutter(v !== target || !framed || drawingOn == null)
        }
    }

    // Кадр дошёл в текущий output плеера
    private fun onOutputFrame(output: Any) {
        // Frames rendered to an earlier Surface are ignored by identity, so a late callback for
        // the old output can't open the new shutter.
        if (output !== drawingOn) return
        if (!framed) {
            framed = true
            main.removeCallbacks(noFrame)
            updateShutters()
        }
        // One output event with frame true per bind, because bindTo and rebind set frameAnnounced
        // back to false.
        val announced = frameAnnounced
        if (!announced) {
            frameAnnounced = true
            send("output", mapOf("kind" to outputKind(), "view" to target?.viewId,
                "frame" to true))
        }
        refreshVideoInfo()
        // The first frame of the stream logs the whole summary; later binds log only output and
        // HDR when their first frame arrives.
        if (!videoLogged) {
            videoLogged = true
            val info = lastInfo ?: videoInfo()
            Log.i(TAG, "video gen=$generation " + info.entries.joinToString(" ") {
                "${it.key}=${if (it.value is List<*>) (it.value as List<*>).joinToString(",").ifEmpty { "-" } else it.value ?: "-"}"
            })
        } else if (!announced) {
            Log.i(TAG, "video_output gen=$generation surface=${outputKind()} " +
                "hdr=${lastInfo?.get("hdr") ?: "-"}")
        }
    }

    // ---------- события наружу ----------

    private fun refreshVideoInfo() {
        // After release nothing is computed or sent.
        if (released) return
        val info = videoInfo()
        // Map equality compares values, including the display_hdr list, so repeated refreshes with
        // no change send nothing.
        if (info == lastInfo) return
        lastInfo = info
        send("video_info", mapOf("info" to info))
    }

    private fun videoInfo(): Map<String, Any?> {
        val vf = player?.videoFormat
        val dc = decodedColor
        // Цвет из буфера декодера приоритетнее заявленного в потоке
        val decodedTransfer = dc?.get(1)?.takeIf { it > 0 }
        val transfer = decodedTransfer
            ?: vf?.colorInfo?.colorTransfer?.takeIf { it > 0 }
        val space = dc?.get(0)?.takeIf { it > 0 }
            ?: vf?.colorInfo?.colorSpace?.takeIf { it > 0 }
        val range = dc?.get(2)?.takeIf { it > 0 }
            ?: vf?.colorInfo?.colorRange?.takeIf { it > 0 }
        val mime = vf?.sampleMimeType
        // Counted as a Dolby Vision stream by its MIME type or by a codecs string starting with a
        // Dolby Vision prefix.
        val dvCodec = mime == MimeTypes.VIDEO_DOLBY_VISION ||
            DOLBY_CODECS.any { vf?.codecs?.startsWith(it) == true }
        // The primary MIME type plus any alternative the library gives for this format, so the
        // decoder can be found under either type.
        val mimes = listOfNotNull(
            mime,
            vf?.let { MediaCodecUtil.getAlternativeCodecMimeType(it) },
        )
        val dec = videoDecoder
        // Dolby Vision засчитывается только при DV-декодере, иначе — по transfer
        val dynamicType =
            if (dvCodec && dec != null && this.decoderHdr("dolby_vision", dec, mimes) == true)
                "dolby_vision"
            else when (transfer) {
                C.COLOR_TRANSFER_ST2084 -> "hdr10"
                C.COLOR_TRANSFER_HLG -> "hlg"
                else -> null
            }
        // null until both an HDR type and a decoder name are known.
        val decoderHdr = if (dynamicType != null && dec != null)
            this.decoderHdr(dynamicType, dec, mimes) else null
        // Uses the target view's display, or the default display for texture output or when the
        // view has none.
        val display = (target?.display ?: runCatching {
            displays.getDisplay(Display.DEFAULT_DISPLAY)
        }.getOrNull())
        val caps = displayHdrTypes(display)
        // An hdr10 stream also counts as displayable on a display that lists only hdr10_plus.
        val hdrDisplay = dynamicType != null && when (dynamicType) {
            "hdr10" -> caps.any { it == "hdr10" || it == "hdr10_plus" }
            else -> dynamicType in caps
        }
        val output = outputKind()
        // Texture output is never counted as rendered, so hdr stays null there even on capable
        // hardware.
        val rendered = output == "surface_view" && framed
        return linkedMapOf(
            "mime" to mime,
            "codecs" to vf?.codecs,
            "width" to vf?.width?.takeIf { it > 0 },
            "height" to vf?.height?.takeIf { it > 0 },
            "fps" to vf?.frameRate?.takeIf { it > 0 }?.toDouble(),
            "transfer" to transfer?.let { transferName(it) },
            "transfer_from" to when {
                decodedTransfer != null -> "decoder"
                transfer != null -> "stream"
                else -> null
            },
            "space" to space?.let { spaceName(it) },
            "range" to range?.let { rangeName(it) },
            "hdr_metadata" to (
                dc?.get(3) == 1 || vf?.colorInfo?.hdrStaticInfo != null
            ),
            "decoder" to videoDecoder,
            "decoder_hdr" to decoderHdr,
            "surface" to output,
            "rendered" to rendered,
            "display_hdr" to caps,
            "display_is_hdr" to
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) display?.isHdr
                else null,
            "stream_hdr" to dynamicType,
            // HDR подтверждён: кадр на SurfaceView, декодер и дисплей умеют этот тип
            "hdr" to dynamicType?.takeIf { rendered && decoderHdr == true && hdrDisplay },
        )
    }

    private fun decoderHdr(
        dynamicType: String, decoder: String, mimes: List<String>,
    ): Boolean? {
        // The first answer for a decoder and type, null included, is kept for the rest of the
        // session.
        val key = "$decoder|$dynamicType"
        if (key in decoderHdrCache) return decoderHdrCache[key]
        return decoderSupportsHdr(dynamicType, decoder, mimes)
            .also { decoderHdrCache[key] = it }
    }

    private fun send(t: String, extra: Map<String, Any?> = emptyMap()) {
        // Nothing is emitted after release. gen is read at send time, so it is the newest
        // generation.
        if (released) return
        emit(mapOf("id" to id, "gen" to generation, "t" to t) + extra)
    }

    private fun buffering(on: Boolean) {
        // Besides the flag, it carries isPlaying and playWhenReady, so the receiver can tell a
        // stall from a pause.
        val p = player
        send(
            "buffering", mapOf(
                "v" to on,
                "playing" to p?.isPlaying,
                "pwr" to p?.playWhenReady,
            )
        )
    }

    private val listener = object : Player.Listener {

        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                // wasReady makes only later BUFFERING states count. Example: BUFFERING, READY,
                // BUFFERING leaves rebuffers at 1.
                Player.STATE_READY -> { wasReady = true; buffering(false) }
                Player.STATE_BUFFERING -> {
                    if (wasReady) rebuffers++
                    buffering(true)
                }
                // Idle is not reported as a state event.
                Player.STATE_ENDED -> send("ended")
                else -> {}
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            send("playing", mapOf("v" to isPlaying))
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            send("play_when_ready", mapOf("v" to playWhenReady))
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            // Seek completion is only logged, no event.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                Log.i(TAG, "seek_done gen=$generation " +
                    "from=${oldPosition.positionMs} at=${newPosition.positionMs}")
            }
        }

        // Sent once per open. Per-output frame handling goes through the analytics callback and
        // onOutputFrame instead.
        override fun onRenderedFirstFrame() {
            if (!firstFrameSent) {
                firstFrameSent = true
                val ms = SystemClock.elapsedRealtime() - openedAt
                Log.i(TAG, "first_frame gen=$generation ms=$ms")
                send("first_frame", mapOf("ms" to ms))
            }
        }

        override fun onVideoSizeChanged(size: VideoSize) {
            // Zero sizes are ignored. Valid sizes also resize the texture, whatever the current
            // output is.
            if (size.width > 0 && size.height > 0) {
                texture.setSize(size.width, size.height)
                val par = pixelRatio(size)
                Log.i(TAG, "video_size gen=$generation w=${size.width} " +
                    "h=${size.height} par=$par " +
                    "rot=${size.unappliedRotationDegrees} " +
                    "texture=${texture.kind}")
                send(
                    "video_size", mapOf(
                        "w" to size.width, "h" to size.height,
                        "par" to par.toDouble(),
                        "rot" to size.unappliedRotationDegrees,
                    )
                )
            }
        }

        // Example: format 1920x1080 with size 1920x1088 or a rotated 1080x1920 is within 16, so
        // the reported ratio is trusted; size 960x1080 uses decodedSar, or 1 if that is null.
        private fun pixelRatio(size: VideoSize): Float {
            // Размер совпадает с форматом (±16, с учётом поворота) — верим
            // pixelWidthHeightRatio; иначе берём SAR из буфера декодера
            val format = player?.videoFormat
            if (format != null && format.width > 0 && format.height > 0) {
                val nearFormatSize = { x: Int, y: Int ->
                    kotlin.math.abs(format.width - x) <= 16 &&
                        kotlin.math.abs(format.height - y) <= 16
                }
                if (nearFormatSize(size.width, size.height) ||
                    nearFormatSize(size.height, size.width)
                ) return size.pixelWidthHeightRatio
                return decodedSar ?: 1f
            }
            // Without a usable format size, the reported ratio is used as is.
            return size.pixelWidthHeightRatio
        }

        override fun onPlayerError(error: PlaybackException) {
            // Errors that arrive with no player are dropped.
            val p = player ?: return
            // Отстали от live-окна — возвращаемся к позиции по умолчанию
            if (error.errorCode ==
                PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                Log.i(TAG, "behind_live_window gen=$generation")
                // Jumps back to the live edge and prepares again. This path has no retry limit,
                // and it sends no error event.
                p.seekToDefaultPosition()
                p.prepare()
                return
            }
            // Формат не распознан: один раз пробуем другой тип (HLS ↔ progressive)
            if (!formatRetried &&
                (mime == null || mime == MimeTypes.APPLICATION_M3U8) &&
                error.unrecognized()
            ) {
                formatRetried = true
                mime = if (mime == null) MimeTypes.APPLICATION_M3U8 else null
                Log.i(TAG, "format_retry gen=$generation " +
                    "as=${mime ?: "progressive"}")
                // The start position is not passed again, so the retried item begins at the
                // player's default.
                p.setMediaItem(mediaItem(url, mime))
                p.prepare()
                return
            }
            val kind = classify(error)
            // Ошибка VOD вскоре после seek (кроме HTTP 4xx) — одна повторная подготовка
            if (!live && !seekRecovered && seekAt > 0 &&
                SystemClock.elapsedRealtime() - seekAt < SEEK_RECOVER_MS &&
                !kind.startsWith("http_4")
            ) {
                seekRecovered = true
                Log.w(TAG, "seek_recover gen=$generation " +
                    "code=${error.errorCodeName} kind=$kind at=${p.currentPosition}")
                p.prepare()
                return
            }
            // Anything that reaches this point is final for this open and is sent as an error
            // event with its class and code name.
            Log.w(TAG, "error gen=$generation code=${error.errorCodeName} kind=$kind")
            send("error", mapOf("kind" to kind, "code" to error.errorCodeName))
        }

        // Если ни одна видеодорожка не поддерживается — пишем это в лог
        override fun onTracksChanged(tracks: Tracks) {
            // Both branches send the same tracks event; having no supported video track only adds
            // a log line using the first group's first format.
            val vgroups = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
            if (vgroups.isNotEmpty()) {
                val ok = vgroups.any { g ->
                    (0 until g.length).any { g.isTrackSupported(it) }
                }
                if (ok) {
                    send("tracks", mapOf("tracks" to describe(tracks)))
                    return
                } else {
                    Log.w(TAG, "video_unsupported gen=$generation " +
                        "mime=${vgroups.first().getTrackFormat(0).sampleMimeType} " +
                        "size=${vgroups.first().getTrackFormat(0).width}x" +
                        "${vgroups.first().getTrackFormat(0).height}")
                }
            }
            send("tracks", mapOf("tracks" to describe(tracks)))
        }

        override fun onCues(cueGroup: CueGroup) {
            // Text cues carry text and line (null when unset); bitmap cues become PNG bytes with
            // geometry; cues with neither are dropped. An empty list clears subtitles.
            val out = cueGroup.cues.mapNotNull { cue ->
                when {
                    cue.text != null -> mapOf(
                        "text" to cue.text.toString(),
                        "line" to cue.line.takeIf {
                            it != Cue.DIMEN_UNSET
                        }?.toDouble(),
                    )
                    cue.bitmap != null -> mapOf(
                        "png" to png(cue.bitmap!!),
                        "x" to cue.position.toDouble(),
                        "y" to cue.line.toDouble(),
                        "w" to cue.size.toDouble(),
                        "h" to cue.bitmapHeight.toDouble(),
                        "anchorX" to cue.positionAnchor,
                        "anchorY" to cue.lineAnchor,
                        "lineType" to cue.lineType,
                    )
                    else -> null
                }
            }
            send("cues", mapOf("cues" to out))
        }
    }

    private val analytics = object : AnalyticsListener {
        override fun onAudioPositionAdvancing(
            eventTime: AnalyticsListener.EventTime, playoutStartSystemTimeMs: Long,
        ) {
            // Sent once per open. Audio starting is what arms the no-frame watch for view output.
            if (!audioStartSent) {
                audioStartSent = true
                val ms = SystemClock.elapsedRealtime() - openedAt
                Log.i(TAG, "audio_start gen=$generation ms=$ms")
                send("audio_start", mapOf("ms" to ms))
                // звук пошёл — ждём кадр на выводе
                watchFrame()
            }
        }

        override fun onAudioDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String, initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) {
            Log.i(TAG, "audio_decoder gen=$generation name=$decoderName " +
                "init_ms=$initializationDurationMs")
            // The decoder name is emitted as well as logged, for both audio and video.
            send("decoder", mapOf("kind" to "audio", "name" to decoderName))
        }

        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime, decoderName: String,
            initializedTimestampMs: Long, initializationDurationMs: Long,
        ) {
            Log.i(TAG, "video_decoder gen=$generation player=$playerSeq " +
                "name=$decoderName init_ms=$initializationDurationMs " +
                "output=${outputKind()} opens=$opens retargets=$retargets")
            send("decoder", mapOf("kind" to "video", "name" to decoderName))
            // Stored after the event is sent and before the refresh, so the HDR decoder check can
            // run with the new name.
            videoDecoder = decoderName
            refreshVideoInfo()
        }

        override fun onVideoInputFormatChanged(
            eventTime: AnalyticsListener.EventTime, format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?,
        ) {
            // A format change can change resolution, color and HDR type, so the summary is
            // recomputed.
            refreshVideoInfo()
        }

        override fun onRenderedFirstFrame(
            eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long,
        ) {
            // The output argument identifies the Surface that got the frame; onOutputFrame uses it
            // to ignore stale outputs.
            onOutputFrame(output)
        }

        override fun onDroppedVideoFrames(
            eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long,
        ) {
            // Accumulated for the whole open; never reset between pos events.
            dropped += droppedFrames // уходит в событии pos
        }

        override fun onAudioUnderrun(
            eventTime: AnalyticsListener.EventTime, bufferSize: Int,
            bufferSizeMs: Long, elapsedSinceLastFeedMs: Long,
        ) {
            Log.i(TAG, "audio_underrun gen=$generation")
        }
    }

    private fun startPolling() {
        // Removing first keeps a single poll chain even when open runs repeatedly.
        main.removeCallbacks(poll)
        main.postDelayed(poll, 500)
    }

    private fun stopPolling() = main.removeCallbacks(poll)

    private val poll = object : Runnable {
        override fun run() {
            // The chain ends when no player is left, because it does not re-post.
            val p = player ?: return
            val pos = p.currentPosition
            // An unknown duration is sent as -1 instead of TIME_UNSET.
            val dur = if (p.duration == C.TIME_UNSET) -1L else p.duration
            val buf = p.bufferedPosition
            // событие только при сдвиге позиции на 0,5 с, буфера на 1 с
            // или смене длительности
            if (pos / 500 == lastPos / 500 && dur == lastDur && buf / 1000 == lastBuf / 1000) {
                main.postDelayed(this, 500)
                return
            }
            lastPos = pos
            lastDur = dur
            lastBuf = buf
            // kbps is computed with integer division, so a missing bitrate (NO_VALUE) gives 0 and
            // 2_500_000 gives 2500.
            send(
                "pos", mapOf(
                    "pos" to pos, "dur" to dur, "buf" to buf,
                    "live" to p.isCurrentMediaItemLive,
                    "seekable" to !unseekable(p),
                    "dropped" to dropped,
                    "rebuffers" to rebuffers,
                    "kbps" to ((p.videoFormat?.bitrate ?: 0) / 1000),
                )
            )
            main.postDelayed(this, 500)
        }
    }

    // ---------- представление треков для UI ----------

    private fun describe(tracks: Tracks): List<Map<String, Any?>> {
        val out = mutableListOf<Map<String, Any?>>()
        // Per-type counters give the group numbers that select expects. Other track types are
        // skipped without taking a number.
        val counters = mutableMapOf(
            C.TRACK_TYPE_VIDEO to 0, C.TRACK_TYPE_AUDIO to 0, C.TRACK_TYPE_TEXT to 0,
        )
        for (group in tracks.groups) {
            val type = when (group.type) {
                C.TRACK_TYPE_VIDEO -> "video"
                C.TRACK_TYPE_AUDIO -> "audio"
                C.TRACK_TYPE_TEXT -> "text"
                else -> continue
            }
            val groupIdx = counters.getValue(group.type)
            counters[group.type] = groupIdx + 1
            for (t in 0 until group.length) {
                val f = group.getTrackFormat(t)
                // The MIME falls back to the container type when the sample type is missing;
                // NO_VALUE fields become null.
                out += mapOf(
                    "type" to type,
                    "group" to groupIdx,
                    "track" to t,
                    "lang" to f.language,
                    "label" to f.label,
                    "mime" to (f.sampleMimeType ?: f.containerMimeType),
                    "channels" to f.channelCount.takeIf { it != Format.NO_VALUE },
                    "w" to f.width.takeIf { it != Format.NO_VALUE },
                    "h" to f.height.takeIf { it != Format.NO_VALUE },
                    "bitrate" to f.bitrate.takeIf { it != Format.NO_VALUE },
                    "selected" to group.isTrackSelected(t),
                    "supported" to group.isTrackSupported(t),
                )
            }
        }
        return out
    }

    private fun png(b: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect; the bytes are sent inline in the
        // cues event.
        b.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    companion object {
        private const val TAG = "GOTT_EXO"
        /**
         * LATE_SURFACE_MS bounds both the open wait and the retarget wait; NO_FRAME_MS counts from
         * the start of audio or from a rebind while playing.
         */
        const val LATE_SURFACE_MS = 1500L // ожидание Surface вида
        const val SEEK_RECOVER_MS = 15_000L // окно восстановления после seek
        const val NO_FRAME_MS = 4000L // звук есть, кадра в output нет

        /**
         * A key that is missing, or that can't be read as an integer, gives -1.
         */
        private fun MediaFormat.intOr(key: String): Int =
            if (containsKey(key)) try { getInteger(key) } catch (_: Throwable) { -1 } else -1

        fun displayHdrTypes(display: Display?): List<String> {
            if (display == null) return emptyList()
            val types = HashSet<Int>()
            try {
                // On API 34 and up, the current mode's HDR types are read first; the display-wide
                // capabilities are used only when that list is empty or unavailable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    for (t in display.mode.supportedHdrTypes) types.add(t)
                }
                if (types.isEmpty()) {
                    display.hdrCapabilities?.supportedHdrTypes?.let { arr ->
                        for (t in arr) types.add(t)
                    }
                }
            } catch (_: Throwable) {
                // Any failure gives an empty list, which videoInfo treats as a non-HDR display.
                return emptyList()
            }
            // Unknown HDR types are dropped and names are sorted, so equal capabilities always
            // produce equal lists for the dedup in refreshVideoInfo.
            return types.mapNotNull {
                when (it) {
                    Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION -> "dolby_vision"
                    Display.HdrCapabilities.HDR_TYPE_HDR10 -> "hdr10"
                    Display.HdrCapabilities.HDR_TYPE_HLG -> "hlg"
                    Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS -> "hdr10_plus"
                    else -> null
                }
            }.sorted()
        }

        // Префиксы codecs у Dolby Vision
        private val DOLBY_CODECS = listOf("dvhe", "dvh1", "dvav", "dva1", "dav1")

        /**
         * Values without a name come out as "other_" plus the number, so unexpected values stay
         * visible in events.
         */
        fun transferName(v: Int): String = when (v) {
            C.COLOR_TRANSFER_ST2084 -> "pq"
            C.COLOR_TRANSFER_HLG -> "hlg"
            C.COLOR_TRANSFER_SDR -> "sdr"
            C.COLOR_TRANSFER_LINEAR -> "linear"
            else -> "other_$v"
        }

        fun spaceName(v: Int): String = when (v) {
            C.COLOR_SPACE_BT2020 -> "bt2020"
            C.COLOR_SPACE_BT709 -> "bt709"
            // The decoder buffer reports MediaFormat color standards while the stream reports
            // library constants, so the NTSC variant is folded into bt601 as well.
            C.COLOR_SPACE_BT601, MediaFormat.COLOR_STANDARD_BT601_NTSC -> "bt601"
            else -> "other_$v"
        }

        fun rangeName(v: Int): String = when (v) {
            C.COLOR_RANGE_FULL -> "full"
            C.COLOR_RANGE_LIMITED -> "limited"
            else -> "other_$v"
        }

        fun decoderSupportsHdr(
            type: String, decoder: String, mimes: List<String>,
        ): Boolean? {
            // ищем декодер с этим именем по mime в порядке списка
            var info: MediaCodecInfo? = null
            // Searches the MIME types in order among non-secure, non-tunneling decoders and stops
            // at the first whose name matches; a failed query counts as no decoders.
            for (m in mimes) {
                val infos = try {
                    MediaCodecUtil.getDecoderInfos(
                        m, /* secure= */ false, /* tunneling= */ false
                    )
                } catch (_: Throwable) {
                    emptyList()
                }
                info = infos.firstOrNull { it.name == decoder }
                if (info != null) break
            }
            // null means the decoder wasn't found under any of the types, which is different from
            // a confirmed false.
            val codecInfo = info ?: return null
            if (type == "dolby_vision") {
                // For Dolby Vision, only the decoder's own MIME type matters, not its profiles.
                return codecInfo.codecMimeType == "video/dolby-vision"
            }
            // The result is true when any advertised profile is in the accepted set.
            val profiles = codecInfo.profileLevels.map { it.profile }.toSet()
            val hdr10Profiles = when (codecInfo.codecMimeType) {
                "video/av01" -> setOf(
                    CodecProfileLevel.AV1ProfileMain10HDR10,
                    CodecProfileLevel.AV1ProfileMain10HDR10Plus,
                )
                "video/hevc" -> setOf(
                    CodecProfileLevel.HEVCProfileMain10HDR10,
                    CodecProfileLevel.HEVCProfileMain10HDR10Plus,
                )
                "video/avc" -> setOf(CodecProfileLevel.AVCProfileHigh10)
                "video/x-vnd.on2.vp9" -> setOf(
                    CodecProfileLevel.VP9Profile2HDR,
                    CodecProfileLevel.VP9Profile3HDR,
                    CodecProfileLevel.VP9Profile2HDR10Plus,
                    CodecProfileLevel.VP9Profile3HDR10Plus,
                )
                else -> emptySet()
            }
            // для прочих типов (HLG) годятся и 10-битные профили без HDR-метаданных
            val tenBitProfiles = when (codecInfo.codecMimeType) {
                "video/av01" -> setOf(CodecProfileLevel.AV1ProfileMain10)
                "video/hevc" -> setOf(CodecProfileLevel.HEVCProfileMain10)
                "video/x-vnd.on2.vp9" -> setOf(
                    CodecProfileLevel.VP9Profile2,
                    CodecProfileLevel.VP9Profile3,
                )
                else -> emptySet()
            }
            // hdr10 needs an HDR10-class profile (for AVC, High10); other types such as hlg also
            // accept plain 10-bit profiles. Example: an HEVC decoder with only Main10 gives false
            // for hdr10 and true for hlg.
            val accepted = if (type == "hdr10") hdr10Profiles else hdr10Profiles + tenBitProfiles
            return profiles.any { it in accepted }
        }

        fun classify(e: PlaybackException): String {
            // HTTP-статус из цепочки причин важнее общего кода ошибки
            var c: Throwable? = e.cause
            var httpCode: Int? = null
            while (c != null) {
                if (c is HttpDataSource.InvalidResponseCodeException) {
                    httpCode = c.responseCode
                    break
                }
                c = c.cause
            }
            if (httpCode != null) return "http_$httpCode"
            // Without a status code in the chain, the error code is mapped to a coarse class;
            // unlisted codes become "playback".
            return when (e.errorCode) {
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "http"
                PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
                PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED ->
                    "audio"
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
                    "network"
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                    "timeout"
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
                PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> "open_failed"
                PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
                PlaybackException.ERROR_CODE_DECODING_FAILED,
                PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
                PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
                    "decoder"
                else -> "playback"
            }
        }

        // В цепочке причин есть UnrecognizedInputFormatException
        private fun Throwable.unrecognized(): Boolean {
            // Starts with the exception itself, then walks its causes.
            var t: Throwable? = this
            while (t != null) {
                if (t is UnrecognizedInputFormatException) return true
                t = t.cause
            }
            return false
        }

        // Для видео программные декодеры идут раньше аппаратных
        private object SoftwareFirst : MediaCodecSelector {
            override fun getDecoderInfos(
                mimeType: String,
                requiresSecureDecoder: Boolean,
                requiresTunnelingDecoder: Boolean,
            ): List<MediaCodecInfo> {
                val infos = MediaCodecUtil.getDecoderInfos(
                    mimeType, requiresSecureDecoder, requiresTunnelingDecoder
                )
                // Non-video MIME types keep the library order. For video, software-only decoders
                // move to the front, and each half keeps its original relative order.
                if (!mimeType.startsWith("video/")) return infos
                return infos.filter { it.softwareOnly } + infos.filter { !it.softwareOnly }
            }
        }
    }
}
