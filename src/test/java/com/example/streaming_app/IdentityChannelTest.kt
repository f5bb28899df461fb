package com.example.streaming_app

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IdentityChannelTest {
    private val host = Host()

    @Test
    fun requestPermissionRepliesTheForwardedGrant() {
        val reply = host.messenger.call(CHANNEL, "requestPermission", mapOf("permission" to Manifest.permission.CAMERA))
        val asked = shadowOf(host.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // A result with another request code is passed on and leaves the reply waiting.
        host.activity.onRequestPermissionsResult(asked.requestCode + 1, asked.requestedPermissions, intArrayOf(0))
        assertFalse(reply.done)
        host.activity.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        assertEquals(false, reply.value)

        shadowOf(host.activity).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(true, host.call(CHANNEL, "requestPermission", mapOf("permission" to Manifest.permission.CAMERA)).value)
    }

    @Test
    fun pickAccountRepliesTheChosenAccount() {
        val reply = host.messenger.call(CHANNEL, "pickAccount", mapOf("types" to listOf("com.google")))
        val started = shadowOf(host.activity).nextStartedActivityForResult
        assertEquals(
            listOf("com.google"),
            started.intent.getStringArrayExtra("allowableAccountTypes")?.toList(),
        )
        val chosen = Intent()
            .putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com")
            .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google")
        val activity = shadowOf(host.activity)
        // A result for another request is passed on and leaves the reply waiting.
        val other = Intent("other")
        @Suppress("DEPRECATION")
        host.activity.startActivityForResult(other, 5)
        activity.receiveResult(other, Activity.RESULT_OK, chosen)
        assertFalse(reply.done)
        activity.receiveResult(started.intent, Activity.RESULT_OK, chosen)
        assertEquals(mapOf("name" to "ann@example.com", "type" to "com.google"), reply.value)

        val cancelled = host.messenger.call(CHANNEL, "pickAccount")
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(true, cancelled.done)
        assertNull(cancelled.value)
    }

    companion object {
        private const val CHANNEL = "com.example.streaming_app/identity"
    }
}
