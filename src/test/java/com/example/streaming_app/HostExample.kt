package com.example.streaming_app

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.Reply
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: launches MainActivity as Android does, then plays the Dart UI's part from the
 * calls file named by -Dcalls=FILE, one a line, printing every reply, event and call towards
 * Dart as it comes. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val pending = mutableListOf<Pair<String, Reply>>()

    @Test
    fun run() {
        val host = Host()
        host.messenger.dartHandler = { channel, call -> println("to dart: $channel ${call.method} ${call.arguments}") }
        val engine = host.activity.flutterEngine!!
        val file = File(System.getProperty("calls") ?: error("name the calls file with -Dcalls=FILE"))
        for (line in file.readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val word = line.split(Regex("\\s+"), limit = 4)
            try {
                when (word[0]) {
                    "call" -> {
                        pending += line to host.messenger.call(word[1], word[2], json(word.getOrNull(3)))
                        // A reply that takes longer is printed when it comes, or as missing at the end.
                        runCatching { host.until(5) { pending.all { it.second.done } } }
                    }
                    "listen" -> check(host.messenger.listen(word[1], printer(word[1]))) { "no such event channel" }
                    "cancel" -> host.messenger.cancel(word[1])
                    "view" -> check(engine.platformViewsController.createView(word[1], word[2].toInt(), json(word.getOrNull(3)))) {
                        "no such view type"
                    }
                    "dispose" -> check(engine.platformViewsController.disposeView(word[1].toInt())) { "no such view" }
                    "wait" -> host.idle(word[1].toLong())
                    else -> error("unknown command")
                }
            } catch (e: Exception) {
                println("skipped: $line (${e.message ?: e.javaClass.simpleName})")
            } finally {
                flush()
            }
        }
        host.controller.pause().stop().destroy()
        flush()
        pending.forEach { (line, _) -> println("$line -> no reply") }
    }

    /** Prints the replies that have come, in the order of their calls. */
    private fun flush() {
        pending.filter { it.second.done }.forEach { (line, reply) -> println("$line -> $reply") }
        pending.removeAll { it.second.done }
    }

    private fun printer(channel: String) = object : EventChannel.EventSink {
        override fun success(event: Any?) = println("event: $channel $event")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("event: $channel error $errorCode $errorMessage")
        override fun endOfStream() = println("event: $channel end")
    }

    private fun json(text: String?): Any? = text?.let { plain(JSONTokener(it).nextValue()) }

    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }
}
