// Stand-in for the Flutter engine's platform channels (io.flutter.plugin.common), which no
// registry serves. Values pass between the two sides as they are, with no codec; the Dart side
// is played by the calls on BinaryMessenger marked "Dart side".
package io.flutter.plugin.common

/** The engine's messenger: holds the app's channel handlers, keyed by channel name. */
class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** Dart side: sees each call that the app makes towards Dart (channel, call). */
    var dartHandler: (String, MethodCall) -> Unit = { _, _ -> }

    /** Dart side: calls [method] on [channel]; the reply may be filled later. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = methodHandlers[channel] ?: return reply.also { it.notImplemented() }
        handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** Dart side: listens to [channel], whose events go to [sink]; false when nothing serves it. */
    fun listen(channel: String, sink: EventChannel.EventSink, arguments: Any? = null): Boolean {
        val handler = streamHandlers[channel] ?: return false
        handler.onListen(arguments, sink)
        return true
    }

    /** Dart side: cancels the listening on [channel]. */
    fun cancel(channel: String, arguments: Any? = null) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}

/** What the Dart side got for one call: a value, an error or not implemented, set once. */
class Reply : MethodChannel.Result {
    var done = false
        private set
    var value: Any? = null
        private set
    var error: String? = null
        private set
    var notImplemented = false
        private set

    override fun success(result: Any?) {
        check(!done) { "reply given twice" }
        done = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        check(!done) { "reply given twice" }
        done = true
        error = if (errorMessage == null) errorCode else "$errorCode: $errorMessage"
    }

    override fun notImplemented() {
        check(!done) { "reply given twice" }
        done = true
        notImplemented = true
    }

    override fun toString(): String = when {
        !done -> "pending"
        notImplemented -> "not implemented"
        error != null -> "error $error"
        else -> "success $value"
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    /** The value under [key] of map arguments, or null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name)
        else messenger.methodHandlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.dartHandler(name, MethodCall(method, arguments))
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name)
        else messenger.streamHandlers[name] = handler
    }
}
