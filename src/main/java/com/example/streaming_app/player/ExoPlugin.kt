package com.example.streaming_app.player

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Native ExoPlayer plugin: player sessions on Flutter textures, driven over a method channel,
 * their events on one event channel, and a platform view each session can draw into.
 */
class ExoPlugin private constructor(
    private val activity: Activity,
    private val engine: FlutterEngine,
) {
    private val channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL)
    private val events = EventChannel(engine.dartExecutor.binaryMessenger, EVENTS)
    private val sessions = HashMap<Int, ExoSession>()
    private var sink: EventChannel.EventSink? = null
    private var nextId = 1

    init {
        channel.setMethodCallHandler { call, result -> onMethodCall(call, result) }
        events.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                sink = events
            }

            override fun onCancel(arguments: Any?) {
                sink = null
            }
        })
        engine.platformViewsController.registry.registerViewFactory(
            VIEW_TYPE,
            object : PlatformViewFactory() {
                override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
                    ExoSurfaceView(context, viewId, sessions[(args as? Map<*, *>)?.number("id")?.toInt()])
            },
        )
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val a = call.arguments as? Map<*, *> ?: emptyMap<String, Any?>()
        if (call.method == "create") {
            result.success(create(a["texture"] as? String ?: "image_reader"))
            return
        }
        val s = sessions[a.number("id")?.toInt()]
        when (call.method) {
            "options" -> s?.let { it.options = options(it.options, a) }
            "open" -> s?.open(
                url = a["url"] as String,
                gen = a.number("gen")?.toInt() ?: 0,
                headers = (a["headers"] as? Map<*, *>)
                    ?.entries?.associate { (k, v) -> k.toString() to v.toString() } ?: emptyMap(),
                isLive = a["live"] as? Boolean ?: false,
                startMs = a.number("startMs")?.toLong() ?: 0L,
                play = a["play"] as? Boolean ?: true,
                output = a["output"] as? String,
                view = a.number("view")?.toInt(),
                samePicks = a["samePicks"] as? Boolean ?: false,
            )
            "play" -> s?.play()
            "pause" -> s?.pause()
            "stop" -> s?.stop()
            "seek" -> s?.seek(a.number("ms")?.toLong() ?: 0L)
            "volume" -> s?.setVolume(a.number("v")?.toFloat() ?: 1f)
            "speed" -> s?.setSpeed(a.number("v")?.toFloat() ?: 1f)
            "select" -> s?.select(a["type"] as String, a.number("group")?.toInt(), a.number("track")?.toInt())
            "languages" -> s?.setLanguages(
                strings(a["audio"]) ?: emptyList(), a["text"] as? String, a["textEnabled"] as? Boolean ?: false,
            )
            "retarget" -> {
                result.success(s?.retarget(a["output"] as String, a.number("view")?.toInt()) ?: false)
                return
            }
            "release" -> sessions.remove(a.number("id")?.toInt())?.release()
            else -> {
                result.notImplemented()
                return
            }
        }
        result.success(null)
    }

    private fun create(kind: String): Map<String, Any?> {
        val renderer = engine.renderer
        val texture = if (kind == "surface_texture") SurfaceTextureTexture(renderer.createSurfaceTexture())
        else ImageReaderTexture(renderer.createSurfaceProducer())
        val session = ExoSession(nextId++, activity, texture) { sink?.success(it) }
        sessions[session.id] = session
        return mapOf("id" to session.id, "textureId" to session.textureId, "kind" to session.textureKind)
    }

    /** Keys not given keep their value. */
    private fun options(o: ExoSession.Options, a: Map<*, *>) = ExoSession.Options(
        decoder = a["decoder"] as? String ?: o.decoder,
        ffmpegAudio = a["ffmpegAudio"] as? Boolean ?: o.ffmpegAudio,
        proxyUrl = if ("proxyUrl" in a) a["proxyUrl"] as String? else o.proxyUrl,
        audioLanguages = strings(a["audioLanguages"]) ?: o.audioLanguages,
        textLanguage = if ("textLanguage" in a) a["textLanguage"] as String? else o.textLanguage,
        textEnabled = a["textEnabled"] as? Boolean ?: o.textEnabled,
        output = a["output"] as? String ?: o.output,
    )

    fun dispose() {
        for (s in sessions.values) s.release()
        sessions.clear()
        channel.setMethodCallHandler(null)
        events.setStreamHandler(null)
        sink = null
    }

    companion object {
        private const val CHANNEL = "com.example.streaming_app/exo"
        private const val EVENTS = "com.example.streaming_app/exo_events"
        private const val VIEW_TYPE = "com.example.streaming_app/exo_view"

        fun register(activity: Activity, flutterEngine: FlutterEngine) = ExoPlugin(activity, flutterEngine)

        // Dart ints may arrive as Int or Long.
        private fun Map<*, *>.number(key: String) = this[key] as? Number

        private fun strings(v: Any?) = (v as? List<*>)?.map { it.toString() }
    }
}
