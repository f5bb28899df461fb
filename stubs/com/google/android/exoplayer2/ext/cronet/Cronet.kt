// Replaces ExoPlayer's Cronet extension (extension-cronet), which no registry serves. Cronet is
// Chromium's native network engine and does not run here: CronetUtil looks for an engine
// through cronet-api and finds none, and CronetDataSource is a plain stand-in whose factory
// hands on to ExoPlayer's HttpURLConnection source with the same settings.
package com.google.android.exoplayer2.ext.cronet

import android.content.Context
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import java.util.concurrent.Executor
import org.chromium.net.CronetEngine
import org.chromium.net.CronetProvider

object CronetUtil {
    /** An engine from an enabled provider other than the fallback one, or null when none builds. */
    @JvmStatic
    fun buildCronetEngine(context: Context): CronetEngine? {
        for (provider in CronetProvider.getAllProviders(context)) {
            if (!provider.isEnabled || provider.name == CronetProvider.PROVIDER_NAME_FALLBACK) continue
            try {
                return provider.createBuilder().build()
            } catch (_: SecurityException) {
            } catch (_: UnsatisfiedLinkError) {
            }
        }
        return null
    }
}

class CronetDataSource private constructor() {
    @Suppress("UNUSED_PARAMETER")
    class Factory(cronetEngine: CronetEngine, executor: Executor) : DataSource.Factory {
        private val http = DefaultHttpDataSource.Factory()

        fun setUserAgent(userAgent: String?) = apply { http.setUserAgent(userAgent) }
        fun setConnectionTimeoutMs(ms: Int) = apply { http.setConnectTimeoutMs(ms) }
        fun setReadTimeoutMs(ms: Int) = apply { http.setReadTimeoutMs(ms) }
        fun setDefaultRequestProperties(properties: Map<String, String>) =
            apply { http.setDefaultRequestProperties(properties) }

        override fun createDataSource(): DataSource = http.createDataSource()
    }
}
