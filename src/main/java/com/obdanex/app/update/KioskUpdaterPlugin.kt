/*
 * Lets the web layer check a JSON release manifest, download a newer APK through DownloadManager,
 * verify it and hand it to the system installer. Every bridge call runs on one single-thread
 * worker, so reads and writes of the shared preferences ("release" and "downloadId") never
 * interleave between calls; only install's final step moves to the main thread. The usual order is
 * check to fetch and store a release, then download to enqueue it, with status reporting progress,
 * then install to verify the file and open either the unknown-sources settings screen or the
 * package installer. currentStatus is the one place that turns the stored release plus
 * DownloadManager state into a status string.
 */
package com.obdanex.app.update

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.obdanex.app.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile
import org.json.JSONObject

@CapacitorPlugin(name = "KioskUpdater")
class KioskUpdaterPlugin : Plugin() {
    /**
     * A single thread serializes all work, so fetchRelease, download and currentStatus never race
     * on preferences or on the download list.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set while an installer or settings screen is open; install's compareAndSet rejects a second
     * request until updateReturned or a failure path clears it.
     */
    private val installPending = AtomicBoolean(false)
    /**
     * Records whether the last screen launched was the permission settings page, so updateReturned
     * can report "permission" instead of judging by result code.
     */
    private var installingPermission = false

    /**
     * Written by lifecycle callbacks on the main thread and read on the worker, hence volatile;
     * work refuses to run while the activity is paused.
     */
    @Volatile
    private var foreground = true

    private val prefs
        get() = context.getSharedPreferences("kiosk_app_updater", Context.MODE_PRIVATE)

    private val downloads
        get() = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    private val feed
        get() = BuildConfig.KIOSK_UPDATE_MANIFEST_URL

    private val channel
        get() = "qa"

    /**
     * Only 64-bit ABIs are offered to the policy, which matches verify's requirement of a 64-bit
     * process.
     */
    private val deviceAbis: Set<String>
        get() = Build.SUPPORTED_64_BIT_ABIS.toSet()

    /**
     * With no path this reads the installed app; with a path it parses the APK at that file and
     * throws "Invalid APK" if parsing fails. Signing flags are requested so signers has
     * certificates to hash.
     */
    private fun packageInfo(path: String? = null): PackageInfo {
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
        return if (path == null) {
            context.packageManager.getPackageInfo(context.packageName, flags)
        } else {
            requireNotNull(context.packageManager.getPackageArchiveInfo(path, flags)) { "Invalid APK" }
        }
    }

    /**
     * On P and later the long code also carries the major version in its high bits; older releases
     * only expose the int code.
     */
    private fun version(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }

    /**
     * Each signing certificate is hashed with SHA-256 and written as lowercase hex, two characters
     * per byte, so a byte 0x0A becomes "0a". A package without signing info yields an empty set.
     */
    private fun signers(info: PackageInfo): Set<String> {
        val signatures =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                info.signatures
            } ?: emptyArray()
        return signatures.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    /**
     * Only Int or Long pass, so 5.0 or "5" in the manifest throws instead of being truncated or
     * coerced.
     */
    private fun number(objectValue: JSONObject, key: String): Long {
        val value = objectValue.get(key)
        require(value is Int || value is Long) { "Invalid release number" }
        return value.toLong()
    }

    /**
     * Turns one manifest entry into a KioskRelease; a missing key or wrong type throws, which work
     * turns into a rejected call. It needs one to four ABIs and a minimumSdk of at least 24.
     */
    private fun parse(objectValue: JSONObject): KioskRelease {
        // Accepts only real JSON strings, no coerced numbers or booleans.
        fun string(key: String): String {
            val value = objectValue.get(key)
            require(value is String)
            return value
        }

        val abiArray = objectValue.getJSONArray("abis")
        require(abiArray.length() in 1..4)
        val minimumSdk = number(objectValue, "minimumSdk")
        require(minimumSdk in 24..Int.MAX_VALUE)
        return KioskRelease(
            packageName = string("packageName"),
            channel = string("channel"),
            versionName = string("versionName"),
            versionCode = number(objectValue, "versionCode"),
            minimumSdk = minimumSdk.toInt(),
            abis = (0 until abiArray.length()).map { abiArray.getString(it) }.toSet(),
            apkUrl = string("apkUrl"),
            sha256 = string("sha256"),
            sizeBytes = number(objectValue, "sizeBytes"),
            notes = string("notes")
        )
    }

    /**
     * Returns the release when KioskUpdatePolicy accepts it for this feed, package, channel,
     * installed version, SDK and ABIs, otherwise null; callers treat null as no usable update.
     */
    private fun validate(release: KioskRelease): KioskRelease? =
        KioskUpdatePolicy.validate(
            release = release,
            feed = feed,
            packageName = context.packageName,
            channel = channel,
            currentVersion = version(packageInfo()),
            sdk = Build.VERSION.SDK_INT,
            deviceAbis = deviceAbis
        )

    /**
     * The raw manifest entry is stored, so every read parses it again under the same strict rules.
     */
    private fun stored(): KioskRelease? = prefs.getString("release", null)?.let { parse(JSONObject(it)) }

    /**
     * The name combines versionCode with the first 12 hash characters, so version 42 becomes
     * update-42- plus those characters plus .apk, and two builds of one version get different
     * files. It throws if external storage is unavailable.
     */
    private fun file(release: KioskRelease): File {
        val folder = File(requireNotNull(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)), "kiosk-updater")
        require(folder.isDirectory || folder.mkdirs()) { "Update storage unavailable" }
        return File(folder, "update-${release.versionCode}-${release.sha256.take(12)}.apk")
    }

    /**
     * Lists every download visible to this app and keeps those the policy matches by local
     * destination file or by the release's APK URL; distinct drops ids matched both ways.
     */
    private fun ownedDownloads(release: KioskRelease): List<Long> {
        val pending = mutableListOf<KioskPendingDownload>()
        downloads.query(DownloadManager.Query())?.use { cursor ->
            while (cursor.moveToNext()) {
                pending.add(
                    KioskPendingDownload(
                        id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)),
                        localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)),
                        sourceUrl = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)),
                        title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE))
                    )
                )
            }
        }
        return (
            KioskUpdatePolicy.ownedDownloadIds(Uri.fromFile(file(release)).toString(), pending.map { it.id to it.localUri }) +
                KioskUpdatePolicy.pendingDownloadIds(release.apkUrl, pending)
        ).distinct()
    }

    /**
     * Removes matching downloads, deletes the local file and forgets the remembered id, so the
     * next download starts clean.
     */
    private fun forgetDownload(release: KioskRelease) {
        val ids = ownedDownloads(release)
        if (ids.isNotEmpty()) {
            downloads.remove(*ids.toLongArray())
        }
        file(release).delete()
        prefs.edit().remove("downloadId").apply()
    }

    /**
     * Release fields and progress are added only when a release is given; "idle", "current" and
     * the install results carry the status alone.
     */
    private fun view(status: String, release: KioskRelease? = null, progress: Int = 0) =
        JSObject().apply {
            put("status", status)
            release?.let {
                put("versionCode", it.versionCode)
                put("versionName", it.versionName)
                put("notes", it.notes)
                put("sizeBytes", it.sizeBytes)
                put("progress", progress)
            }
        }

    /**
     * Cheap checks run first: process bitness, then whether the release is still valid, then the
     * archive is parsed. ABIs come from the second path segment of lib/<abi>/name.so entries, so
     * an APK without native libraries gives an empty set. Any failed check throws.
     */
    private fun verify(release: KioskRelease) {
        require(android.os.Process.is64Bit()) { "64-bit Android is required" }
        requireNotNull(validate(release)) { "Update is no longer newer" }
        val apk = file(release)
        val candidate = packageInfo(apk.absolutePath)
        val archiveAbis =
            ZipFile(apk).use { zip ->
                zip.entries().asSequence()
                    .map { it.name }
                    .filter { it.startsWith("lib/") && it.endsWith(".so") }
                    .map { it.split('/')[1] }
                    .toSet()
            }
        KioskUpdatePolicy.verify(
            file = apk,
            release = release,
            apk =
                KioskApkIdentity(
                    packageName = candidate.packageName,
                    versionCode = version(candidate),
                    minimumSdk = requireNotNull(candidate.applicationInfo).minSdkVersion,
                    signers = signers(candidate),
                    abis = archiveAbis
                ),
            installedSigners = signers(packageInfo()),
            currentVersion = version(packageInfo()),
            sdk = Build.VERSION.SDK_INT,
            deviceAbis = deviceAbis
        )
    }

    /**
     * Order matters: a stored release no newer than the installed app is cleared first, so a
     * finished install reads as "current". More than one matching download is reported as failed
     * instead of picking one.
     */
    private fun currentStatus(): JSObject {
        if (feed.isBlank()) return view("disabled")
        val release = stored() ?: return view("idle")
        if (release.versionCode <= version(packageInfo())) {
            forgetDownload(release)
            prefs.edit().remove("release").apply()
            return view("current")
        }
        // Throws, and so rejects the call, if the stored release no longer passes policy.
        require(validate(release) != null)
        val ownedIds = ownedDownloads(release)
        if (ownedIds.size > 1) {
            return view("failed", release).put("message", "Interrupted update downloads need a retry.")
        }
        val id = ownedIds.singleOrNull()
        if (id != null) {
            // Saves the id again when the download was found by file or URL and not by the
            // remembered id.
            if (prefs.getLong("downloadId", -1L) != id) {
                prefs.edit().putLong("downloadId", id).commit()
            }
            return downloads.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
                if (!cursor.moveToFirst()) return@use view("failed", release)
                val localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                // A null local URI is allowed because it may not be set yet; a download writing to
                // any other file is rejected.
                require(localUri == null || localUri == Uri.fromFile(file(release)).toString()) {
                    "Invalid update download destination"
                }
                val state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val bytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                when (state) {
                    // Only a download that also passes full verification is "ready" at 100; a
                    // verification error becomes a failed status with a message instead of a
                    // rejected call.
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        try {
                            verify(release)
                            view("ready", release, 100)
                        } catch (_: Exception) {
                            view("failed", release).put("message", "Update verification failed. Retry the download or contact your administrator.")
                        }
                    }
                    // Progress is capped at 99 until success; 5,000,000 of 10,000,000 bytes gives
                    // 50, and a negative byte count counts as 0.
                    DownloadManager.STATUS_PAUSED -> view("paused", release, ((bytes.coerceAtLeast(0L) * 100) / release.sizeBytes).coerceIn(0, 99).toInt())
                    DownloadManager.STATUS_FAILED -> view("failed", release, ((bytes.coerceAtLeast(0L) * 100) / release.sizeBytes).coerceIn(0, 99).toInt())
                    else -> view("downloading", release, ((bytes.coerceAtLeast(0L) * 100) / release.sizeBytes).coerceIn(0, 99).toInt())
                }
            } ?: view("failed", release)
        }
        // No download matched, so the release is ready to be downloaded.
        return view("available", release)
    }

    /**
     * Fetches the manifest, keeps at most one valid entry for this package, stores or clears it
     * and returns currentStatus.
     */
    private fun fetchRelease(): JSObject {
        // The policy check on the feed runs before any connection is opened; if it throws, no
        // request is made.
        KioskUpdatePolicy.https(feed)
        val connection = URL(feed).openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx response fails the 200 check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache")
            require(connection.responseCode == 200) { "Release service unavailable" }
            // An unknown length is reported as -1 and passes here; the read loop enforces the
            // limit instead.
            require(connection.contentLengthLong <= 65_536) { "Release manifest too large" }
            val payload = connection.inputStream.use { source ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4_096)
                // Reading stops once more than 65,536 bytes are buffered, overshooting by at most
                // one 4,096-byte read, and the check after the loop rejects that.
                while (output.size() <= 65_536) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            require(payload.size <= 65_536) { "Release manifest too large" }
            val manifest = JSONObject(payload.toString(Charsets.UTF_8))
            require(number(manifest, "schemaVersion") == 1L)
            val releases = manifest.getJSONArray("releases")
            // An empty list is allowed and ends as "current".
            require(releases.length() in 0..2)
            var candidate: KioskRelease? = null
            val parsedReleases = (0 until releases.length()).map { releases.getJSONObject(it) }
            // optString gives an empty string when packageName is missing, so such entries are
            // skipped rather than failing.
            val matches = parsedReleases.filter { it.optString("packageName") == context.packageName }
            require(matches.size <= 1) { "Duplicate release metadata" }
            matches.singleOrNull()?.let {
                candidate = parse(it)
                if (validate(candidate) == null) candidate = null
            }
            // A previously stored release that differs from the new candidate, including when no
            // candidate remains, loses its downloads and file.
            stored()?.takeIf { it != candidate }?.let { forgetDownload(it) }
            if (candidate == null) {
                prefs.edit().remove("release").apply()
                return view("current")
            }
            // The raw JSON entry is stored, not the parsed object, so stored() parses it again.
            prefs.edit().putString("release", matches.single().toString()).apply()
            return currentStatus()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Runs operation on the worker and maps any exception to one generic rejection; foreground is
     * checked when the task starts, not when it is queued.
     */
    private fun work(call: PluginCall, operation: () -> JSObject) {
        worker.execute {
            try {
                require(foreground) { "Open Kiosk to manage updates" }
                call.resolve(operation())
            } catch (_: Exception) {
                call.reject("Could not manage the update. Check your connection or contact your administrator.")
            }
        }
    }

    @PluginMethod
    fun status(call: PluginCall) = work(call) { currentStatus() }

    @PluginMethod
    fun check(call: PluginCall) =
        work(call) {
            val status = currentStatus()
            // An active or finished download is left alone, since fetchRelease could forget it.
            if (feed.isBlank() || status.getString("status") in listOf("downloading", "paused", "ready")) {
                status
            } else {
                fetchRelease()
            }
        }

    @PluginMethod
    fun download(call: PluginCall) =
        work(call) {
            // A stored release from an earlier check is required.
            val release = requireNotNull(stored()) { "Check for an update first" }
            require(validate(release) != null)
            val status = currentStatus()
            if (status.getString("status") in listOf("downloading", "paused", "ready")) {
                status
            } else {
                // Clears leftover downloads and the old file before enqueueing, so DownloadManager
                // writes to a fresh destination.
                forgetDownload(release)
                val request =
                    DownloadManager.Request(release.apkUrl.toUri())
                        .setDestinationUri(Uri.fromFile(file(release)))
                        .setTitle(KioskUpdatePolicy.DOWNLOAD_TITLE)
                        .setDescription("Downloading version ${release.versionName}")
                        .setMimeType("application/vnd.android.package-archive")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                        .setAllowedOverMetered(true)
                        .setAllowedOverRoaming(false)
                // commit writes the id synchronously before currentStatus runs.
                prefs.edit().putLong("downloadId", downloads.enqueue(request)).commit()
                currentStatus()
            }
        }

    @PluginMethod
    fun install(call: PluginCall) {
        // The flag is claimed before queueing, so two quick taps cannot open two screens; every
        // failure path below clears it.
        if (!installPending.compareAndSet(false, true)) {
            call.reject("An update screen is already open.")
            return
        }
        worker.execute {
            try {
                require(foreground)
                val release = requireNotNull(stored())
                // Verification parses and hashes the APK, so it runs on the worker before
                // switching to the main thread.
                verify(release)
                activity.runOnUiThread {
                    try {
                        // Checked again because the activity may have paused while verification
                        // ran.
                        require(foreground)
                        try {
                            // Lock task mode is left so the installer or settings screen can
                            // appear.
                            activity.stopLockTask()
                        } catch (_: Exception) {
                            // Lock task may not be active; continue with the installer.
                        }
                        // Before O there is no per-app install permission, so the installer opens
                        // directly.
                        val permissionRequired =
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                !context.packageManager.canRequestPackageInstalls()
                        val intent = if (permissionRequired) {
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:${context.packageName}".toUri())
                        } else {
                            Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                                // The APK is shared through FileProvider under the packageName +
                                // ".updater" authority, with read access granted to the installer.
                                setData(
                                    FileProvider.getUriForFile(
                                        context,
                                        "${context.packageName}.updater",
                                        file(release)
                                    )
                                )
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                // Asks the installer to report a result code back to
                                // updateReturned.
                                putExtra(Intent.EXTRA_RETURN_RESULT, true)
                            }
                        }
                        installingPermission = permissionRequired
                        startActivityForResult(call, intent, "updateReturned")
                    } catch (_: Exception) {
                        installPending.set(false)
                        call.reject("Android could not open the update installer. Your saved data is unchanged.")
                    }
                }
            } catch (_: Exception) {
                installPending.set(false)
                call.reject("Update verification failed. Download a valid update before installing.")
            }
        }
    }

    /**
     * Clears the pending flag; after the permission screen it reports "permission" whatever the
     * result code, so the web layer can call install again.
     */
    @ActivityCallback
    fun updateReturned(call: PluginCall?, result: ActivityResult) {
        installPending.set(false)
        call?.resolve(
            view(
                when {
                    installingPermission -> "permission"
                    result.resultCode == Activity.RESULT_CANCELED -> "cancelled"
                    else -> "returned"
                }
            )
        )
    }

    override fun handleOnPause() {
        // Cleared before super so work queued during the pause is refused.
        foreground = false
        super.handleOnPause()
    }

    override fun handleOnResume() {
        super.handleOnResume()
        // Set only after super has finished resuming.
        foreground = true
    }

    override fun handleOnDestroy() {
        // Queued work is discarded and the running task interrupted once the plugin is destroyed.
        worker.shutdownNow()
        super.handleOnDestroy()
    }
}
