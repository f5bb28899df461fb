package com.example.streaming_app.player

import com.example.streaming_app.Host
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import okhttp3.Credentials
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ExoPluginTest {
    private val host = Host()
    private val events = host.listen(EVENTS)
    private val dir = Files.createTempDirectory("media").toFile()
    private val requests = mutableListOf<Pair<String, Headers>>()
    private val cookie = "s=${System.nanoTime()}"
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            synchronized(requests) { requests += ex.requestURI.toString() to ex.requestHeaders }
            val file = File(dir, ex.requestURI.path.substringAfterLast('/'))
            ex.responseHeaders.add("Set-Cookie", "$cookie; Path=/")
            if (file.isFile) {
                ex.sendResponseHeaders(200, file.length())
                ex.responseBody.use { it.write(file.readBytes()) }
            } else {
                ex.sendResponseHeaders(404, -1)
            }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}/"

    @After
    fun stop() {
        host.controller.pause().stop().destroy()
        server.stop(0)
        dir.deleteRecursively()
    }

    /** A mono 16-bit PCM WAV file of [ms] milliseconds. */
    private fun wav(name: String = "tone.wav", ms: Int = 2000): File {
        val samples = 8000 * ms / 1000
        val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) b.putShort((Math.sin(i * 0.3) * 8000).toInt().toShort())
        return File(dir, name).apply { writeBytes(b.array()) }
    }

    /** An HLS master playlist with English and German WebVTT subtitles, under [name]. */
    private fun hls(name: String): File {
        fun media(segment: String) = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n" +
            "#EXTINF:2.0,\n$segment\n#EXT-X-ENDLIST\n"
        File(dir, "audio.m3u8").writeText(media("a.aac"))
        for (lang in listOf("en", "de")) {
            File(dir, "$lang.m3u8").writeText(media("$lang.vtt"))
            File(dir, "$lang.vtt").writeText("WEBVTT\n\n00:00.000 --> 00:01.500\n$lang\n")
        }
        return File(dir, name).apply {
            writeText(
                "#EXTM3U\n" +
                    "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",URI=\"en.m3u8\"\n" +
                    "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"Deutsch\",LANGUAGE=\"de\",URI=\"de.m3u8\"\n" +
                    "#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\",SUBTITLES=\"subs\"\naudio.m3u8\n",
            )
        }
    }

    private fun call(method: String, arguments: Map<String, Any?>) = host.call(CHANNEL, method, arguments).value

    private fun create(texture: String = "image_reader") = (call("create", mapOf("texture" to texture)) as Map<*, *>)["id"] as Int

    private fun open(id: Int, url: String, vararg more: Pair<String, Any?>) =
        call("open", mapOf("id" to id, "url" to url, "gen" to 1, *more))

    private fun of(id: Int, t: String) = events.map { it as Map<*, *> }.filter { it["id"] == id && it["t"] == t }

    private fun awaitEvent(id: Int, t: String, seconds: Long = 30, test: (Map<*, *>) -> Boolean = { true }): Map<*, *> {
        host.until(seconds) { of(id, t).any(test) }
        return of(id, t).first(test)
    }

    private fun selectedText(tracks: Map<*, *>) =
        (tracks["tracks"] as List<*>).map { it as Map<*, *> }.filter { it["type"] == "text" && it["selected"] == true }.map { it["lang"] }

    @Test
    fun openAndPlay() {
        for (url in listOf(wav().toURI().toString(), base + "tone.wav")) {
            val id = create()
            open(id, url)
            awaitEvent(id, "ended")
            awaitEvent(id, "pos")
            val tracks = (awaitEvent(id, "tracks")["tracks"] as List<*>).single() as Map<*, *>
            assertEquals(listOf("audio", "audio/raw", true), listOf(tracks["type"], tracks["mime"], tracks["selected"]))
            assertEquals(true, of(id, "playing").first()["v"])
        }
        assertEquals("/tone.wav", requests.single().first)
    }

    @Test
    fun seekMovesPos() {
        val id = create("surface_texture")
        open(id, wav(ms = 4000).toURI().toString(), "play" to false)
        awaitEvent(id, "tracks")
        call("seek", mapOf("id" to id, "ms" to 2500))
        val pos = awaitEvent(id, "pos") { (it["pos"] as Long) >= 2500 }
        assertEquals(4000L, pos["dur"])
    }

    @Test
    fun selectAndLanguagesPickSubtitles() {
        val id = create()
        call("options", mapOf("id" to id, "textEnabled" to true, "textLanguage" to "en"))
        open(id, hls("master.m3u8").toURI().toString(), "play" to false)
        assertEquals(listOf("en"), selectedText(awaitEvent(id, "tracks") { selectedText(it).isNotEmpty() }))

        call("languages", mapOf("id" to id, "audio" to listOf<String>(), "text" to "de", "textEnabled" to true))
        awaitEvent(id, "tracks") { selectedText(it) == listOf("de") }

        val en = (of(id, "tracks").last()["tracks"] as List<*>).map { it as Map<*, *> }.first { it["lang"] == "en" }
        call("select", mapOf("id" to id, "type" to "text", "group" to en["group"], "track" to 0))
        awaitEvent(id, "tracks") { selectedText(it) == listOf("en") && of(id, "tracks").last() === it }

        call("languages", mapOf("id" to id, "audio" to listOf<String>(), "text" to "de", "textEnabled" to false))
        awaitEvent(id, "tracks", 5) { selectedText(it).isEmpty() }
    }

    @Test
    fun hlsWithoutExtensionIsRetriedAsHls() {
        val id = create()
        open(id, base + hls("stream").name, "play" to false)
        val tracks = awaitEvent(id, "tracks")
        assertEquals(2, (tracks["tracks"] as List<*>).count { (it as Map<*, *>)["type"] == "text" })
        assertTrue(of(id, "error").isEmpty())
    }

    @Test
    fun retargetToALateSurfaceFallsBackToTheTexture() {
        val id = create()
        open(id, wav().toURI().toString(), "play" to false)
        awaitEvent(id, "tracks")
        host.activity.flutterEngine!!.platformViewsController.createView(VIEW, 7, mapOf("id" to id))
        assertEquals(true, call("retarget", mapOf("id" to id, "output" to "surface_view", "view" to 7)))
        val failed = awaitEvent(id, "surface")
        assertEquals(mapOf("view" to 7, "state" to "failed", "reason" to "late_surface"), failed - setOf("id", "gen", "t"))
        assertEquals("texture", of(id, "output").last()["kind"])
    }

    @Test
    fun textureSurfaceGoesAndComesWithTheActivity() {
        val id = create()
        open(id, wav().toURI().toString(), "play" to false)
        awaitEvent(id, "tracks")
        host.controller.pause().stop()
        assertEquals("none", of(id, "output").last()["kind"])
        host.controller.start().resume()
        assertEquals("texture", of(id, "output").last()["kind"])
    }

    @Test
    fun releaseEndsTheEvents() {
        val id = create()
        open(id, wav().toURI().toString())
        // Released while it prepares: no tracks, playing or ended follow.
        call("release", mapOf("id" to id))
        val seen = events.size
        call("play", mapOf("id" to id))
        host.idle(2000)
        assertEquals(seen, events.size)
    }

    @Test
    fun proxyStackSendsTheProxyCredentials() {
        wav()
        val id = create()
        call("options", mapOf("id" to id, "proxyUrl" to "http://user:secret@127.0.0.1:${server.address.port}"))
        open(id, "http://media.test/tone.wav")
        awaitEvent(id, "ended")
        val (uri, headers) = requests.single()
        assertEquals("http://media.test/tone.wav", uri)
        assertEquals(Credentials.basic("user", "secret"), headers.getFirst("Proxy-Authorization"))
    }

    @Test
    fun cookiesAreSentBackOnBothStacks() {
        hls("master.m3u8")
        for (proxy in listOf("http://u:p@127.0.0.1:${server.address.port}", null)) {
            val origin = if (proxy != null) "http://media.test/" else "/"
            val id = create()
            call("options", mapOf("id" to id, "proxyUrl" to proxy))
            open(id, (if (proxy != null) origin else base) + "master.m3u8", "play" to false)
            awaitEvent(id, "tracks")
            val cookies = synchronized(requests) {
                requests.filter { it.first.startsWith(origin) }.map { it.second.getFirst("Cookie") }
            }
            assertTrue(cookies.toString(), cookies.first() != cookie && cookies.size > 1 && cookies.drop(1).all { it == cookie })
        }
    }

    @Test
    fun httpNotFoundIsAnError() {
        val id = create()
        open(id, base + "missing.wav")
        assertEquals("http_404", awaitEvent(id, "error")["kind"])
    }

    companion object {
        private const val CHANNEL = "com.example.streaming_app/exo"
        private const val EVENTS = "com.example.streaming_app/exo_events"
        private const val VIEW = "com.example.streaming_app/exo_view"
    }
}
