/*
 * Builds ExoPlayer's default video renderers, then swaps the stock MediaCodecVideoRenderer for a
 * subclass that reports every codec as needing the output-surface workaround. The superclass fills
 * out first. The first renderer whose runtime class is exactly MediaCodecVideoRenderer is replaced
 * at the same position. The replacement gets the same selector, fallback flag, handler, listener
 * and joining time.
 */
package com.example.streaming_app.player

import android.content.Context
import android.os.Handler
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer
import com.google.android.exoplayer2.video.VideoRendererEventListener

// 기본 MediaCodecVideoRenderer를 출력 surface 변경 시 코덱을 재초기화하는 렌더러로 교체한다.
class ReinitVideoRenderers(context: Context) : DefaultRenderersFactory(context) {
    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
    ) {
        super.buildVideoRenderers(
            context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback,
            eventHandler, eventListener, allowedVideoJoiningTimeMs, out,
        )
        // An exact class match, not an is-check, so subclasses and other renderers are left alone;
        // if nothing matches, indexOfFirst gives -1 and the list stays unchanged.
        val index = out.indexOfFirst { it::class.java == MediaCodecVideoRenderer::class.java }
        if (index < 0) return
        // codecAdapterFactory is inherited from DefaultRenderersFactory; 50 is the dropped-frame
        // count at which the event listener is notified.
        val replacement = ReinitVideoRenderer(
            context = context,
            codecAdapterFactory = codecAdapterFactory,
            mediaCodecSelector = mediaCodecSelector,
            allowedVideoJoiningTimeMs = allowedVideoJoiningTimeMs,
            enableDecoderFallback = enableDecoderFallback,
            eventHandler = eventHandler,
            eventListener = eventListener,
            maxDroppedFramesToNotify = 50,
        )
        // Replacing in place keeps the renderer order the superclass produced.
        out[index] = replacement
    }

    /**
     * Behaves like MediaCodecVideoRenderer apart from the workaround override; every constructor
     * argument is passed straight through.
     */
    private class ReinitVideoRenderer(
        context: Context,
        codecAdapterFactory: MediaCodecAdapter.Factory,
        mediaCodecSelector: MediaCodecSelector,
        allowedVideoJoiningTimeMs: Long,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        maxDroppedFramesToNotify: Int,
    ) : MediaCodecVideoRenderer(
        context,
        codecAdapterFactory,
        mediaCodecSelector,
        allowedVideoJoiningTimeMs,
        enableDecoderFallback,
        eventHandler,
        eventListener,
        maxDroppedFramesToNotify,
    ) {
        // 모든 코덱에 대해 true: 출력 surface를 바꿀 때 setOutputSurface 대신 코덱을 해제 후 재생성한다.
        override fun codecNeedsSetOutputSurfaceWorkaround(name: String): Boolean = true
    }
}
