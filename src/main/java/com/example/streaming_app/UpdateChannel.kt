package com.example.streaming_app

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.Settings
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Method channel for app updates.
 *
 * Side-loaded builds install a downloaded APK through PackageInstaller:
 * [installApk] re-checks the package identity, signer certificate and version
 * of the staged APK and refuses to commit unless it matches this install.
 * Store builds use Google Play In-App Updates via [startPlayUpdate].
 */
class UpdateChannel(
    private val activity: Activity,
    messenger: BinaryMessenger,
) {
    private val channel = MethodChannel(messenger, "com.goldenott/updates")

    private val appUpdateManager: AppUpdateManager by lazy { AppUpdateManagerFactory.create(activity) }
    private var flexibleListener: InstallStateUpdatedListener? = null

    // Per-instance action: only our own PendingIntent knows it, so the status
    // receiver cannot be reached by other apps even where it is exported.
    private val statusAction = activity.packageName + ".UPDATE_INSTALL_STATUS." + UUID.randomUUID()
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** Reports the PackageInstaller session result back to Dart. */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without EXTRA_STATUS is treated as STATUS_FAILURE and reported as
            // "failed".
            when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // The OS wants the user to confirm this session; launch
                    // its confirmation screen from the activity.
                    @Suppress("DEPRECATION")
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    if (confirm != null) {
                        // The confirmation intent comes from the system, so NEW_TASK is added
                        // before it is launched.
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(confirm)
                    }
                }
                PackageInstaller.STATUS_SUCCESS ->
                    channel.invokeMethod("installStatus", mapOf("status" to "success"))
                PackageInstaller.STATUS_FAILURE_ABORTED ->
                    channel.invokeMethod("installStatus", mapOf("status" to "aborted", "code" to status))
                else ->
                    channel.invokeMethod("installStatus", mapOf("status" to "failed", "code" to status))
            }
        }
    }

    init {
        val filter = IntentFilter(statusAction)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The status broadcast is sent through our own PendingIntent, so
            // the receiver need not be exported.
            activity.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            activity.registerReceiver(statusReceiver, filter)
        }

        channel.setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "installedSigner" -> result.success(installedSigner())
                    "freeBytes" -> result.success(freeBytes(call.argument("path")))
                    "canInstallPackages" -> result.success(canInstallPackages())
                    "openInstallPermissionSettings" ->
                        result.success(openInstallPermissionSettings())
                    "installApk" -> {
                        // A missing argument throws here. The outer catch reports it as
                        // UPDATE_ERROR.
                        val path: String = call.argument("path")!!
                        val packageId: String = call.argument("packageId")!!
                        val signerSha256: String = call.argument("signerSha256")!!
                        // The APK copy runs off the main thread. The reply is posted back to the
                        // main looper because MethodChannel results must be delivered on the
                        // platform thread.
                        worker.execute {
                            val outcome = try {
                                Result.success(installApk(path, packageId, signerSha256))
                            } catch (e: Exception) {
                                Result.failure(e)
                            }
                            main.post {
                                outcome
                                    .onSuccess { result.success(it) }
                                    .onFailure { result.error("UPDATE_ERROR", it.javaClass.simpleName, null) }
                            }
                        }
                    }
                    "startPlayUpdate" -> {
                        // Google Play In-App Updates.
                        val immediate = call.argument<Boolean>("immediate") ?: false
                        startPlayUpdate(immediate, result)
                    }
                    "completePlayUpdate" -> {
                        // Flexible flow: the download finished, apply it now.
                        appUpdateManager.completeUpdate()
                        // completeUpdate() applies the downloaded flexible update, which restarts
                        // the app. The true reply may not be acted on.
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                result.error("UPDATE_ERROR", e.javaClass.simpleName, null)
            }
        }
    }

    fun dispose() {
        try {
            // unregisterReceiver throws when the receiver is not registered, so a second dispose()
            // is harmless.
            activity.unregisterReceiver(statusReceiver)
        } catch (_: Exception) {
            // Not registered.
        }
        flexibleListener?.let { appUpdateManager.unregisterListener(it) }
        // shutdown() does not interrupt an install already queued. Its reply may still be posted
        // after dispose().
        worker.shutdown()
    }

    /**
     * Free bytes on the volume holding [path], or null if it cannot be read.
     * A null or non-existent path is checked against the cache dir instead.
     */
    private fun freeBytes(path: String?): Long? = try {
        val file = File(path ?: activity.cacheDir.path)
        // A path that does not exist is measured on the cache dir's volume instead. StatFs
        // failures yield null.
        StatFs((if (!file.exists()) activity.cacheDir else file).path).availableBytes
    } catch (_: Exception) {
        null
    }

    /** True once the user has allowed this app to install packages (always true pre-O). */
    private fun canInstallPackages(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            activity.packageManager.canRequestPackageInstalls()

    /**
     * Opens the per-app "Install unknown apps" screen, falling back to the
     * general and then the security settings. Returns false if none of them
     * could be opened.
     */
    private fun openInstallPermissionSettings(): Boolean {
        val candidates = mutableListOf<Intent>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            candidates += Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}"),
            )
            // Fallback for devices that reject the package-scoped URI.
            candidates += Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        }
        // Tried last on every version. Before O it is the only candidate.
        candidates += Intent(Settings.ACTION_SECURITY_SETTINGS)
        for (intent in candidates) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                return true
            } catch (_: ActivityNotFoundException) {
            } catch (_: SecurityException) {
            }
        }
        return false
    }

    /**
     * Each byte becomes two lowercase hex digits, e.g. {0x0a, 0xff} gives "0aff". A SHA-256 digest
     * always yields 64 characters.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun Signature.digest() = sha256(toByteArray())

    private fun signersOf(info: PackageInfo?): List<String> {
        if (info == null) return emptyList()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = info.signingInfo
            if (signing != null) {
                // With several signers, every current content signer is listed. With a single
                // signer, its certificate history is used, which can include earlier certificates
                // from a rotation.
                val signers =
                    if (signing.hasMultipleSigners()) signing.apkContentsSigners
                    else signing.signingCertificateHistory
                if (signers != null && signers.isNotEmpty()) {
                    return signers.map { it.digest() }
                }
            }
            // No signers from signingInfo: try the legacy array too.
        }
        @Suppress("DEPRECATION")
        return info.signatures?.map { it.digest() } ?: emptyList()
    }

    private fun flags(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        @Suppress("DEPRECATION")
        PackageManager.GET_SIGNATURES
    }

    /**
     * Returns the first signer digest, or null when none can be read.
     */
    private fun installedSigner(): String? =
        signersOf(activity.packageManager.getPackageInfo(activity.packageName, flags())).firstOrNull()

    /**
     * Re-checks the staged APK against this install (package id, signer, version
     * floor) and, if every check passes, commits it through PackageInstaller.
     * Returns null on success (the result arrives asynchronously via the status
     * receiver) or a short reason code on refusal.
     */
    private fun installApk(path: String, packageId: String, signerSha256: String): String? {
        val file = File(path)
        if (!file.exists()) return "file_missing"

        val pm = activity.packageManager
        val pending = pm.getPackageArchiveInfo(path, flags()) ?: return "not_an_apk"

        @Suppress("DEPRECATION")
        run {
            pending.applicationInfo?.sourceDir = path
            pending.applicationInfo?.publicSourceDir = path
        }

        if (pending.packageName != packageId) return "wrong_package"
        // Both ids must equal this app's package name, so only a self-update is ever committed.
        if (packageId != activity.packageName) return "wrong_package"

        // Signer pin: the expected certificate digest must be carried by the
        // APK and by this install.
        val pinned = signerSha256.lowercase().replace(":", "")
        // If the signing-certificate query yields no signers for the archive, it is read again
        // with GET_SIGNATURES. An APK with no signers from either query can never contain the pin.
        val staged = signersOf(pending).ifEmpty {
            @Suppress("DEPRECATION")
            signersOf(pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES))
        }
        // The pin must appear in both the staged APK's signers and this install's signers. A
        // staged APK carrying only some other certificate is refused, even when the APK is
        // otherwise valid.
        if (pinned !in staged || pinned !in signersOf(pm.getPackageInfo(activity.packageName, flags()))) {
            return "wrong_signer"
        }

        // Version floor: never install an older (or equal) build.
        val installedInfo = pm.getPackageInfo(activity.packageName, 0)
        val pendingVersion: Long
        val installedVersion: Long
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pendingVersion = pending.longVersionCode
            installedVersion = installedInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            run {
                pendingVersion = pending.versionCode.toLong()
                installedVersion = installedInfo.versionCode.toLong()
            }
        }
        // An equal version code is refused as well, so a reinstall of the same build returns
        // "not_newer".
        if (pendingVersion <= installedVersion) return "not_newer"

        // Refuse to start a session without the install-unknown-apps grant.
        if (!canInstallPackages()) return "permission_needed"

        val installer = pm.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(packageId)
        val sessionId = installer.createSession(params)
        // A session that fails before its commit is abandoned, so its staged data does not stay.
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("update.apk", 0, file.length()).use { output ->
                    FileInputStream(file).use { input ->
                        input.copyTo(output)
                    }
                    // fsync flushes the written bytes to storage before the session is committed.
                    session.fsync(output)
                }
                // setPackage makes the status broadcast explicit to this app.
                val statusIntent = Intent(statusAction).setPackage(activity.packageName)
                // From S onward the PendingIntent must be mutable because PackageInstaller fills in
                // EXTRA_STATUS and the other extras when it sends the result.
                val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE
                } else {
                    0
                }
                // The session id is the request code, so each session gets its own PendingIntent.
                // FLAG_UPDATE_CURRENT refreshes one that is reused for the same id.
                val pendingIntent = PendingIntent.getBroadcast(
                    activity,
                    sessionId,
                    statusIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or mutable,
                )
                session.commit(pendingIntent.intentSender)
            }
        } catch (e: Exception) {
            installer.abandonSession(sessionId)
            throw e
        }
        // Null means the commit was issued, not that the install succeeded. The outcome arrives
        // later as an "installStatus" call.
        return null
    }

    // ----- Google Play In-App Updates -----

    /**
     * Asks Play for an update and starts the flow. Resolves false when no
     * update is available, the requested type is not allowed, or Play cannot
     * be queried; resolves true once the flow was started.
     *
     * IMMEDIATE: Play's full-screen flow drives the rest.
     * FLEXIBLE: downloads in the background; "playUpdateDownloaded" is sent to
     * Dart when the download is ready to be applied.
     */
    private fun startPlayUpdate(immediate: Boolean, result: MethodChannel.Result) {
        val info = appUpdateManager.appUpdateInfo
        info.addOnSuccessListener { update ->
            val type = if (immediate) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE
            // DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS counts as available so an interrupted flow is
            // started again.
            val available = update.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ||
                // resume an interrupted IMMEDIATE flow
                update.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
            if (!available || !update.isUpdateTypeAllowed(type)) {
                result.success(false)
                return@addOnSuccessListener
            }

            // The flexible listener is registered at most once, however often this is called.
            if (!immediate && flexibleListener == null) {
                val listener = InstallStateUpdatedListener { state ->
                    // Tell Dart the flexible download is ready to install.
                    if (state.installStatus() == InstallStatus.DOWNLOADED) {
                        channel.invokeMethod("playUpdateDownloaded", null)
                    }
                }
                flexibleListener = listener
                appUpdateManager.registerListener(listener)
            }

            appUpdateManager.startUpdateFlow(
                update,
                activity,
                AppUpdateOptions.newBuilder(type).build(),
            )
            // true means the flow was started, not that the update was installed.
            result.success(true)
        }.addOnFailureListener {
            // Play could not be queried: report that no update was started.
            result.success(false)
        }
    }
}
