// Stand-in for the Flutter engine's texture registry (io.flutter.view), which no registry
// serves: each entry has a new id and a real SurfaceTexture behind its Surface.
package io.flutter.view

import android.graphics.SurfaceTexture
import android.view.Surface

interface TextureRegistry {
    fun createSurfaceProducer(): SurfaceProducer
    fun createSurfaceTexture(): SurfaceTextureEntry

    interface SurfaceProducer {
        fun id(): Long
        fun getSurface(): Surface
        fun setCallback(callback: Callback?)
        fun release()

        interface Callback {
            fun onSurfaceAvailable()
            fun onSurfaceCleanup()
        }
    }

    interface SurfaceTextureEntry {
        fun id(): Long
        fun surfaceTexture(): SurfaceTexture
        fun release()
    }
}
