// Stand-in for the Flutter embedding's FlutterActivity (io.flutter.embedding.android), which no
// registry serves: it makes the engine stand-in, lets the app configure it and shows a plain
// content view that platform views are added to. No Dart runs.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs

open class FlutterActivity : Activity() {
    /** The running engine, for the Dart side; null before onCreate and after onDestroy. */
    var flutterEngine: FlutterEngine? = null
        private set

    open fun getFlutterShellArgs(): FlutterShellArgs = FlutterShellArgs()

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = FrameLayout(this)
        setContentView(content)
        val created = FlutterEngine(this, getFlutterShellArgs(), content)
        flutterEngine = created
        configureFlutterEngine(created)
    }

    override fun onStart() {
        super.onStart()
        flutterEngine?.renderer?.started(true)
    }

    override fun onStop() {
        flutterEngine?.renderer?.started(false)
        super.onStop()
    }

    override fun onDestroy() {
        flutterEngine?.destroy()
        flutterEngine = null
        super.onDestroy()
    }
}
