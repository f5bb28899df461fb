package com.example.streaming_app.player

import android.content.Context
import android.net.Uri
import android.util.Log

import com.google.android.exoplayer2.ext.cronet.CronetDataSource
import com.google.android.exoplayer2.ext.cronet.CronetUtil
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Response

import org.chromium.net.CronetEngine

/**
 * Builds an ExoPlayer HTTP data-source factory and reports which stack is used.
 *
 * With a proxy URL: OkHttp routed through that HTTP proxy.
 * Without a proxy: Cronet if available, otherwise HttpURLConnection.
 *
 * Every factory built here is wrapped in [DefaultDataSource.Factory] so that
 * non-HTTP(S) URIs (e.g. `file://`) fall back to ExoPlayer's default sources.
 */
object ExoNet {
    private const val TAG = "GOTT_EXO"
    /** Connect/read timeout used by every stack. */
    private const val TIMEOUT_MS = 8000

    @Volatile private var cronet: CronetEngine? = null
    @Volatile private var cronetTried = false
    // Shared executor for CronetDataSource.Factory callbacks.
    private val cronetExecutor: ExecutorService by lazy {
        // A single thread runs the callbacks for every Cronet source one after another.
        Executors.newSingleThreadExecutor()
    }
    private val okClients = ConcurrentHashMap<String, OkHttpClient>()

    /** Name of the stack that [factory] will use, for logging. */
    fun stackName(proxyUrl: String?, context: Context): String = when {
        // This check order must match the branch order in factory.
        proxyUrl != null -> "okhttp-proxy"
        cronetEngine(context) != null -> "cronet"
        else -> "default"
    }

    fun factory(
        context: Context,
        proxyUrl: String?,
        headers: Map<String, String>,
    ): DataSource.Factory {
        // The User-Agent is applied at the factory level (setUserAgent); all other
        // headers except Connection are passed as default request properties.
        val userAgent = headers.entries
            .firstOrNull { it.key.equals("User-Agent", ignoreCase = true) }
            ?.value
        // Keys are compared ignoring case, so "user-agent" is moved to setUserAgent too.
        val httpHeaders = headers.filterKeys {
            !it.equals("User-Agent", ignoreCase = true) &&
                    !it.equals("Connection", ignoreCase = true)
        }
        val network: DataSource.Factory = when {
            proxyUrl != null ->
                OkHttpDataSource.Factory(okClient(proxyUrl))
                    .setUserAgent(userAgent)
                    .setDefaultRequestProperties(httpHeaders)
            // The second cronetEngine call returns the cached engine, since the first call already
            // settled it.
            cronetEngine(context) != null ->
                CronetDataSource.Factory(cronetEngine(context)!!, cronetExecutor)
                    .setUserAgent(userAgent)
                    .setConnectionTimeoutMs(TIMEOUT_MS)
                    .setReadTimeoutMs(TIMEOUT_MS)
                    .setDefaultRequestProperties(httpHeaders)
            else -> {
                // HttpURLConnection keeps no cookies unless a default
                // CookieHandler is installed, so install one process-wide.
                ensureCookieManager()
                DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent)
                    .setConnectTimeoutMs(TIMEOUT_MS)
                    .setReadTimeoutMs(TIMEOUT_MS)
                    .setDefaultRequestProperties(httpHeaders)
            }
        }
        return DefaultDataSource.Factory(context, network)
    }

    /** Try to build a Cronet engine once. Null = not installed / incompatible. */
    private fun cronetEngine(context: Context): CronetEngine? {
        // Double-checked init: cronetTried is written only after cronet is assigned, so a thread
        // that sees it true also sees the final engine. A failed build is cached as null and never
        // retried.
        if (!cronetTried) {
            synchronized(this) {
                if (!cronetTried) {
                    cronet = runCatching {
                        CronetUtil.buildCronetEngine(context.applicationContext)
                    }.getOrNull()
                    cronetTried = true
                    Log.i(TAG, "cronet ${if (cronet != null) "available" else "unavailable"}")
                }
            }
        }
        return cronet
    }

    /** Install a process-wide java.net CookieManager once, for cookie handling in the
     * default HttpURLConnection stack. Only fills in when unset, so it never
     * overrides a handler another component has already installed. */
    private fun ensureCookieManager() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(
                CookieManager().apply {
                    // This rejects cookies whose domain does not match the responding server.
                    setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
                },
            )
        }
    }

    /**
     * Clients are cached per exact proxy string, so factories for the same proxy share one
     * connection pool. Differently spelled strings get separate clients.
     */
    private fun okClient(proxyUrl: String): OkHttpClient =
        okClients.getOrPut(proxyUrl) {
            val uri = Uri.parse(proxyUrl)
            // Without user info this falls back to ":", giving an empty user and password. With
            // limit 2 a password may hold colons: "u:p:q" gives user "u" and password "p:q".
            val (user, pass) = (uri.userInfo ?: ":").split(":", limit = 2)
                .let { (it.getOrElse(0) { "" }) to (it.getOrElse(1) { "" }) }
            val auth = Credentials.basic(user, pass)
            // uri.port is -1 when the proxy URL has no explicit port, which InetSocketAddress
            // rejects, so the URL needs a port.
            OkHttpClient.Builder()
                .proxy(
                    Proxy(
                        Proxy.Type.HTTP,
                        InetSocketAddress(uri.host ?: "127.0.0.1", uri.port),
                    ),
                )
                .proxyAuthenticator { _, response: Response ->
                    if (response.request.header("Proxy-Authorization") == auth) null
                    else response.request.newBuilder()
                        .header("Proxy-Authorization", auth).build()
                }
                // Plain HTTP requests go to the proxy directly, so they carry the
                // proxy credentials themselves.
                .addNetworkInterceptor { chain ->
                    val req = chain.request()
                    chain.proceed(
                        if (req.isHttps) req
                        else req.newBuilder().header("Proxy-Authorization", auth).build(),
                    )
                }
                .connectTimeout(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
                // A plain OkHttp client does not persist cookies; an in-memory
                // jar keeps Set-Cookie values for later requests and redirects.
                .cookieJar(MemoryCookies)
                .build()
        }

    /**
     * Persists cookies per host. Cookies live in memory, per process which is
     * enough for a playback session.
     */
    private object MemoryCookies : CookieJar {
        /**
         * Keyed by exact request host, so a cookie set by one host is never offered to its sibling
         * hosts.
         */
        private val byHost = ConcurrentHashMap<String, List<Cookie>>()

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            if (cookies.isEmpty()) return
            val now = System.currentTimeMillis()
            val existing = byHost[url.host].orEmpty()
            // Cookies are replaced by name only, ignoring path and domain. A Set-Cookie with a
            // past expiry replaces the old value and is then filtered out, which deletes it.
            val merged = existing.filterNot { old ->
                cookies.any { it.name == old.name }
            } + cookies
            // takeLast keeps the 32 most recently stored cookies, because new ones are appended at
            // the end.
            byHost[url.host] = merged.filter { it.expiresAt > now }.takeLast(32)
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val now = System.currentTimeMillis()
            // matches() still applies the cookie's own domain, path and secure rules.
            return byHost[url.host].orEmpty()
                .filter { it.expiresAt > now && it.matches(url) }
        }
    }
}
