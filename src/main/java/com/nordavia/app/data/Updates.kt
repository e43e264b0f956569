package com.nordavia.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.nordavia.app.BuildConfig
import com.nordavia.app.download.Downloader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The app updates itself: the server names the newest [Release], the APK is downloaded into the
 * cache and handed to the system installer through the FileProvider.
 */
object Updates {

    /** The newest release when it is newer than this build; null when there is none or the check fails. */
    suspend fun check(): Release? = withContext(Dispatchers.IO) {
        val req = Api.request("${Api.siteBase}/app/update").get().build()
        runCatching {
            Api.media.newCall(req).execute().use { r ->
                if (r.code != 200) return@use null
                val o = JSONObject(r.body?.string().orEmpty())
                Release(
                    versionCode = o.optInt("version_code"),
                    versionName = o.optString("version_name"),
                    notes = o.optString("notes"),
                    sizeBytes = o.optLong("size_bytes"),
                    url = o.optString("url"),
                ).takeIf { it.versionCode > BuildConfig.VERSION_CODE && it.url.isNotBlank() }
            }
        }.getOrNull()
    }

    /** Whether this app may hand an APK to the installer ("install unknown apps"). */
    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /** Opens the system page where the user allows this app to install updates. */
    fun openInstallPermission(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Downloads [release] with progress (0..1) and opens the installer. Throws a message fit to show the user. */
    suspend fun downloadAndInstall(context: Context, release: Release, onProgress: (Float) -> Unit) {
        val apk = File(context.cacheDir, "update-${release.versionCode}.apk")
        withContext(Dispatchers.IO) {
            Downloader().fetch(release.url, apk) { p ->
                val total = if (p.total > 0) p.total else release.sizeBytes
                if (total > 0) onProgress((p.bytes.toFloat() / total).coerceIn(0f, 1f))
            }
        }
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", apk)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
