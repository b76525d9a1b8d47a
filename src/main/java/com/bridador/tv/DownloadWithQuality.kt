/*
 * Shows a wait dialog, stored in downloadDialog, while downloads.add suspends to register the
 * title at heights[quality]. The dialog's button and its cancel listener both cancel
 * downloadPreparation. On success the downloads screen opens, and other failures show a toast. The
 * finally block dismisses the dialog on every path.
 */
package com.bridador.tv

import android.app.AlertDialog
import android.widget.Toast
import java.util.concurrent.CancellationException
import org.json.JSONObject

// دانلود با کیفیت انتخاب‌شده؛ در این مدت پنجرهٔ انتظار نشان داده می‌شود
// و انصراف کاربر کار آماده‌سازی دانلود را لغو می‌کند.
internal suspend fun MainActivity.downloadWithQuality(
    downloads: OfflineDownloads,
    request: PlaybackRequest,
    detail: JSONObject,
    data: JSONObject,
    stream: JSONObject,
    heights: List<Int>,
    quality: Int,
)
{
    val dialog = AlertDialog
        .Builder(this)
        .setMessage("در حال آماده‌سازی دانلود…")
        .setNegativeButton("انصراف") { _, _ ->
            downloadPreparation?.cancel()
        }
        .create()
        .apply {
            setOnCancelListener { downloadPreparation?.cancel() }
        }
    downloadDialog = dialog
    dialog.show()
    try
    {
        // An out-of-range quality makes heights[quality] throw. That exception is caught below and
        // reported with the toast.
        downloads.add(request, detail, data, stream, heights[quality])
        dialog.dismiss()
        showDownloads()
    }
    catch (e: CancellationException)
    {
        // Rethrown so coroutine cancellation propagates rather than being reported as a failed
        // download.
        throw e
    }
    catch (_: Exception)
    {
        Toast.makeText(
            this,
            "دانلود شروع نشد. اتصال و فضای خالی حافظه را بررسی و دوباره تلاش کنید.",
            Toast.LENGTH_LONG,
        ).show()
    }
    finally
    {
        dialog.dismiss()
    }
}
