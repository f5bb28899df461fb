/*
 * Adapts a Flutter SurfaceProducer to ExoTexture, taking its id from the producer and asking the
 * producer for the Surface on each read. Lifecycle events from the producer are forwarded to an
 * optional callback. release() detaches that callback before releasing the producer.
 */
package com.example.streaming_app.player

import android.view.Surface
import io.flutter.view.TextureRegistry

internal class ImageReaderTexture(
    private val producer: TextureRegistry.SurfaceProducer,
) : ExoTexture {

    // release()를 멱등으로 만든다. 해제 이후 surface는 null을 돌려준다.
    private var released = false

    override val id: Long get() = producer.id()

    override val kind: String get() = "image_reader"

    override val surface: Surface? get() = if (released) null else producer.getSurface()

    override fun setSize(width: Int, height: Int) {
        // 의도적 no-op: 버퍼 크기를 외부에서 지정하지 않는다.
    }

    override fun setCallback(callback: ExoTexture.Callback?) {
        // A null callback clears the producer's callback; otherwise each producer event is passed
        // to the given one.
        producer.setCallback(callback?.let { cb ->
            object : TextureRegistry.SurfaceProducer.Callback {
                override fun onSurfaceAvailable() = cb.onSurfaceAvailable()
                override fun onSurfaceCleanup() = cb.onSurfaceCleanup()
            }
        })
    }

    override fun release() {
        if (released) return
        released = true
        producer.setCallback(null)
        producer.release()
    }
}
