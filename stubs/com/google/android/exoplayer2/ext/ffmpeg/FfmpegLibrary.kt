// Replaces ExoPlayer's FFmpeg extension (extension-ffmpeg), which no registry serves: only the
// check ExoSession makes. It loads the extension's native library, absent here, so it reports
// false and the FFmpeg audio renderer stays off.
package com.google.android.exoplayer2.ext.ffmpeg

import com.google.android.exoplayer2.util.LibraryLoader

object FfmpegLibrary {
    private val LOADER = object : LibraryLoader("ffmpegJNI") {
        override fun loadLibrary(name: String) {
            System.loadLibrary(name)
        }
    }

    @JvmStatic
    fun isAvailable(): Boolean = LOADER.isAvailable
}
