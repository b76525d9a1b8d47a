/*
 * Downloads an offered APK, verifies its SHA-256 and installs it. download streams the file on the
 * IO dispatcher with progress reports and deletes it on any failure. The resulting file can go to
 * install, which commits a PackageInstaller session whose outcome arrives as an INSTALL_ACTION
 * broadcast, or to view, which opens the system installer through a FileProvider URI.
 */
package com.bridador.tv

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import okhttp3.Request

private const val INSTALL_ACTION = "com.bridador.tv.action.INSTALL_STATUS"

/** Fetches, checks and installs an offered update of the app. */
object ApkUpdate {
    /**
     * A call timeout of 0 means OkHttp sets no overall deadline, so a long download is not cut off
     * midway.
     */
    private val client by lazy { NetworkClients.base.newBuilder().callTimeout(0, TimeUnit.SECONDS).build() }

    /** Downloads the offer into [dir], reporting 0–100; a wrong SHA-256 or a failed answer leaves no file and throws. */
    suspend fun download(dir: File, offer: UpdateOffer, onProgress: (Int) -> Unit): File =
        withContext(Dispatchers.IO) {
            dir.mkdirs()
            // Example: versionCode 135 writes "update-135.apk", replacing any earlier file of that
            // name.
            val target = File(dir, "update-${offer.versionCode}.apk")
            val call = client.newCall(Request.Builder().url(offer.downloadUrl).build())
            // Cancelling or failing the coroutine cancels the HTTP call, which ends the blocking
            // read.
            currentCoroutineContext()[Job]?.invokeOnCompletion { if (it != null) call.cancel() }
            val digest = MessageDigest.getInstance("SHA-256")
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Update download failed (${response.code})")
                    val body = response.body ?: throw IOException("Empty update")
                    // When the server gives no length (-1) or 0, the offer's size is used; if both
                    // are unknown, no progress is reported until the final 100.
                    val total = body.contentLength().takeIf { it > 0 } ?: offer.size
                    var done = 0L
                    body.byteStream().use { input -> target.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer); if (read < 0) break
                            output.write(buffer, 0, read); digest.update(buffer, 0, read); done += read
                            // Example: 5 MiB of 20 MiB gives 25. coerceIn keeps the value at 100
                            // if more bytes arrive than expected.
                            if (total > 0) onProgress((done * 100 / total).toInt().coerceIn(0, 100))
                        }
                    } }
                }
                // The digest is lowercase hex, and the comparison ignores case.
                val sum = digest.digest().joinToString("") { "%02x".format(it) }
                if (!sum.equals(offer.sha256, ignoreCase = true)) throw SecurityException("Update checksum mismatch")
                onProgress(100)
                target
            } catch (e: Throwable) {
                // Throwable also covers cancellation, so a partial file never survives.
                target.delete(); throw e
            }
        }

    /** Installs through a PackageInstaller session whose result comes back as the INSTALL_ACTION broadcast. */
    fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val session = installer.openSession(installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)))
        session.use {
            // fsync makes sure the bytes are written to the session before commit.
            it.openWrite("update.apk", 0, apk.length()).use { out -> apk.inputStream().use { input -> input.copyTo(out) }; it.fsync(out) }
            // From API 31 a PendingIntent must state its mutability; it is mutable so the
            // installer can add status extras.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            // setPackage keeps the status broadcast inside this app.
            val status = PendingIntent.getBroadcast(context, 0, Intent(INSTALL_ACTION).setPackage(context.packageName), flags)
            it.commit(status.intentSender)
        }
    }

    /** Opens the system installer on the file; throws when there is none. */
    fun view(activity: ComponentActivity, apk: File) {
        // getUriForFile throws when no provider with this authority covers the file.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
        // The read grant lets the installer open the content URI.
        activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
