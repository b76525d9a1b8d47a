/*
 * Builds a timestamped diagnostic trail for one ad request. It logs each code and saves the recent
 * trail to SharedPreferences under "last", where the companion dialog reads it back. Each instance
 * starts with a REQUEST entry that carries the SDK level. A newer instance overwrites the saved
 * report of an older one.
 */
package com.bridador.tv

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log

class AdDiagnostics(context: Context, private val kind: String) {
    private val prefs = context.getSharedPreferences("ad_diagnostics", Context.MODE_PRIVATE)
    /**
     * Monotonic time, so entry offsets are not affected by changes to the wall clock.
     */
    private val started = SystemClock.elapsedRealtime()
    private val entries = mutableListOf<String>()

    init { record("REQUEST ANDROID_${Build.VERSION.SDK_INT}") }

    /**
     * Synchronized so that concurrent callers append to entries and build the report one at a
     * time.
     */
    @Synchronized
    fun record(code: String) {
        val elapsed = SystemClock.elapsedRealtime() - started
        entries.add("$elapsed ms: $code")
        // The whole list is kept, but only the last 16 entries are saved. With 20 entries, for
        // example, entries 5 to 20 are written.
        val report = kind + "\n" + entries.takeLast(16).joinToString(separator = "\n")
        prefs.edit().putString("last", report).apply()
        Log.i("TvAdReport", "$kind $code")
    }

    companion object {
        fun show(context: Context) {
            val prefs = context.getSharedPreferences("ad_diagnostics", Context.MODE_PRIVATE)
            // The placeholder text appears only when no diagnostics instance has saved a report
            // yet.
            val report = prefs.getString("last", "هنوز درخواستی ثبت نشده است. ابتدا یک فیلم پخش کنید.")
            val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            AlertDialog.Builder(context)
                .setTitle("گزارش تبلیغ — $version")
                .setMessage("پس از تلاش برای پخش فیلم، این گزارش را برای پشتیبانی بفرستید.\n\n$report")
                .setPositiveButton("بستن", null)
                .show()
        }
    }
}
