package com.example.streaming_app

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Method channel for the Dart side's identity requests: a runtime permission and an account
 * pick. Their answers come back through the results that [MainActivity] forwards here.
 */
class IdentityChannel(
    private val activity: Activity,
    messenger: BinaryMessenger,
) {
    private val channel = MethodChannel(messenger, "com.example.streaming_app/identity")

    // The replies waiting for a forwarded result; each is answered once.
    private var permissionReply: MethodChannel.Result? = null
    private var accountReply: MethodChannel.Result? = null

    init {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "requestPermission" -> {
                    val permission: String = call.argument("permission")!!
                    if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                        result.success(true)
                    } else {
                        permissionReply = result
                        activity.requestPermissions(arrayOf(permission), PERMISSION_REQUEST)
                    }
                }
                "pickAccount" -> {
                    val types = call.argument<List<String>>("types")?.toTypedArray()
                    accountReply = result
                    @Suppress("DEPRECATION")
                    activity.startActivityForResult(
                        AccountManager.newChooseAccountIntent(null, null, types, null, null, null, null),
                        ACCOUNT_REQUEST,
                    )
                }
                else -> result.notImplemented()
            }
        }
    }

    /** True when [requestCode] is this channel's; its waiting reply gets whether all were granted. */
    fun onPermissionResult(requestCode: Int, grantResults: IntArray): Boolean {
        if (requestCode != PERMISSION_REQUEST) return false
        val reply = permissionReply
        permissionReply = null
        reply?.success(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        return true
    }

    /** True when [requestCode] is this channel's; its waiting reply gets {name, type} or null. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != ACCOUNT_REQUEST) return false
        val reply = accountReply
        accountReply = null
        val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        reply?.success(
            if (resultCode == Activity.RESULT_OK && name != null) {
                mapOf("name" to name, "type" to data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE))
            } else {
                null
            },
        )
        return true
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
    }

    companion object {
        private const val PERMISSION_REQUEST = 0x1D01
        private const val ACCOUNT_REQUEST = 0x1D02
    }
}
