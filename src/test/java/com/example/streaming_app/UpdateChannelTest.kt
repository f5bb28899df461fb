package com.example.streaming_app

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class UpdateChannelTest {
    private val host = Host()
    private val pm = shadowOf(host.activity.packageManager)
    private val cert = byteArrayOf(1, 2, 3)
    private val sha = MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02x".format(it) }

    init {
        pm.getInternalMutablePackageInfo(PKG).signatures = arrayOf(Signature(cert))
    }

    private fun call(method: String, arguments: Map<String, Any?>? = null) = host.call(CHANNEL, method, arguments)

    @Test
    fun installedSignerIsTheCertificateDigest() {
        assertEquals(sha, call("installedSigner").value)
    }

    @Test
    fun freeBytesOfAMissingPathMeasureTheCacheDir() {
        ShadowStatFs.registerStats(host.activity.cacheDir, 100, 10, 7)
        assertEquals(7L * ShadowStatFs.BLOCK_SIZE, call("freeBytes", mapOf("path" to "/no/such/file")).value)
    }

    @Test
    fun installPermission() {
        pm.setCanRequestPackageInstalls(false)
        assertEquals(false, call("canInstallPackages").value)
        pm.setCanRequestPackageInstalls(true)
        assertEquals(true, call("canInstallPackages").value)

        assertEquals(true, call("openInstallPermissionSettings").value)
        val opened = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
        assertEquals(Uri.parse("package:$PKG"), opened.data)
    }

    private fun apk(name: String, packageName: String = PKG, version: Long = 2, signer: ByteArray = cert): String {
        val file = File(host.activity.cacheDir, name).apply { writeText("apk") }
        pm.setPackageArchiveInfo(file.path, PackageInfo().apply {
            this.packageName = packageName
            longVersionCode = version
            signatures = arrayOf(Signature(signer))
        })
        return file.path
    }

    private fun install(path: String, packageId: String = PKG, signer: String = sha) =
        call("installApk", mapOf("path" to path, "packageId" to packageId, "signerSha256" to signer))

    @Test
    fun installApkRefusals() {
        assertEquals("file_missing", install("/no/such.apk").value)
        val junk = File(host.activity.cacheDir, "junk.apk").apply { writeText("junk") }
        assertEquals("not_an_apk", install(junk.path).value)
        assertEquals("wrong_package", install(apk("a.apk", packageName = "other.app")).value)
        assertEquals("wrong_package", install(apk("b.apk", packageName = "other.app"), packageId = "other.app").value)
        assertEquals("wrong_signer", install(apk("c.apk", signer = byteArrayOf(9))).value)
        assertEquals("wrong_signer", install(apk("d.apk"), signer = "00".repeat(32)).value)
        assertEquals("not_newer", install(apk("e.apk", version = 1)).value)
        pm.setCanRequestPackageInstalls(false)
        assertEquals("permission_needed", install(apk("f.apk")).value)
        assertEquals("UPDATE_ERROR: NullPointerException", call("installApk", mapOf("path" to "x")).error)
    }

    @Test
    fun installApkCommitsAndReportsTheStatus() {
        pm.setCanRequestPackageInstalls(true)
        // The pin may be written in upper case with colons.
        val pin = sha.uppercase().chunked(2).joinToString(":")
        val reply = install(apk("new.apk"), signer = pin)
        assertTrue(reply.done)
        assertNull(reply.value)
        assertNull(reply.error)
        val installer = host.activity.packageManager.packageInstaller
        val session = installer.allSessions.single()
        assertEquals(PKG, session.appPackageName)
        // Robolectric's installer sends the status broadcast without a status: a failure.
        shadowOf(installer).setSessionFails(session.sessionId)
        host.until { host.toDart.isNotEmpty() }
        val (channel, status) = host.toDart.removeAt(0)
        assertEquals(CHANNEL, channel)
        assertEquals("installStatus", status.method)
        assertEquals(mapOf("status" to "failed", "code" to PackageInstaller.STATUS_FAILURE), status.arguments)

        // The system fills in the status of the same broadcast.
        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
        host.activity.sendBroadcast(Intent(sent).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        host.until { host.toDart.isNotEmpty() }
        assertEquals(mapOf("status" to "success"), host.toDart.single().second.arguments)
    }

    @Test
    fun playUpdateIsFalseWithoutPlay() {
        assertEquals(false, call("startPlayUpdate", mapOf("immediate" to true)).value)
    }

    companion object {
        private const val CHANNEL = "com.goldenott/updates"
        private const val PKG = "com.example.streaming_app"
    }
}
