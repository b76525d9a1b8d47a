/*
 * Builds three right-to-left AlertDialog forms for user lists: one creates or edits a list, one
 * adds a single title to any of the user's lists, and one searches titles to add to a given list.
 * Each dialog makes its own coroutine scope whose SupervisorJob is a child of the caller's Job,
 * runs its requests there, and cancels that scope on dismiss. Responses pass through data and
 * failures become text through error. The picker opens edit to make a new list, reloads from page
 * 1 when that save succeeds, and dismisses the editor when it closes.
 */
package com.bridador.tv

import android.app.AlertDialog
import android.content.DialogInterface
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

object UserListForms {
    /**
     * Single-line input styled from the TvUi receiver; the label is both hint and content
     * description, length is capped at limit (120 unless given), and the border takes the accent
     * colour only while focused.
     */
    private fun TvUi.field(label: String, value: String = "", limit: Int = 120) = EditText(activity).apply {
        hint = label; contentDescription = label; setText(value); typeface = regular; textSize = 15f
        setTextColor(this@field.foreground); setHintTextColor(muted)
        background = shape(ink, border, 9); setPadding(dp(12), dp(12), dp(12), dp(12))
        filters = arrayOf(InputFilter.LengthFilter(limit)); isSingleLine = true
        setOnFocusChangeListener { _, focused -> background = shape(ink, if (focused) accent else border, 9) }
    }
    private fun TvUi.body() = column().apply { layoutDirection = View.LAYOUT_DIRECTION_RTL; setPadding(dp(20), dp(14), dp(20), dp(14)) }
    /**
     * Shows before touching the window, then forces RTL on the decor view and keeps the soft
     * keyboard hidden. Width is ui.dp(560) unless the screen width minus ui.dp(80) is smaller;
     * height wraps content.
     */
    private fun AlertDialog.show(ui: TvUi) {
        show(); window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_RTL; window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        window?.setLayout(ui.dp(560).coerceAtMost(ui.activity.resources.displayMetrics.widthPixels - ui.dp(80)), ViewGroup.LayoutParams.WRAP_CONTENT)
    }
    fun data(api: JSONObject) = UserListPayload.data(api)
    /**
     * Falls back to a fixed retry message when the exception message is null or only whitespace,
     * so the error line is never blank.
     */
    fun error(e: Exception) = e.message?.takeIf { it.isNotBlank() } ?: "انجام نشد. دوباره تلاش کنید."
    /**
     * With initial null this creates a list by POST to user-lists; otherwise it PATCHes
     * user-lists/{id of initial}. A given title adds its type and id to the same payload. onSaved
     * gets the parsed data only after a successful save.
     */
    fun edit(activity: ComponentActivity, parent: CoroutineScope, api: Api, initial: JSONObject? = null, title: JSONObject? = null, onSaved: (JSONObject) -> Unit): AlertDialog {
        val ui = TvUi(activity); val session = AuthSession(activity)
        // Own child scope: closing the dialog cancels its requests without cancelling the parent.
        val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
        val name = ui.field("نام لیست", initial?.optString("name") ?: "")
        val description = ui.field(
            "توضیح لیست (اختیاری)",
            initial?.optString("description").takeUnless { it == "null" } ?: "",
            1500,
        )
        val public = CheckBox(activity).apply {
            text = "عمومی؛ همه بتوانند لیست را ببینند"; typeface = ui.regular; textSize = 12f
            // Checked only when the existing visibility is exactly "public"; a new list starts
            // private.
            setTextColor(ui.foreground); isChecked = initial?.optString("visibility") == "public"
        }
        val privateNote = ui.text(
            "لیست خصوصی فقط برای پروفایل فعال است. با انتشار عمومی، نام و عکس «${session.profileName()}» کنار لیست نمایش داده می‌شود.",
            11f,
            ui.muted,
        )
        val err = ui.text("", 12f, ui.accent).also { it.visibility = View.GONE }
        val body = ui.body().apply {
            addView(name, ui.lp(-1, -2)); addView(description, ui.lp(-1, -2).apply { topMargin = ui.dp(12) })
            addView(public, ui.lp(-1, -2).apply { topMargin = ui.dp(8) }); addView(privateNote, ui.lp(-1, -2)); addView(err, ui.lp(-1, -2))
        }
        val dialog = AlertDialog.Builder(activity).setTitle(if (initial == null) "ساخت لیست" else "ویرایش لیست").setView(ScrollView(activity).apply { addView(body) })
            .setNegativeButton("انصراف", null).setPositiveButton("ذخیره", null).create()
        // The click listener is replaced after showing so that a failed save keeps the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val listName = name.text.toString().trim()
                // A trimmed name under 2 characters sets an error on the field and sends nothing.
                if (listName.length < 2) return@setOnClickListener name.setError("حداقل ۲ نویسه وارد کنید")
                // Without a session token, the message goes to the error line and the dialog stays
                // open.
                val token = session.current()?.token ?: return@setOnClickListener run {
                    err.text = "ابتدا وارد حساب شوید."; err.visibility = View.VISIBLE
                }
                val payload = JSONObject().put("name", listName).put("description", description.text.toString().trim())
                    .put("visibility", if (public.isChecked) "public" else "private")
                if (title != null) payload.put("type", title.optString("type")).put("id", title.optString("id"))
                // Both buttons stay disabled while the request runs, so the save cannot be sent
                // twice; the catch below re-enables them.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                err.text = "در حال ذخیره…"; err.visibility = View.VISIBLE
                scope.launch { try {
                    val response = if (initial == null) api.post("user-lists", payload, token)
                    else api.patch("user-lists/${initial.optString("id")}", payload, token)
                    // If the dialog was dismissed during the request, the scope is cancelled and
                    // ensureActive throws, so onSaved is skipped; the CancellationException catch
                    // rethrows it instead of showing it as an error.
                    val saved = data(response); ensureActive(); dialog.dismiss(); onSaved(saved)
                } catch (cause: CancellationException) { throw cause } catch (cause: Exception) {
                    err.text = error(cause); dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
                } }
            }
        }
        // Dismissing by any route cancels this dialog's requests only, leaving the parent scope
        // running.
        dialog.setOnDismissListener { scope.cancel() }
        dialog.show(ui); return dialog
    }
    fun picker(activity: ComponentActivity, parent: CoroutineScope, api: Api, title: JSONObject): AlertDialog {
        val ui = TvUi(activity); val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
        val token = AuthSession(activity).current()?.token
        val list = ui.column(); val err = ui.text("", 12f, ui.muted)
        // page starts at 1 and, together with loadJob and editor, is shared by the nested closures
        // below.
        var page = 1; var loadJob: Job? = null; var editor: AlertDialog? = null
        // Cancels any earlier load and clears the list first, so quick paging or retrying never
        // appends two result sets.
        fun load() { loadJob?.cancel(); list.removeAllViews(); err.text = "در حال دریافت…"
            loadJob = scope.launch { try {
                // Passing the title's type and id lets each returned list carry contains_title for
                // this title.
                val data = data(api.get("user-lists/mine?page=$page&kind=${title.optString("type")}&title=${title.optString("id")}", token))
                // On success the status line shows the profile name, or becomes empty when none is
                // returned.
                ensureActive(); err.text = data.optJSONObject("profile")?.optString("name") ?: ""
                val items = UserListPayload.items(data)
                if (items.isEmpty()) list.addView(ui.text("هنوز لیستی نساخته‌ای. اولین لیستت را بساز.", 12f, ui.muted), ui.lp(-1, -2))
                items.forEach { item -> val added = item.optBoolean("contains_title")
                    // Lists already holding the title get the "saved" icon and a disabled button;
                    // others show public or private.
                    val button = ui.action("${item.optString("name")} · ${if (added) "اضافه شده" else if (item.optString("visibility") == "public") "عمومی" else "خصوصی"}", if (added) "saved" else "plus") {}
                    button.isEnabled = !added; button.setOnClickListener { button.isEnabled = false; scope.launch { try {
                        api.post("user-lists/${item.optString("id")}/items", JSONObject().put("type", title.optString("type")).put("id", title.optString("id")), token)
                        // A successful add reloads the current page so the new contains_title
                        // state is shown; a failure re-enables the button.
                        ensureActive(); load() } catch (cause: CancellationException) { throw cause } catch (cause: Exception) { err.text = error(cause); button.isEnabled = true } } }
                    list.addView(button, ui.lp(-1, 48).apply { bottomMargin = ui.dp(8) }) }
                // "Previous" appears only from page 2 on, and "Next" only when
                // UserListPayload.next finds a following page.
                val pages = ui.row(); if (page > 1) pages.addView(ui.action("قبلی") { page--; load() }, ui.lp(0, 44).apply { weight = 1f })
                if (UserListPayload.next(data) != null) pages.addView(ui.action("بعدی") { page++; load() }, ui.lp(0, 44).apply { weight = 1f })
                list.addView(pages, ui.lp(-1, -2))
            } catch (cause: CancellationException) { throw cause } catch (cause: Exception) { err.text = error(cause); list.addView(ui.action("تلاش دوباره") { load() }, ui.lp(-1, 44)) } } }
        val dialog = AlertDialog.Builder(activity).setTitle("افزودن به لیست‌های من").setView(ScrollView(activity).apply { addView(ui.body().apply {
            // The editor uses this dialog's scope as its parent, so cancelling the picker also
            // cancels editor requests; a successful save goes back to page 1.
            addView(ui.action("ساخت لیست جدید", "plus", true) { editor = edit(activity, scope, api, title = title) { page = 1; load() } }, ui.lp(-1, 46))
            addView(err, ui.lp(-1, -2).apply { topMargin = ui.dp(10); bottomMargin = ui.dp(12) }); addView(list, ui.lp(-1, -2))
        }) }).setNegativeButton("بستن", null).create()
        // load runs only after the dialog is shown; dismissing closes any open editor before
        // cancelling requests.
        dialog.setOnDismissListener { editor?.dismiss(); scope.cancel() }; dialog.show(ui); load(); return dialog
    }
    /**
     * Adds search results to the list with this id and calls onChanged after each successful add,
     * leaving the dialog open.
     */
    fun search(activity: ComponentActivity, parent: CoroutineScope, api: Api, id: String, onChanged: () -> Unit): AlertDialog {
        val ui = TvUi(activity); val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
        val token = AuthSession(activity).current()?.token
        val query = ui.field("نام فیلم یا سریال"); val results = ui.column(); val message = ui.text("", 12f, ui.muted)
        var searchJob: Job? = null
        val dialog = AlertDialog.Builder(activity).setTitle("افزودن فیلم و سریال").setView(ScrollView(activity).apply { addView(ui.body().apply {
            addView(query, ui.lp(-1, -2)); addView(ui.action("جستجو", "search", true) {
                if (query.text.toString().trim().length < 2) return@action query.setError("حداقل ۲ نویسه")
                // A new search cancels the previous one and clears old rows, so late results from
                // an earlier query cannot mix in.
                searchJob?.cancel(); results.removeAllViews(); message.text = "در حال جستجو…"
                searchJob = scope.launch { try {
                    // The trimmed query is passed through UserListPayload.encode before it goes
                    // into the URL.
                    val titles = UserListPayload.items(data(api.get("user-lists/titles/search?q=${UserListPayload.encode(query.text.toString().trim())}", token)))
                    ensureActive(); message.text = if (titles.isEmpty()) "اثری پیدا نشد." else "فیلم یا سریال را انتخاب کنید."
                    titles.forEach { title -> val row = ui.row()
                        row.addView(ui.image(ui.poster(title)), ui.lp(45, 68))
                        row.addView(ui.text(title.optString("name"), 12f, ui.foreground, true), ui.lp(0, -2).apply { weight = 1f; marginStart = ui.dp(8); marginEnd = ui.dp(6) })
                        // Each add button disables itself; on success it is relabelled and stays
                        // disabled, while on failure the message line shows the error and the
                        // button is enabled again.
                        row.addView(ui.action("افزودن", "plus") {}.also { button -> button.setOnClickListener { button.isEnabled = false; scope.launch { try {
                            api.post("user-lists/$id/items", JSONObject().put("type", title.optString("type")).put("id", title.optString("id")), token)
                            ensureActive(); button.text = "اضافه شد"; onChanged() } catch (cause: CancellationException) { throw cause } catch (cause: Exception) { message.text = error(cause); button.isEnabled = true } } } }, ui.lp(90, 44))
                        results.addView(row, ui.lp(-1, -2).apply { topMargin = ui.dp(10) }) }
                } catch (cause: CancellationException) { throw cause } catch (cause: Exception) { message.text = error(cause) } } }, ui.lp(-1, 46).apply { topMargin = ui.dp(10) })
            addView(message, ui.lp(-1, -2).apply { topMargin = ui.dp(10) }); addView(results, ui.lp(-1, -2))
        }) }).setNegativeButton("بستن", null).create()
        // Closing cancels any search or add that is still in flight.
        dialog.setOnDismissListener { scope.cancel() }; dialog.show(ui); return dialog
    }
}
