package com.example.streaming_app.player

import android.content.Context
import android.graphics.Color
import android.view.Display
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.platform.PlatformView

/**
 * Platform view that an [ExoSession] can draw into: a SurfaceView under a shutter that covers
 * it until a frame arrives. Tells its session when it is made, when its Surface comes and goes,
 * and when it is disposed.
 */
class ExoSurfaceView(
    context: Context,
    val viewId: Int,
    private val session: ExoSession?,
) : PlatformView, SurfaceHolder.Callback {

    private val surfaceView = SurfaceView(context)
    private val cover = View(context).apply { setBackgroundColor(Color.BLACK) }
    private val frame = FrameLayout(context).apply {
        addView(surfaceView)
        addView(cover)
    }

    val surface: Surface? get() = surfaceView.holder.surface

    val display: Display? get() = frame.display

    init {
        surfaceView.holder.addCallback(this)
        session?.added(this)
    }

    fun shutter(closed: Boolean) {
        cover.visibility = if (closed) View.VISIBLE else View.GONE
    }

    override fun getView(): View = frame

    override fun dispose() {
        surfaceView.holder.removeCallback(this)
        session?.removed(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) = ready(holder)

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = ready(holder)

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        session?.detach(this)
    }

    private fun ready(holder: SurfaceHolder) {
        if (holder.surface?.isValid == true) session?.attach(this)
        else session?.surfaceFailed(this, "invalid_surface")
    }
}
