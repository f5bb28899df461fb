/*
 * Wraps a Flutter SurfaceTextureEntry as an ExoTexture, creating one Surface over its
 * SurfaceTexture at construction. setSize changes the texture's default buffer size only while
 * that Surface exists. release() frees the Surface and then the entry, at most once.
 */
package com.example.streaming_app.player

import android.view.Surface
import io.flutter.view.TextureRegistry

internal class SurfaceTextureTexture(
    private val entry: TextureRegistry.SurfaceTextureEntry,
) : ExoTexture {

    // entry의 SurfaceTexture로 만든 Surface. release() 이후에는 null.
    private var made: Surface? = Surface(entry.surfaceTexture())

    override val id: Long get() = entry.id()

    override val kind: String get() = "surface_texture"

    override val surface: Surface? get() = made

    override fun setSize(width: Int, height: Int) {
        // Zero or negative sizes and calls after release are skipped, and any exception from the
        // texture is swallowed.
        if (made != null && width > 0 && height > 0) {
            try {
                entry.surfaceTexture().setDefaultBufferSize(width, height)
            } catch (t: Throwable) {
                // 무시한다.
            }
        }
    }

    override fun release() {
        // Clearing made first makes later calls return at once and makes surface report null.
        val made = this.made ?: return
        this.made = null
        try {
            made.release()
        } catch (t: Throwable) {
            // 무시한다.
        }
        entry.release()
    }

    /**
     * Callbacks are ignored, so no surface events are delivered.
     */
    override fun setCallback(callback: ExoTexture.Callback?) {}
}
