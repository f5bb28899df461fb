// Stand-in for the Flutter engine (io.flutter.embedding.engine), which no registry serves:
// it holds the messenger, the texture registry and the platform views, and runs no Dart.
package io.flutter.embedding.engine

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.ViewGroup
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.view.TextureRegistry

class FlutterShellArgs(arguments: List<String> = emptyList()) {
    val arguments = arguments.toMutableList()

    fun add(arg: String) {
        arguments.add(arg)
    }
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

class FlutterEngine(context: Context, val shellArgs: FlutterShellArgs, container: ViewGroup) {
    val dartExecutor = DartExecutor()
    val renderer = FlutterRenderer()
    val platformViewsController = PlatformViewsController(context, container)

    /**
     * Releases views and textures only; Flutter's destroy also detaches plugins and the Dart
     * executor from the native engine.
     */
    fun destroy() {
        platformViewsController.destroy()
        renderer.releaseAll()
    }
}

/** The texture registry: each entry gets a new id and its own SurfaceTexture. */
class FlutterRenderer : TextureRegistry {
    private var nextId = 0L
    private val producers = mutableListOf<Producer>()
    private val entries = mutableListOf<Entry>()

    override fun createSurfaceProducer(): TextureRegistry.SurfaceProducer =
        Producer(nextId++).also { producers += it }

    override fun createSurfaceTexture(): TextureRegistry.SurfaceTextureEntry =
        Entry(nextId++).also { entries += it }

    /** A producer's surface is cleaned up while the app is stopped and available again after. */
    fun started(on: Boolean) {
        for (p in producers.toList()) {
            if (on) p.listener?.onSurfaceAvailable() else p.listener?.onSurfaceCleanup()
        }
    }

    internal fun releaseAll() {
        producers.toList().forEach { it.release() }
        entries.toList().forEach { it.release() }
    }

    private inner class Producer(private val id: Long) : TextureRegistry.SurfaceProducer {
        /**
         * Nothing calls updateTexImage on this texture or draws it, so frames sent to its surface
         * are never shown, whereas Flutter composites registered textures into its UI.
         */
        private val texture = SurfaceTexture(0)
        private val surface = Surface(texture)
        var listener: TextureRegistry.SurfaceProducer.Callback? = null

        override fun id() = id
        override fun getSurface() = surface
        override fun setCallback(callback: TextureRegistry.SurfaceProducer.Callback?) {
            listener = callback
        }

        override fun release() {
            if (!producers.remove(this)) return
            surface.release()
            texture.release()
        }
    }

    private inner class Entry(private val id: Long) : TextureRegistry.SurfaceTextureEntry {
        private val texture = SurfaceTexture(0)

        override fun id() = id
        override fun surfaceTexture() = texture
        override fun release() {
            if (entries.remove(this)) texture.release()
        }
    }
}
