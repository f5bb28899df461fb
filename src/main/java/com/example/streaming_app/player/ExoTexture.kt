package com.example.streaming_app.player

import android.view.Surface

/** Flutter texture that an [ExoSession] draws into, over one of the engine's texture kinds. */
interface ExoTexture {
    val id: Long
    val kind: String
    val surface: Surface?

    fun setSize(width: Int, height: Int)

    fun setCallback(callback: Callback?)

    fun release()

    /** The texture's Surface came (again) or is about to go. */
    interface Callback {
        fun onSurfaceAvailable()
        fun onSurfaceCleanup()
    }
}
