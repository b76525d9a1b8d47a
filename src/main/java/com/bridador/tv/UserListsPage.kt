/*
 * Shows a TV screen that is either a directory of user lists, with tabs, search, sorting and
 * paging, or the detail of one list, chosen by whether state.listId is null. reload cancels any
 * earlier request, shows a loading line, fetches JSON on the work scope, rebuilds root through
 * directory or detail, then restoreFocus moves focus to the view whose tag equals state.focusId.
 * Click handlers change the shared UserListsState (tab, page, query, sort, creator, focusId) and
 * call reload, so that state decides both what is fetched and what gets focus back. Writes go
 * through mutate, which the busy and disposed flags guard. Open dialogs are tracked so dispose can
 * dismiss them and cancel the scope.
 */
package com.bridador.tv

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.text.InputFilter
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class UserListsPage(
    internal val activity: ComponentActivity,
    parent: CoroutineScope,
    internal val api: Api,
    internal val state: UserListsState,
    private val onBack: () -> Unit,
    private val onNav: (String) -> Unit,
    internal val onOpen: (String) -> Unit,
    private val onTitle: (JSONObject) -> Unit,
    private val onCreator: (String) -> Unit,
    private val onLogin: () -> Unit
) {
    private val ui = TvUi(activity); private val session = AuthSession(activity)
    /**
     * Uses a SupervisorJob that is a child of the parent's Job, so cancelling the parent also
     * cancels this scope. A failing child coroutine does not cancel its siblings or the parent,
     * and dispose cancels only this page's work.
     */
    private val work = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    /**
     * request holds the current load so reload can cancel it. busy blocks overlapping mutations
     * and is cleared again by reload. disposed stops posted focus work and new mutations after
     * dispose.
     */
    private var request: Job? = null; internal var busy = false; private var disposed = false
    /**
     * root is a single RTL column reused across every rebuild; reset clears its children rather
     * than replacing it.
     */
    private val root = ui.column().apply { layoutDirection = View.LAYOUT_DIRECTION_RTL; setPadding(ui.dp(28), ui.dp(17), ui.dp(28), ui.dp(18)); setBackgroundColor(ui.ink) }
    /**
     * Fallback focus target chosen while a screen is built; reset sets it back to null.
     */
    private var defaultFocus: View? = null
    private val dialogs = mutableListOf<AlertDialog>()

    /**
     * The first call shows the content inside the navigation shell under the "user-lists" key,
     * then starts the first load.
     */
    fun show() {
        ImageTransport.install(activity)
        activity.setContentView(TvNavigationShell(activity, root, "user-lists", onNav))
        reload()
    }
    fun back() = onBack()
    /**
     * Iterates over a copy because the share dialog's dismiss listener removes itself from
     * dialogs, which would otherwise change the list during iteration.
     */
    fun dispose() { disposed = true; dialogs.toList().forEach { it.dismiss() }; dialogs.clear(); work.cancel() }
    /**
     * Null when there is no session; callers use this to send login-only actions to onLogin.
     */
    internal fun token() = session.current()?.token

    /**
     * Every screen starts here, and the back action is tagged "user-lists-back" so restoreFocus
     * can fall back to it last.
     */
    private fun reset(title: String) {
        root.removeAllViews(); defaultFocus = null
        root.addView(ui.row().apply {
            addView(ui.text(title, 22f, ui.foreground, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, ui.lp(0, 38).apply { weight = 1f })
            addView(ui.action("بازگشت", "back") { onBack() }.apply { tag = "user-lists-back" }, ui.lp(100, 36))
        }, ui.lp(-1, 45).apply { bottomMargin = ui.dp(10) })
    }
    /**
     * The ScrollView fills the viewport so short content still takes the full height, and the
     * clipping FrameLayout keeps focused children from drawing outside it.
     */
    private fun scroll(body: View) = FrameLayout(activity).apply {
        tag = "user-lists-viewport"
        clipChildren = true
        clipToPadding = true
        setBackgroundColor(ui.ink)
        addView(ScrollView(activity).apply {
            isFillViewport = true
            clipChildren = true
            clipToPadding = true
            setPadding(ui.dp(5), ui.dp(5), ui.dp(5), ui.dp(12)); addView(body)
        }, FrameLayout.LayoutParams(-1, -1))
    }
    private fun note(host: LinearLayout, value: String) { host.addView(ui.text(value, 12f, ui.muted).apply { setLineSpacing(ui.dp(3).toFloat(), 1.15f) }, ui.lp(-1, -2).apply { topMargin = ui.dp(7); bottomMargin = ui.dp(12) }) }
    /**
     * Returns the created view so callers can store it as defaultFocus. The tag lets restoreFocus
     * find it again through state.focusId.
     */
    private fun action(host: LinearLayout, value: String, icon: String? = null, primary: Boolean = false, tag: String? = null, click: () -> Unit) = ui.action(value, icon, primary, click).apply { this.tag = tag; maxLines = 2; textSize = 12f; host.addView(this, ui.lp(-1, 42).apply { bottomMargin = ui.dp(9) }) }
    /**
     * Posted so it runs after the new views are attached. It tries the focusId view only if it is
     * enabled and focusable, then defaultFocus, then the back button. For example, a focusId of
     * "user-list-page-next" on the last page finds a disabled button and falls through to
     * defaultFocus.
     */
    private fun restoreFocus() = root.post {
        if (disposed) return@post
        (state.focusId?.let { root.findViewWithTag<View>(it) }?.takeIf { it.isEnabled && it.isFocusable } ?: defaultFocus ?: root.findViewWithTag<View>("user-lists-back"))?.requestFocus()
    }

    fun reload() {
        // Cancelling the prior request keeps a late response from drawing over the newer screen.
        // Clearing busy lets mutations run again after the rebuild.
        request?.cancel(); busy = false; reset("لیست‌های تماشا"); root.addView(ui.text("در حال دریافت لیست‌ها…", 15f, ui.muted), ui.lp(-1, -2).apply { topMargin = ui.dp(40) })
        request = work.launch {
            try {
                // ensureActive throws if the job was cancelled while the fetch ran, so views are
                // never touched for a stale request.
                val data = UserListPayload.data(api.get(UserListPayload.path(state), token())); ensureActive()
                if (state.listId == null) directory(data) else detail(data)
                restoreFocus()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The error screen shows the server message when it is non-blank, otherwise a
                // fixed text, and makes retry the default focus.
                reset("لیست‌های تماشا")
                note(root, error.message?.takeIf(String::isNotBlank) ?: "دریافت لیست‌ها انجام نشد.")
                defaultFocus = action(root, "تلاش دوباره", "refresh", true, "user-lists-retry") { reload() }
                // A non-ApiMessageException gives a null status, which is not in the list, so the
                // login action appears only for 401 or 409.
                if ((error as? ApiMessageException)?.status in listOf(401, 409)) action(root, "ورود / انتخاب پروفایل", "account") { onLogin() }
                restoreFocus()
            }
        }
    }

    private fun directory(data: JSONObject) {
        // The heading depends on whether a creator filter is active.
        reset(if (state.creator == null) "لیست‌های کاربران" else "انتخاب‌های این تماشاگر")
        root.addView(ui.row().apply {
            listOf("public" to "کشف لیست‌ها", "owned" to "لیست‌های من", "saved" to "ذخیره‌شده‌ها").forEach { (key, label) -> addView(ui.action(label, primary = state.tab == key) {
                    // Switching tabs resets paging and clears the creator filter. The public tab
                    // loads without a token, while the others send the user to login first.
                    state.tab = key; state.page = 1; state.creator = null; state.focusId = "user-lists-tab-$key"
                    if (key == "public" || token() != null) reload() else onLogin()
                }.also { if (state.tab == key) defaultFocus = it; it.tag = "user-lists-tab-$key" }, ui.lp(140, 38).apply { marginEnd = ui.dp(8) }) }
            // The create action is hidden on the saved tab. After a list is created the view jumps
            // to the owned tab, page 1.
            if (state.tab != "saved") addView(ui.action("ساخت لیست جدید", "plus", true) { if (token() != null) dialogs += UserListForms.edit(activity, work, api) { state.tab = "owned"; state.page = 1; state.creator = null; reload() } else onLogin() }.apply { tag = "user-list-create" }, ui.lp(170, 38).apply { marginStart = ui.dp(10) })
        }, ui.lp(-1, 38).apply { bottomMargin = ui.dp(12) })
        // Search and sort controls exist only on the public tab.
        if (state.tab == "public") root.addView(ui.row().apply {
            tag = "user-lists-filters"
            val search = EditText(activity).apply {
                tag = "user-lists-search"
                // The field is prefilled from state.query so the text survives each rebuild, and
                // input is capped at 120 characters.
                id = View.generateViewId(); hint = "جستجوی نام و توضیح لیست‌ها"; contentDescription = hint; setText(state.query); isSingleLine = true; textSize = 13f; typeface = ui.regular
                filters = arrayOf(InputFilter.LengthFilter(120)); setTextColor(ui.foreground); setHintTextColor(ui.muted); setPadding(ui.dp(12), 0, ui.dp(12), 0)
                background = ui.shape(ui.panel, ui.border); setOnFocusChangeListener { _, focused -> background = ui.shape(ui.panel, if (focused) ui.accent else ui.border) }
            }
            addView(search, ui.lp(0, 38).apply { weight = 1f; marginEnd = ui.dp(8) })
            addView(ui.action("جستجو", "search") {
                // The query is trimmed and the page reset to 1 before reloading, and the keyboard
                // is hidden so it does not cover the new results.
                state.query = search.text.toString().trim(); state.page = 1; state.focusId = "user-lists-search-button"
                (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(search.windowToken, 0)
                reload()
            }.apply { tag = "user-lists-search-button" }, ui.lp(110, 38).apply { marginEnd = ui.dp(8) })
            val sorts = listOf("newest" to "تازه‌ترین‌ها", "popular" to "بیشترین ذخیره", "featured" to "منتخب نمایش")
            // An unknown state.sort shows a generic label, and the dialog's indexOfFirst then
            // gives -1, so no choice is checked.
            val sortLabel = sorts.firstOrNull { it.first == state.sort }?.second ?: "مرتب‌سازی"
            addView(ui.action(sortLabel, "filter") {
                val dialog = AlertDialog.Builder(activity).setTitle("مرتب‌سازی")
                    .setSingleChoiceItems(sorts.map { it.second }.toTypedArray(), sorts.indexOfFirst { it.first == state.sort }) { choice, index -> state.sort = sorts[index].first; state.page = 1; state.focusId = "user-lists-sort"; choice.dismiss(); reload() }
                    .setNegativeButton("بستن", null).create(); dialogs += dialog; dialog.show()
            }.apply { tag = "user-lists-sort" }, ui.lp(165, 38))
            if (state.creator != null) addView(ui.action("همهٔ کاربران") { state.creator = null; state.page = 1; state.focusId = null; reload() }, ui.lp(120, 38).apply { marginStart = ui.dp(8) })
        }, ui.lp(-1, 38).apply { bottomMargin = ui.dp(8) })

        val column = ui.column()
        // optInt gives 0 when "total" is missing.
        val total = ui.fa(data.optInt("total"))
        // For owned or saved tabs the profile name comes from the response, or from the session
        // when the response has no profile object.
        note(column, "$total لیست · ${if (state.tab == "public") "انتخاب‌های شخصی تماشاگرها" else "پروفایل: ${data.optJSONObject("profile")?.optString("name") ?: session.profileName()}"}")
        val items = UserListPayload.items(data)
        // Cards are laid out three per row. Spacers pad the last row so every card keeps the same
        // width: 7 items give rows of 3, 3 and 1, and the last row gets 2 empty views.
        items.chunked(3).forEach { chunk ->
            column.addView(ui.row().apply {
                gravity = Gravity.TOP; chunk.forEach { item -> addView(UserListViews.card(ui, item) { state.focusId = "user-list-${item.optString("id")}"; onOpen(item.optString("id")) }, ui.lp(0, -2).apply { weight = 1f; setMargins(ui.dp(6), ui.dp(5), ui.dp(6), ui.dp(12)) }) }
                repeat(3 - chunk.size) { addView(View(activity), ui.lp(0, 0).apply { weight = 1f; marginStart = ui.dp(6); marginEnd = ui.dp(6) }) }
            }, ui.lp(-1, -2))
        }
        if (items.isEmpty()) note(column, if (state.tab == "public") "لیستی پیدا نشد. لیست‌های عمومی با حداقل ۳ اثر در این بخش معرفی می‌شوند." else "لیست‌های این بخش خالی است. از کشف لیست‌ها یا ساخت لیست جدید شروع کن.")
        pagination(column, data)
        if (state.tab == "public") column.addView(UserListViews.introduction(ui, true) { onNav("collections") }, ui.lp(-1, -2).apply { topMargin = ui.dp(15) })
        root.addView(scroll(column), ui.lp(-1, 0).apply { weight = 1f })
    }

    private fun detail(data: JSONObject) {
        // is_owner decides between editing controls and the save toggle.
        reset(data.optString("name")); val own = data.optBoolean("is_owner")
        val row = ui.row().apply { gravity = Gravity.TOP }
        val side = ui.column().apply { setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(10)) }
        note(side, "${if (data.optString("visibility") == "public") "لیست عمومی" else "لیست خصوصی"} · ${ui.fa(data.optInt("items_count"))} اثر · ${ui.fa(data.optInt("saves_count"))} ذخیره")
        data.optJSONObject("creator")?.let { creator ->
            action(side, "انتخاب‌های ${creator.optString("name")}", "account") { onCreator(creator.optString("id")) }
        }
        // A blank description or the literal text "null" is skipped.
        data.optString("description").takeIf { it.isNotBlank() && it != "null" }?.let { note(side, it) }
        if (data.optBoolean("is_hidden")) note(side, "نمایش عمومی این لیست توسط مدیر متوقف شده است.")
        if (own) {
            action(side, "ویرایش نام، توضیح و انتشار", "edit", tag = "user-list-edit") { dialogs += UserListForms.edit(activity, work, api, data) { state.page = 1; reload() } }
            // For owners, the add action is the default focus.
            defaultFocus = action(side, "افزودن فیلم و سریال", "plus", true, "user-list-add") { dialogs += UserListForms.search(activity, work, api, data.optString("id")) { state.page = 1; reload() } }
        } else defaultFocus = action(side, if (data.optBoolean("is_saved")) "حذف از لیست‌های ذخیره‌شده" else "ذخیرهٔ این لیست", "bookmark", true, "user-list-save") {
            if (token() == null) onLogin() else mutate("user-list-save", block = SaveToggleRequest(this@UserListsPage, data))
        }
        // The share action appears only when the payload has a share URL.
        UserListPayload.shareUrl(data)?.let { url -> action(side, "اشتراک‌گذاری با QR", "share", tag = "user-list-share") { share(data.optString("name"), url) } }
        // The cancel button gets focus so that a stray confirm press does not delete the list.
        // After a successful delete the page goes back rather than reloading.
        if (own) action(side, "حذف لیست", "delete", tag = "user-list-delete") { AlertDialog.Builder(activity).setTitle("حذف لیست؟").setMessage("خود لیست و ترتیب انتخاب‌هایت حذف می‌شود.").setNegativeButton("انصراف", null).setPositiveButton("حذف") { _, _ -> mutate(after = onBack, block = DeleteListRequest(this@UserListsPage)) }.create().also { dialogs += it; it.show(); it.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus() } }
        else if (token() != null) action(side, "گزارش لیست", "flag", tag = "user-list-report") { report() }
        row.addView(scroll(side), ui.lp(274, -1).apply { marginEnd = ui.dp(18) })

        val main = ui.column(); note(main, "آثار این لیست · به ترتیب انتخاب سازنده")
        val items = UserListPayload.items(data)
        if (items.isEmpty()) note(main, "این لیست هنوز اثری برای نمایش ندارد.")
        // Owners get a row per item with up, down and remove. An unavailable item has no poster
        // and a disabled title button, but it can still be moved or removed.
        if (own) items.forEachIndexed { index, item ->
            val itemRow = ui.row().apply {
                background = ui.shape(ui.panel, ui.border, 12); setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
                if (!item.optBoolean("unavailable")) addView(ui.image(ui.poster(item)), ui.lp(48, 72).apply { marginEnd = ui.dp(8) })
                addView(ui.action(if (item.optBoolean("unavailable")) "اثر در دسترس نیست" else item.optString("name")) { state.focusId = "user-list-item-${item.optString("item_id")}"; onTitle(item) }.apply { tag = "user-list-item-${item.optString("item_id")}"; maxLines = 2; isEnabled = !item.optBoolean("unavailable") }, ui.lp(0, 62).apply { weight = 1f; marginEnd = ui.dp(8) })
                listOf("بالا" to "up", "پایین" to "down", "حذف" to "remove").forEach { (label, operation) ->
                    val moveTag = "user-list-${item.optString("item_id")}-$operation"; addView(ui.action(label, onClick = UserListItemAfterAction(operation, items, index, this@UserListsPage, moveTag, item)).apply { tag = moveTag; textSize = 10f; setPadding(ui.dp(3), 0, ui.dp(3), 0) }, ui.lp(52, 38).apply { marginEnd = ui.dp(5) })
                }
            }
            main.addView(itemRow, ui.lp(-1, -2).apply { bottomMargin = ui.dp(12) })
        } else items.chunked(4).forEach { chunk -> main.addView(ui.row().apply { gravity = Gravity.TOP
            chunk.forEach { item -> addView(ui.card(item) { state.focusId = "user-list-item-${item.optString("item_id")}"; onTitle(item) }.apply { tag = "user-list-item-${item.optString("item_id")}" }, ui.lp(0, -2, 5).apply { weight = 1f }) }
            repeat(4 - chunk.size) { addView(View(activity), ui.lp(0, 0, 5).apply { weight = 1f }) }
        }, ui.lp(-1, -2).apply { bottomMargin = ui.dp(12) }) }
        pagination(main, data)
        row.addView(scroll(main), ui.lp(0, -1).apply { weight = 1f })
        root.addView(row, ui.lp(-1, 0).apply { weight = 1f })
    }

    private fun pagination(host: LinearLayout, data: JSONObject) {
        // No pager is shown only on page 1 when there is no next page. On page 3 with no next page
        // the row is shown with its next button disabled.
        if (state.page == 1 && UserListPayload.next(data) == null) return
        host.addView(ui.row().apply {
            addView(ui.action("قبلی") { state.page--; state.focusId = "user-list-page-previous"; reload() }.apply { tag = "user-list-page-previous"; isEnabled = state.page > 1 }, ui.lp(110, 38))
            addView(ui.text("صفحهٔ ${ui.fa(state.page)}", 12f, ui.muted).apply { gravity = Gravity.CENTER }, ui.lp(0, 38).apply { weight = 1f })
            addView(ui.action("بعدی") { state.page++; state.focusId = "user-list-page-next"; reload() }.apply { tag = "user-list-page-next"; isEnabled = UserListPayload.next(data) != null }, ui.lp(110, 38))
        }, ui.lp(-1, -2).apply { topMargin = ui.dp(14) })
    }

    private fun share(name: String, url: String) {
        // The URL is encoded into a 640x640 module matrix with a margin of 4.
        val size = 640; val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 4))
        // Pixels are row-major, so index % width is x and index / width is y. Set modules become
        // black and the rest white.
        val pixels = IntArray(matrix.width * matrix.height) { index -> if (matrix.get(index % matrix.width, index / matrix.width)) Color.BLACK else Color.WHITE }
        val bitmap = Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        val body = ui.column().apply { gravity = Gravity.CENTER; setPadding(ui.dp(24), ui.dp(12), ui.dp(24), ui.dp(12)) }
        body.addView(ui.text("با دوربین گوشی اسکن کن و لینک لیست را به اشتراک بگذار.", 13f, ui.muted).apply { gravity = Gravity.CENTER }, ui.lp(-1, -2).apply { bottomMargin = ui.dp(10) })
        val image = ImageView(activity).apply { tag = "user-list-share-qr"; this.contentDescription = "کد QR لینک عمومی لیست"; setImageBitmap(bitmap); setBackgroundColor(Color.WHITE) }
        body.addView(image, ui.lp(220, 220))
        body.addView(ui.text(url, 11f, ui.muted).apply { gravity = Gravity.CENTER; textDirection = View.TEXT_DIRECTION_LTR }, ui.lp(-1, -2).apply { topMargin = ui.dp(10) })
        val dialog = AlertDialog.Builder(activity).setTitle(name).setView(body).setPositiveButton("بستن", null).create()
        // On dismiss the bitmap is released from the view, the dialog leaves the tracked list, and
        // the share button gets focus again unless the page is disposed.
        dialog.setOnDismissListener {
            image.setImageDrawable(null)
            dialogs.remove(dialog)
            if (!disposed) root.findViewWithTag<View>("user-list-share")?.requestFocus()
        }; dialogs += dialog; dialog.show(); dialog.window?.setLayout(ui.dp(510), -2)
    }

    private fun report() {
        val reason = EditText(activity).apply { hint = "دلیل گزارش (حداقل ۵ نویسه)"; typeface = ui.regular; textSize = 14f; isSingleLine = true; filters = arrayOf(InputFilter.LengthFilter(500)) }
        val dialog = AlertDialog.Builder(activity).setTitle("گزارش لیست").setView(reason).setNegativeButton("انصراف", null).setPositiveButton("ارسال", null).create()
        // The click listener is replaced once the dialog is shown, so a reason shorter than 5
        // trimmed characters shows an error and keeps the dialog open. A valid reason submits,
        // then dismisses and reloads.
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { if (reason.text.toString().trim().length < 5) reason.error = "حداقل ۵ نویسه" else mutate(after = { dialog.dismiss(); reload() }, block = ReportSubmit(this, reason)) } }
        dialogs += dialog; dialog.show()
    }

    /**
     * While busy or disposed, the call is ignored, so a double press launches only one mutation.
     * focusId is overwritten, and the default null clears it. The default after-step reloads,
     * which also clears busy.
     */
    internal fun mutate(focus: String? = null, after: () -> Unit = { reload() }, block: suspend () -> Unit) {
        if (busy || disposed) return
        busy = true; state.focusId = focus
        work.launch { MutateRunner(block, this@UserListsPage, after)(this) }
    }
}
