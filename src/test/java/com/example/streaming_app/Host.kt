package com.example.streaming_app

import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.Reply
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Launches MainActivity as Android does and plays the Dart side through the Flutter stand-in. */
class Host(controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)) {
    val controller = controller.setup()
    val activity: MainActivity get() = controller.get()
    val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** Each call the app made towards Dart, as "channel method". */
    val toDart = mutableListOf<Pair<String, MethodCall>>()

    init {
        messenger.dartHandler = { channel, call -> toDart += channel to call }
    }

    /** Calls [method] on [channel] and lets the app run until it replies. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = messenger.call(channel, method, arguments)
        until { reply.done }
        return reply
    }

    /** Listens to [channel]; the events land in the list returned. */
    fun listen(channel: String): MutableList<Any?> {
        val events = mutableListOf<Any?>()
        messenger.listen(channel, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events += "error $errorCode" }
            override fun endOfStream() {}
        })
        return events
    }

    /** Runs the main looper, and the clock, for [ms]. */
    fun idle(ms: Long) {
        repeat((ms / 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    /** Runs the main looper, and the clock, in small steps until [done], for at most [seconds] of real time. */
    fun until(seconds: Long = 20, done: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }
}
