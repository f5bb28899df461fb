// Replaces ExoPlayer's OkHttp extension (extension-okhttp), which no registry serves: a small
// HTTP data source over the given OkHttp client, on ExoPlayer's BaseDataSource, with only the
// members ExoNet calls.
package com.google.android.exoplayer2.ext.okhttp

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.HttpUtil
import java.io.InputStream
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response

class OkHttpDataSource private constructor(
    private val callFactory: Call.Factory,
    private val userAgent: String?,
    private val defaultRequestProperties: Map<String, String>,
) : BaseDataSource(/* isNetwork= */ true) {

    class Factory(private val callFactory: Call.Factory) : DataSource.Factory {
        private var userAgent: String? = null
        private var defaultRequestProperties: Map<String, String> = emptyMap()

        fun setUserAgent(userAgent: String?) = apply { this.userAgent = userAgent }

        fun setDefaultRequestProperties(properties: Map<String, String>) =
            apply { defaultRequestProperties = properties.toMap() }

        override fun createDataSource(): DataSource =
            OkHttpDataSource(callFactory, userAgent, defaultRequestProperties)
    }

    private var uri: Uri? = null
    private var response: Response? = null
    private var stream: InputStream? = null
    private var bytesLeft = C.LENGTH_UNSET.toLong()
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        transferInitializing(dataSpec)
        // Always sends a GET with no body and no Accept-Encoding: identity header, whereas
        // ExoPlayer's OkHttpDataSource uses the DataSpec's method and body and asks for identity
        // encoding unless gzip is allowed.
        val request = Request.Builder().url(dataSpec.uri.toString())
        (defaultRequestProperties + dataSpec.httpRequestHeaders).forEach { (k, v) -> request.header(k, v) }
        userAgent?.let { request.header("User-Agent", it) }
        HttpUtil.buildRangeRequestHeader(dataSpec.position, dataSpec.length)
            ?.let { request.header("Range", it) }
        val response = callFactory.newCall(request.build()).execute()
        this.response = response
        val body = response.body!!
        // Every non-2xx code throws here, 416 included, whereas ExoPlayer's class opens as empty
        // when a 416 comes for a position equal to the document size.
        if (!response.isSuccessful) {
            val bytes = body.bytes()
            close()
            throw HttpDataSource.InvalidResponseCodeException(
                response.code, response.message, null, response.headers.toMultimap(), dataSpec, bytes,
            )
        }
        // A server that ignores the Range header sends the whole body from its start.
        val skip = if (response.code == 200) dataSpec.position else 0L
        val length = body.contentLength()
        bytesLeft = when {
            dataSpec.length != C.LENGTH_UNSET.toLong() -> dataSpec.length
            length >= 0 -> length - skip
            else -> C.LENGTH_UNSET.toLong()
        }
        stream = body.byteStream().also { it.skipNBytes(skip) }
        opened = true
        transferStarted(dataSpec)
        return bytesLeft
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesLeft == 0L) return C.RESULT_END_OF_INPUT
        val wanted = if (bytesLeft == C.LENGTH_UNSET.toLong()) length else minOf(length.toLong(), bytesLeft).toInt()
        val read = stream!!.read(buffer, offset, wanted)
        if (read < 0) return C.RESULT_END_OF_INPUT
        if (bytesLeft != C.LENGTH_UNSET.toLong()) bytesLeft -= read
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        response?.close()
        response = null
        stream = null
        if (opened) {
            opened = false
            transferEnded()
        }
    }
}
