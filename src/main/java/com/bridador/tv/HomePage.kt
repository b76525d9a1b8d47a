/*
 * Builds the home screen for a TV activity and refills parts of it as asynchronous results arrive.
 * render() rebuilds the `body` column from top to bottom: the hero, the continue-watching area, a
 * discover banner, placeholder areas, rails built from boxes and sections, and a closing catalog
 * banner. Later results go through categories(), artists(), collections(), magazine() and
 * heroDetails(). These replace content inside area columns that are kept across renders. In
 * startup mode, loading(true) shows a splash, and render() or error() then hand over to the
 * navigation shell through finishStartup(). dispose() sets a flag that the coroutines, the area
 * updates and most posted focus requests check before touching views.
 */
package com.bridador.tv

import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import org.json.JSONObject

/**
 * The `initial*` values name the card, or for categories the "all" heading button, that takes
 * focus once its area is filled, so focus can return to the same place when the page is rebuilt.
 */
internal class HomePage(
    private val activity: ComponentActivity,
    private val onNav: (String) -> Unit,
    private val onOpen: (JSONObject) -> Unit,
    private val onGenre: (String) -> Unit,
    private val onHero: (JSONObject) -> Unit,
    private val onArtist: (JSONObject) -> Unit,
    private val initialArtistId: String? = null,
    private val onCatalog: (String, CatalogFilters) -> Unit,
    private val onCountry: (String, String) -> Unit,
    private val onCollection: (JSONObject) -> Unit = onOpen,
    private val initialCollectionId: String? = null,
    private val onAllCollections: () -> Unit = {},
    private val onCategory: (BrowseCategory) -> Unit = {},
    private val onAllCategories: () -> Unit = {},
    private val initialCategoryId: String? = null,
    private val onMagazine: ((HttpUrl?) -> Unit)? = null,
    private val initialMagazineFocus: Boolean = false,
) {
    private val ui = TvUi(activity)
    private val body = ui.column()
    private val artistsArea = ui.column()
    private val collectionsArea = ui.column()
    private val categoriesArea = ui.column()
    // Stays hidden until magazine() has at least one item to show, and is attached to `body` only
    // when `onMagazine` is set.
    private val magazineArea = ui.column().apply {
        tag = "home-magazine"
        visibility = View.GONE
    }
    private val continueRepository = ContinueWatchingRepository(activity)
    private val session = AuthSession(activity)
    // Replaced with a fresh column on every render(); the continue-watching coroutine reads this
    // field when it finishes, so it always writes into the current column.
    private var continueArea: LinearLayout = ui.column()
    private var hero: HomeHero? = null
    // The continue-watching load in flight; it is cancelled before a new one starts and on
    // dispose().
    private var continueRequest: Job? = null
    private var slides: List<JSONObject> = emptyList()
    // The union of slider, section and box items with duplicates removed; it only decides whether
    // the "nothing published" text is shown.
    private var all: List<JSONObject> = emptyList()
    private var disposed = false
    // True from loading(true) until the delayed hand-over to the shell runs.
    private var startupSplash = false
    private var startupView: StartupSplash? = null
    // Set once finishStartup() schedules the hand-over and never cleared, so the splash transition
    // can run at most once per instance.
    private var startupTransition: Job? = null

    // `body` is detached from any earlier scroll view first, because a view can have only one
    // parent and every call builds a new scroll view and shell around it.
    private fun showShell(overlay: StartupSplash? = null) {
        (body.parent as? ViewGroup)?.removeView(body)
        val shell = ui.column().apply {
            layoutDirection = android.util.LayoutDirection.RTL
            setBackgroundColor(ui.ink)
        }
        val scroll = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            clipChildren = true
            clipToPadding = true
            addView(body)
        }
        // A height of 0 with weight 1 lets the scroll view take all the height the shell leaves.
        shell.addView(scroll, ui.lp(MATCH_PARENT, 0).apply { weight = 1f })
        val root = TvNavigationShell(activity, shell, "home", onNav)
        // `movingBetweenParents` is set before the splash is removed from its old parent and added
        // on top of the new root.
        overlay?.let {
            it.movingBetweenParents = true
            (it.parent as? ViewGroup)?.removeView(it)
            root.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        activity.setContentView(root)
        overlay?.let {
            // The splash holds focus while it fades; once the fade ends it is removed and
            // disposed, and focus goes to the root. With motion disabled the duration is 0, so
            // this happens at once.
            it.isFocusableInTouchMode = true
            it.requestFocus()
            it.animate()
                .alpha(0f)
                .setDuration(if (StartupSplash.motionEnabled(activity)) 320L else 0L)
                .withEndAction {
                    root.removeView(it)
                    it.dispose()
                    // Only cleared if dispose() or another call has not already replaced the
                    // reference.
                    if (startupView === it) startupView = null
                    root.requestFocus()
                }
                .start()
        }
    }

    // In startup mode it reuses a splash that is already the first content child, or creates and
    // installs one, then returns without building the shell. Otherwise it shows the shell with a
    // spinner placeholder appended to `body`, which render() clears later.
    fun loading(startup: Boolean = false) {
        startupSplash = startup
        if (startup) {
            startupView =
                (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as? StartupSplash)
                    ?: StartupSplash(activity).also(activity::setContentView)
            return
        }
        showShell()
        body.addView(
            ui.column().apply {
                gravity = Gravity.CENTER
                setPadding(ui.dp(40), ui.dp(80), ui.dp(40), ui.dp(60))
                addView(ProgressBar(activity), ui.lp(36, 36))
                addView(
                    ui.text("در حال آماده‌کردن پیشنهادهای نمایش…", 17f, ui.muted),
                    ui.lp(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = ui.dp(22) },
                )
            },
            ui.lp(MATCH_PARENT, 300),
        )
    }

    // finishStartup() runs first, so a startup splash still gives way to the shell, which then
    // shows this message and the retry button.
    fun error(retry: () -> Unit) {
        finishStartup()
        hero?.dispose()
        hero = null
        body.removeAllViews()
        body.addView(
            ui.heading(
                "به نمایش خوش آمدید",
                "دریافت محتوا انجام نشد. اتصال اینترنت را بررسی کنید.",
            ),
        )
        body.addView(
            ui.action("تلاش دوباره", "grid", true, retry),
            ui.lp(180, 44).apply {
                marginStart = ui.dp(40)
                topMargin = ui.dp(20)
            },
        )
    }

    // The order of steps matters: the old hero is disposed before `body` is cleared, and
    // finishStartup() runs last so the shell appears only after the page is built.
    fun render(
        sliders: List<JSONObject>,
        boxes: List<JSONObject>,
        sections: List<JSONObject> = emptyList(),
    ) {
        hero?.dispose()
        hero = null
        body.removeAllViews()
        // At most ten sliders feed the hero.
        slides = sliders.take(10)
        val rawItems = sliders + sections.flatMap { it.optJSONArray("items")?.objects().orEmpty() } +
            boxes.flatMap { it.optJSONArray("items")?.objects().orEmpty() }
        // The key is the lower-cased type joined to the id, so {type "Movie", id "12"} and {type
        // "movie", id "12"} both give "movie12" and count once.
        all = rawItems.distinctBy {
            "${it.optString("type").lowercase()}${it.optString("id")}"
        }
        if (slides.isNotEmpty()) {
            buildHero()
        } else {
            body.addView(
                ui.heading(
                    "دنیایی برای تماشا",
                    "فیلم‌ها و سریال‌های نمایش را کشف کنید.",
                ),
            )
        }
        // refreshContinue() cancels any earlier load before filling this new area.
        continueArea = ui.column()
        body.addView(continueArea)
        refreshContinue()
        val discover = ui.row().apply {
            setPadding(ui.dp(24), ui.dp(18), ui.dp(24), ui.dp(18))
            background = ui.gradient(0xFF39251F.toInt(), 0xFF211B31.toInt(), 16)
        }
        discover.addView(
            ui.column().apply {
                addView(ui.text("امشب چی ببینیم؟", 23f, bold = true))
                addView(
                    ui.text(
                        "از بین پوسترها، قصهٔ بعدی‌ات را انتخاب کن",
                        12f,
                        ui.muted,
                    ),
                    ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(8) },
                )
            },
            ui.lp(0, WRAP_CONTENT).apply { weight = 1f },
        )
        discover.addView(
            ui.action("کشف فیلم و سریال", "star", true) { onNav("discover") }.apply {
                tag = "home-discover"
            },
            ui.lp(192, 46),
        )
        body.addView(
            discover,
            ui.lp(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(ui.dp(40), ui.dp(18), ui.dp(40), ui.dp(8))
            },
        )
        // These areas are reused across renders. They are cleared and given placeholders until
        // categories(), artists() and collections() replace them.
        categoriesArea.removeAllViews()
        categoriesArea.addView(
            ui.heading(
                "دسته‌بندی‌ها",
                "از حال‌وهوای دلخواهت شروع کن",
                onAllCategories,
            ),
        )
        categoriesArea.addView(
            ui.text("در حال دریافت دسته‌بندی‌ها…", 13f, ui.muted),
            ui.lp(MATCH_PARENT, WRAP_CONTENT, 40),
        )
        body.addView(categoriesArea)
        body.addView(artistsArea)
        // The artists area is attached before it is cleared; because `body` was emptied above, it
        // is attached exactly once per render.
        artistsArea.removeAllViews()
        artistsArea.addView(artistsHeading())
        artistsArea.addView(
            ui.text("در حال دریافت هنرمندان…", 13f, ui.muted).apply {
                setPadding(ui.dp(40), ui.dp(10), ui.dp(40), ui.dp(16))
            },
        )
        collectionsArea.removeAllViews()
        collectionsArea.addView(
            ui.heading(
                "کالکشن‌های نمایش",
                "داستان‌های به‌هم‌پیوسته، در یک مجموعه",
                onAllCollections,
            ),
        )
        collectionsArea.addView(
            ui.text("در حال دریافت کالکشن‌ها…", 13f, ui.muted),
            ui.lp(MATCH_PARENT, WRAP_CONTENT, 40),
        )
        // Collections and section rails go right after the box at this index, or at the end when negative.
        val trendsIndex = HomeRailOrder.trendsAfter(boxes)
        // Example: with trendsIndex 2 and five boxes, the order is rails 0–2, then collections and
        // section rails, then rails 3 and 4. The index check still runs when a box has no items
        // and its rail is skipped.
        boxes.forEachIndexed { index, box ->
            val items = box.optJSONArray("items")?.objects().orEmpty()
            if (items.isNotEmpty()) {
                rail(
                    box.optString("title"),
                    box.optString("description").takeUnless { it == "null" },
                    items,
                    box.optString("template") == "horizontal",
                    box.optString("more_info_link"),
                )
            }
            if (index == trendsIndex) {
                body.addView(collectionsArea)
                sectionRails(sections)
            }
        }
        // The negative case places collections and sections after every box rail; the two branches
        // cannot both run.
        if (trendsIndex < 0) {
            body.addView(collectionsArea)
            sectionRails(sections)
        }
        if (all.isEmpty()) {
            body.addView(
                ui.text("هنوز محتوایی منتشر نشده است.", 16f, ui.muted),
                ui.lp(MATCH_PARENT, WRAP_CONTENT, 40),
            )
        }
        val catalog = ui.row().apply {
            background = ui.gradient(0xFF33211E.toInt(), 0xFF15141E.toInt(), 16)
            setPadding(ui.dp(24), ui.dp(22), ui.dp(24), ui.dp(22))
        }
        catalog.addView(
            ui.column().apply {
                addView(ui.text("بیشتر برای تماشا", 23f, bold = true))
                addView(
                    ui.text(
                        "فهرست کامل فیلم‌ها و سریال‌ها را ورق بزنید",
                        13f,
                        ui.muted,
                    ),
                    ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(8) },
                )
            },
            ui.lp(0, WRAP_CONTENT).apply { weight = 1f },
        )
        catalog.addView(
            ui.action("همه فیلم‌ها", "grid", true) { onNav("movies") },
            ui.lp(144, 44, 6),
        )
        catalog.addView(
            ui.action("همه سریال‌ها", "grid") { onNav("series") },
            ui.lp(144, 44, 6),
        )
        body.addView(
            catalog,
            ui.lp(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(ui.dp(40), ui.dp(28), ui.dp(40), ui.dp(16))
            },
        )
        body.addView(
            ui.text("نمایش  •  دنیایی برای تماشا", 12f, ui.muted).apply {
                gravity = Gravity.CENTER
                setPadding(0, ui.dp(18), 0, ui.dp(28))
            },
        )
        finishStartup()
    }

    // Sections without a target are skipped entirely. The anchor is the first "india" section that
    // has a target. Example: for [a with no target, india, b] the output is the india rail, then
    // the magazine area, then b. Because render() cleared `body`, the reused magazine area can be
    // re-added here.
    private fun sectionRails(sections: List<JSONObject>) {
        // The magazine block follows the "india" section, or ends the list when there is none.
        val magazineAnchor = sections.indexOfFirst {
            it.optString("key") == "india" && HomeSections.target(it) != null
        }
        sections.forEachIndexed { index, section ->
            val target = HomeSections.target(section) ?: return@forEachIndexed
            val items = section.optJSONArray("items")?.objects().orEmpty()
            rail(
                section.optString("title"),
                section.optString("description").takeIf { it.isNotBlank() && it != "null" },
                items,
                target.wide,
                target.moreLink,
                target.countryId,
                target.genre,
            )
            if (index == magazineAnchor && onMagazine != null) body.addView(magazineArea)
        }
        if (magazineAnchor < 0 && onMagazine != null) body.addView(magazineArea)
    }

    // Returns at once when there is no magazine callback.
    internal fun magazine(feed: MagazineFeed) {
        val openMagazine = onMagazine ?: return
        // Featured items come first, duplicates by id keep their first occurrence, and at most
        // three are kept. Example: featured [A, B] and latest [B, C, D] give A, B, C.
        val featured = (feed.featured + feed.latest)
            .distinctBy { it.id }
            .take(3)
        if (disposed || featured.isEmpty()) return
        val style = MagazineStyle(activity)
        magazineArea.removeAllViews()
        magazineArea.addView(
            style.heading("مجله نمایش", null) { openMagazine(null) },
            ui.lp(MATCH_PARENT, WRAP_CONTENT),
        )
        magazineArea.addView(
            magazinePreview(style, featured) { openMagazine(it) },
            ui.lp(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(ui.dp(40), 0, ui.dp(40), ui.dp(14))
            },
        )
        magazineArea.visibility = View.VISIBLE
        if (initialMagazineFocus) {
            // The tag must match the one magazinePreview gives each card; only the first featured
            // card is focused.
            magazineArea.findViewWithTag<View>("magazine-card-${featured.first().id}")?.requestFocus()
        }
    }

    // A null list means the load failed and shows a retry button. An empty list leaves the area
    // with no views at all, not even its heading.
    fun collections(items: List<JSONObject>?, retry: () -> Unit) {
        if (disposed) return
        // Read before clearing, because removing the focused child takes focus away from this
        // area.
        val hadFocus = collectionsArea.hasFocus()
        collectionsArea.removeAllViews()
        if (items != null && items.isEmpty()) return
        collectionsArea.addView(
            ui.heading(
                "کالکشن‌های نمایش",
                "داستان‌های به‌هم‌پیوسته، در یک مجموعه",
                onAllCollections,
            ),
        )
        if (items == null) {
            val retryButton = ui.action("دریافت کالکشن‌ها ناموفق بود؛ تلاش دوباره", "grid") { retry() }
            collectionsArea.addView(
                retryButton,
                ui.lp(WRAP_CONTENT, 40).apply { marginStart = ui.dp(40) },
            )
            // Posted so the request runs after the new button is attached, and skipped if the page
            // was disposed in between.
            if (hadFocus) retryButton.post { if (!disposed) retryButton.requestFocus() }
            return
        }
        val row = ui.row().apply { setPadding(ui.dp(34), ui.dp(12), ui.dp(34), ui.dp(18)) }
        // The preserved id wins if any item has it. Otherwise the first card is focused only when
        // the area had focus before. Only the first 15 items become cards, so a preserved id
        // beyond them gets no card and no focus.
        val focusedId = initialCollectionId
            ?.takeIf { preserved -> items.any { it.optString("id") == preserved } }
            ?: items.firstOrNull()?.optString("id")?.takeIf { hadFocus }
        items.take(15).forEach { item ->
            val card = homeCollectionCard(activity, item, onCollection)
            row.addView(card, ui.lp(320, WRAP_CONTENT, 8))
            if (item.optString("id") == focusedId) {
                card.post { if (!disposed) card.requestFocus() }
            }
        }
        collectionsArea.addView(
            HorizontalScrollView(activity).apply {
                isHorizontalScrollBarEnabled = false
                clipChildren = false
                clipToPadding = false
                addView(row)
            },
        )
    }

    // Runs only while the startup splash is up, at most once, and never after dispose().
    private fun finishStartup() {
        if (!startupSplash || startupTransition != null || disposed) return
        // Keep the splash on screen for at least five seconds from when it appeared.
        startupTransition = activity.lifecycleScope.launch {
            // Example: a splash started 1,200 ms ago waits another 3,800 ms, and one started 6,000
            // ms ago waits 0. With no splash, a start of 0 makes the elapsed time equal to uptime,
            // so there is no wait.
            val elapsed = SystemClock.uptimeMillis() - (startupView?.startedAt ?: 0L)
            delay((5_000L - elapsed).coerceAtLeast(0L))
            if (disposed) return@launch
            startupSplash = false
            // The splash is handed to showShell() as the overlay that fades out over the new
            // shell.
            showShell(startupView)
        }
    }

    private fun buildHero() {
        val homeHero = HomeHero(activity, slides, onOpen, onNav, onHero)
        body.addView(homeHero, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        hero = homeHero
    }

    // Cancelling the splash animation stops its end action, so the splash is disposed here and not
    // by showShell().
    fun dispose() {
        disposed = true
        hero?.dispose()
        continueRequest?.cancel()
        startupTransition?.cancel()
        startupView?.apply {
            animate().cancel()
            dispose()
        }
        startupView = null
    }

    // A null list shows a retry button, and an empty list shows a short message. Otherwise there
    // is one focusable card per person; when focused it scales to 1.035 over 140 ms and its border
    // switches to the accent colour.
    fun artists(items: List<JSONObject>?, retry: () -> Unit) {
        artistsArea.removeAllViews()
        artistsArea.addView(artistsHeading())
        if (items == null) {
            artistsArea.addView(
                ui.action("دریافت هنرمندان ناموفق بود؛ تلاش دوباره", "people") { retry() },
                ui.lp(WRAP_CONTENT, 40).apply { marginStart = ui.dp(40) },
            )
            return
        }
        if (items.isEmpty()) {
            artistsArea.addView(
                ui.text("هنوز هنرمندی معرفی نشده است.", 13f, ui.muted),
                ui.lp(MATCH_PARENT, WRAP_CONTENT, 40),
            )
            return
        }
        val row = ui.row().apply { setPadding(ui.dp(34), ui.dp(8), ui.dp(34), ui.dp(14)) }
        items.forEach { person ->
            val card = ui.column().apply {
                gravity = Gravity.CENTER
                background = ui.shape(ui.panel, ui.border)
                setPadding(ui.dp(9), ui.dp(12), ui.dp(9), ui.dp(10))
                isFocusable = true
                isFocusableInTouchMode = true
                isClickable = true
                contentDescription = "آثار ${person.optString("name")}"
                addView(
                    ui.portrait(person.optString("name"), person.optString("image")),
                    ui.lp(90, 90),
                )
                addView(
                    ui.text(person.optString("name"), 12f, bold = true).apply {
                        gravity = Gravity.CENTER
                        maxLines = 2
                    },
                    ui.lp(MATCH_PARENT, 44).apply { topMargin = ui.dp(8) },
                )
                addView(
                    ui.text("بیوگرافی و آثار", 10f, ui.muted).apply {
                        gravity = Gravity.CENTER
                    },
                )
                setOnFocusChangeListener { _, focused ->
                    background = ui.shape(ui.panel, if (focused) ui.accent else ui.border)
                    animate()
                        .scaleX(if (focused) 1.035f else 1f)
                        .scaleY(if (focused) 1.035f else 1f)
                        .setDuration(140)
                        .start()
                }
                setOnClickListener { onArtist(person) }
            }
            row.addView(card, ui.lp(137, 182, 6))
            // Posted so focus is requested after the card is attached.
            if (person.optString("id") == initialArtistId) card.post { card.requestFocus() }
        }
        artistsArea.addView(HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            clipChildren = false
            clipToPadding = false
            addView(row)
        })
    }

    private fun artistsHeading() = ui.heading(
        "هنرمندان نمایش",
        "بازیگران، کارگردانان و جهان آثارشان",
    ) { onNav("artists") }

    // Has no effect when there is no hero, for example when there were no slides or after error().
    fun heroDetails(item: JSONObject, details: JSONObject) {
        hero?.showDetails(item, details)
    }

    fun refreshContinue() {
        if (disposed) return
        val request = continueRequest
        request?.cancel()
        continueArea.removeAllViews()
        // The account token is captured before loading, so results can be ignored if the signed-in
        // account changes while the load runs.
        val account = session.current()?.token
        continueRequest = activity.lifecycleScope.launch {
            try {
                val items = continueRepository.load(account)
                // A rail is added only if the page is still live, the account is unchanged and
                // there is at least one item; otherwise the area stays empty.
                if (!disposed && session.current()?.token == account && items.isNotEmpty()) {
                    addRail(
                        continueArea,
                        "ادامه تماشا",
                        "از همان‌جایی که مانده بودید",
                        items,
                        wide = false,
                        prominentProgress = true,
                    )
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that a cancelled load ends quietly and is not shown
                // as a failed history request.
                throw cancelled
            } catch (_: Exception) {
                // Other failures show a heading and a retry button that calls this method again,
                // but only for the same account on a live page.
                if (!disposed && session.current()?.token == account) {
                    continueArea.addView(
                        ui.heading("ادامه تماشا", "دریافت تاریخچه انجام نشد"),
                    )
                    continueArea.addView(
                        ui.action("تلاش دوباره", "clock") { refreshContinue() },
                        ui.lp(160, 40).apply { marginStart = ui.dp(40) },
                    )
                }
            }
        }
    }

    // Adds the rail directly to `body`, in the order the calls are made.
    private fun rail(
        title: String,
        subtitle: String?,
        items: List<JSONObject>,
        wide: Boolean,
        moreLink: String? = null,
        countryId: String? = null,
        genre: String? = null,
    ) = addRail(body, title, subtitle, items, wide, moreLink, countryId, genre = genre)

    private fun addRail(
        parent: LinearLayout,
        title: String,
        subtitle: String?,
        items: List<JSONObject>,
        wide: Boolean,
        moreLink: String? = null,
        countryId: String? = null,
        prominentProgress: Boolean = false,
        genre: String? = null,
    ) {
        val target = CatalogLink.destination(moreLink.orEmpty())
        // all() is true for an empty list, so an empty rail counts as series.
        val sectionKind = when {
            items.all(ui::series) -> "series"
            items.all { it.optString("type").equals("movie", ignoreCase = true) } -> "movies"
            else -> null
        }
        // The heading action is chosen in this order: genre, country, a more-link that CatalogLink
        // can parse, then an all-series or all-movies kind. Example: series items with blank links
        // and no genre or country open "series". If nothing matches, the heading has no action.
        val action = when {
            !genre.isNullOrBlank() -> ({ onGenre(genre) })
            !countryId.isNullOrBlank() -> ({ onCountry(countryId, title) })
            target != null -> ({ onCatalog(target.kind, target.filters) })
            sectionKind != null -> ({ onNav(sectionKind) })
            else -> null
        }
        parent.addView(ui.heading(title, subtitle, action))
        val row = ui.row().apply { setPadding(ui.dp(34), ui.dp(12), ui.dp(34), ui.dp(18)) }
        items.forEach { item ->
            row.addView(
                ui.card(item, wide, prominentProgress = prominentProgress, onOpen = onOpen),
                ui.lp(if (wide) 221 else 146, WRAP_CONTENT, 6),
            )
        }
        parent.addView(HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            clipChildren = false
            clipToPadding = false
            addView(row)
        })
    }

    // Always rebuilds the heading, and tags its last child "all-categories" so it can be found and
    // focused.
    fun categories(items: List<BrowseCategory>?, retry: () -> Unit) {
        if (disposed) return
        val hadFocus = categoriesArea.hasFocus()
        categoriesArea.removeAllViews()
        val heading = ui.heading(
            "دسته‌بندی‌ها",
            "از حال‌وهوای دلخواهت شروع کن",
            onAllCategories,
        )
        heading.getChildAt(heading.childCount - 1).tag = "all-categories"
        categoriesArea.addView(heading)
        if (items == null) {
            val retryButton = ui.action("دریافت دسته‌بندی‌ها ناموفق بود؛ تلاش دوباره", "grid") { retry() }
            categoriesArea.addView(
                retryButton,
                ui.lp(WRAP_CONTENT, 40).apply { marginStart = ui.dp(40) },
            )
            if (hadFocus) retryButton.post { if (!disposed) retryButton.requestFocus() }
            return
        }
        // An empty list shows a message; the row is still built but never attached, so no card can
        // take focus.
        if (items.isEmpty()) {
            categoriesArea.addView(
                ui.text("دسته‌بندی‌های تازه به‌زودی اینجا هستند", 13f, ui.muted),
                ui.lp(MATCH_PARENT, WRAP_CONTENT).apply {
                    marginStart = ui.dp(40)
                    bottomMargin = ui.dp(18)
                },
            )
        }
        val row = ui.row().apply { setPadding(ui.dp(34), ui.dp(12), ui.dp(34), ui.dp(18)) }
        // Same focus rule as collections(): a preserved id present in the list wins, else the
        // first card only if the area had focus.
        val focusedId = initialCategoryId
            ?.takeIf { preserved -> items.any { it.id == preserved } }
            ?: items.firstOrNull()?.id?.takeIf { hadFocus }
        items.forEach { item ->
            val card = browseCategoryCard(activity, item, onCategory)
            row.addView(card, ui.lp(216, 122, 6))
            if (item.id == focusedId) card.post { if (!disposed) card.requestFocus() }
        }
        if (items.isNotEmpty()) {
            categoriesArea.addView(HorizontalScrollView(activity).apply {
                isHorizontalScrollBarEnabled = false
                clipChildren = false
                clipToPadding = false
                addView(row)
            })
        }
        // The value "all" sends focus to the heading's last child, the one tagged above, after
        // layout.
        if (initialCategoryId == "all") {
            heading.getChildAt(heading.childCount - 1).post {
                if (!disposed) heading.getChildAt(heading.childCount - 1).requestFocus()
            }
        }
    }
}
