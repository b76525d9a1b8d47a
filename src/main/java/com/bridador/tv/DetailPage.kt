/*
 * Builds and runs a TV detail screen for one film or series described by a JSON object. show()
 * assembles the whole view tree: a header bar, then a hero with poster, facts, audience votes,
 * watch progress and actions, then a tab strip over a host that shows one panel at a time. The tab
 * strip exists twice: an inline copy in the scrolling content and a sticky copy pinned over it
 * once the hero scrolls away. Data fetched elsewhere arrives later through methods that use views
 * show() created. User actions leave through the constructor callbacks.
 */
package com.bridador.tv

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat

import com.bumptech.glide.Glide

import kotlin.jvm.internal.Ref

import okhttp3.HttpUrl

import org.json.JSONObject

/**
 * onSave returns the new saved state for the local bookmark, while serverList switches the
 * bookmark to the asynchronous bindWatchlist flow. progressKey is both the key of the stored
 * playback position and the download path checked against downloadedPaths.
 */
class DetailPage(
    private val activity: Activity,
    private val data: JSONObject,
    private val series: Boolean,
    private val onBack: () -> Unit,
    private val onPlay: () -> Unit,
    private val onSave: () -> Boolean,
    private val onEpisode: (Int, Int, String) -> Unit,
    private val onRelated: (JSONObject) -> Unit,
    private val onArtist: (JSONObject) -> Unit,
    private val initiallySaved: Boolean,
    private val serverList: Boolean = false,
    private val progressKey: String,
    private val onAddToUserList: (() -> Unit)? = null,
    private val onDownload: (() -> Unit)? = null,
    private val onDownloadEpisode: ((Int, Int) -> Unit)? = null,
    private val downloadedPaths: Set<String> = emptySet(),
) {
    /**
     * Most colours come from TvPalette; the accent and gold are fixed, and the light flag picks
     * other literals for the positive, negative and secondary tones.
     */
    private val palette = TvPalette(activity)
    private val accent = 0xFFFF6B35.toInt(); private val muted = palette.muted; private val ink = palette.ink
    private val panel = palette.panel; private val lineColor = palette.border; private val gold = 0xFFF5CA61.toInt()
    private val positive = if (palette.light) 0xFF146343.toInt() else 0xFF76D9B2.toInt()
    private val negative = if (palette.light) 0xFFA72D24.toInt() else 0xFFFFA18F.toInt()
    private val secondary = if (palette.light) 0xFF475163.toInt() else 0xFFBCBEC8.toInt()
    private val bold = ResourcesCompat.getFont(activity, R.font.iranyekan_700)
    private val regular = ResourcesCompat.getFont(activity, R.font.iranyekan_400)
    /**
     * Screen width in dp (pixels divided by density). The hero column, the related-grid column
     * count and the credit card width are computed from it and only then converted with dp() or
     * lp().
     */
    private val width = (activity.resources.displayMetrics.widthPixels / activity.resources.displayMetrics.density).toInt()
    /**
     * Converts dp to pixels and truncates any fraction; 44 dp at density 1.5 gives 66 px.
     */
    private fun dp(n: Int) = (n * activity.resources.displayMetrics.density).toInt()
    /**
     * The whole page scrolls as one ScrollView. content holds the hero, the inline tabs, a
     * divider, panelHost and the footer, in that order.
     */
    private val scroll = ScrollView(activity).apply {
        isFillViewport = true; clipToPadding = false; isVerticalScrollBarEnabled = false
    }
    private val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val panelHost = FrameLayout(activity)
    /**
     * Maps tab key to panel in insertion order. select() shows only the matching panel and ignores
     * keys with no panel; the magazine entry is added only when titleMagazine creates it.
     */
    private val panels = linkedMapOf<String, LinearLayout>()
    /**
     * Each key lists its buttons in build order: index 0 is the inline copy and the last is the
     * sticky copy, because show() builds the inline strip first.
     */
    private val tabButtons = linkedMapOf<String, MutableList<Button>>()
    /**
     * Copy of the tab strip drawn over the top of the scroll surface; setPinned shows it once the
     * hero has scrolled out of view.
     */
    private val sticky = HorizontalScrollView(activity).apply {
        visibility = View.GONE
        isHorizontalScrollBarEnabled = false
        setBackgroundColor(ink)
        elevation = dp(12).toFloat()
    }
    private lateinit var inlineTabs: HorizontalScrollView
    private lateinit var hero: FrameLayout
    private lateinit var backdrop: ImageView
    private lateinit var about: LinearLayout
    private lateinit var playButton: Button
    private lateinit var bookmarkButton: Button
    private lateinit var progressLabel: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var progress: LinearLayout
    private lateinit var audienceScore: TextView
    private lateinit var audienceTotal: TextView
    private lateinit var likeButton: Button
    private lateinit var dislikeButton: Button
    private lateinit var related: LinearLayout
    /**
     * Created eagerly; show() places it inside the comments panel.
     */
    internal val commentPanel: CommentsPanel = CommentsPanel(activity)
    private lateinit var comments: LinearLayout
    private var magazine: DetailMagazineSection? = null
    /**
     * The viewer's own vote from the last showReactions call: "like", "dislike" or null.
     */
    private var reaction: String? = null
    /**
     * The initial tab is episodes for a series and related for a film. select() keeps it current,
     * and styleTabs reads it.
     */
    private var selected = if (series) "episodes" else "related"
    /**
     * Server watchlist state. listReady turns true in bindWatchlist, listBusy blocks repeat
     * toggles while a request runs, and listed holds the last confirmed membership.
     */
    private var listReady = false
    private var listToggle: ((Boolean, (Boolean) -> Unit) -> Unit)? = null
    private var listed = false
    private var listBusy = false
    /**
     * View id of the selected season card. renderEpisodes keeps it current so that D-pad down from
     * the episodes tab lands on that card; it stays NO_ID until episodes are rendered.
     */
    private var episodeSeasonFocusId = View.NO_ID

    /**
     * Must run once, before the feed-in methods. The steps depend on their order: buildHero must
     * come before buildTabs, which reads playButton.id; the panels map must be filled before
     * buildTabs and select; and buildEpisodes runs before buildTabs, so the episodes tab gets
     * episodeSeasonFocusId when seasons exist.
     */
    fun show() {
        // The root is RTL, so the header's first child sits at the right edge.
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(ink)
        }
        // Header row: the wordmark, a breadcrumb of kind and title cut to one line, and a back
        // button that calls onBack.
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(40), dp(5), dp(40), dp(5))
            clipChildren = false; clipToPadding = false
            addView(ImageView(activity).apply {
                setImageResource(TvBrand.wordmark(activity))
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = "نمایش"
            }, LinearLayout.LayoutParams(dp(102), dp(32)))
            addView(label("  /  " + (if (series) "سریال" else "فیلم") + "  /  " + field("name"), 12f, muted).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(18) })
            addView(action("بازگشت", "back", false, onBack), LinearLayout.LayoutParams(dp(102), dp(34)))
        }, LinearLayout.LayoutParams(-1, dp(50)))
        root.addView(OfflineNotice(activity), LinearLayout.LayoutParams(-1, -2))

        // The ScrollView and the sticky strip share a FrameLayout so the strip can overlay the top
        // of the scrolling content.
        FrameLayout(activity).also { scrollSurface ->
            scroll.addView(content)
            scrollSurface.addView(scroll, FrameLayout.LayoutParams(-1, -1))
            scrollSurface.addView(sticky, FrameLayout.LayoutParams(-1, dp(56), Gravity.TOP))
            root.addView(scrollSurface, LinearLayout.LayoutParams(-1, 0, 1f))
            // Keeps panelHost at least as tall as the viewport minus the 56 dp strip. The content
            // below the hero is then always tall enough for scrollTo(0, hero.height) to hide the
            // hero fully, even under a short panel; otherwise the ScrollView would clamp the
            // scroll and the tabs would not pin. Example: a 1000 px surface at density 2 gives a
            // minimum of 888 px.
            scrollSurface.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
                val height = (bottom - top - dp(56)).coerceAtLeast(0)
                if (panelHost.minimumHeight != height) panelHost.minimumHeight = height
            }
        }

        activity.setContentView(root)
        buildHero()
        // The inline strip comes directly after the hero, so its top edge sits at hero.height, the
        // offset that select() scrolls to and the scroll listener compares against.
        inlineTabs = HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            setBackgroundColor(ink)
            content.addView(this, LinearLayout.LayoutParams(-1, dp(56)))
        }
        content.addView(View(activity).apply { setBackgroundColor(lineColor) }, LinearLayout.LayoutParams(-1, dp(1)))
        // Every panel is stacked in this FrameLayout, and all but the selected one are GONE.
        content.addView(panelHost, LinearLayout.LayoutParams(-1, -2))

        about = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(42), dp(26), dp(42), dp(36))
        }.also { panels["about"] = it }
        // Only series get an episodes panel; buildTabs likewise adds the episodes tab only for
        // series.
        if (series) panels["episodes"] = buildEpisodes()
        related = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(42), dp(26), dp(42), dp(36))
        }.also { panels["related"] = it }
        comments = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(42), dp(26), dp(42), dp(36))
        }.also { panels["comments"] = it }
        // All panels start hidden; the select() call near the end of show() reveals one.
        for (panel in panels.values) {
            panelHost.addView(panel, FrameLayout.LayoutParams(-1, -2))
            panel.visibility = View.GONE
        }
        buildAbout()

        // The loading label stays as the second child until recommendations() replaces everything
        // after the heading.
        heading(related, "پیشنهادهای مشابه", "محتوای مشابه و کالکشن\u200cهای پیشنهادی")
        related.addView(label("در حال دریافت پیشنهادها…", 14f, muted))
        heading(comments, "دیدگاه تماشاگران", null)
        comments.addView(commentPanel, LinearLayout.LayoutParams(-1, -2))

        // Built twice, inline then sticky, which fixes the inline-first order in tabButtons.
        buildTabs(inlineTabs)
        buildTabs(sticky)
        // The first selection runs without a jump, so the page opens at the top rather than at the
        // tabs.
        select(selected, false)
        content.addView(label("نمایش  •  دنیایی برای تماشا", 12f, muted).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(22), 0, dp(26))
        }, LinearLayout.LayoutParams(-1, -2))

        // Pins the tabs once the scroll offset reaches the hero height, but only after the hero
        // has a height. The backdrop moves down 0.16 px per scrolled px, up to the hero height,
        // and fades by at most 35%: at a scroll of 170 dp the ratio 170/850 = 0.2 gives an alpha
        // of 0.8.
        scroll.setOnScrollChangeListener { _, _, y, _, _ ->
            val limit = hero.height
            setPinned(y >= limit && limit > 0)
            backdrop.translationY = minOf(y, limit) * .16f
            backdrop.alpha = 1f - (y / dp(850).toFloat()).coerceIn(0f, .35f)
        }
        refreshProgress()
        // A film that cannot play online never attaches the play button, so focus is requested
        // only when it has a parent.
        playButton.takeIf { it.parent != null }?.requestFocus()
        // Posted so it runs after the pending layout and focus change and leaves the page at the
        // top.
        scroll.post { scroll.scrollTo(0, 0) }
    }

    /**
     * Shows or hides the sticky strip and passes focus between the two copies of a tab. While
     * pinned, the inline copies are made unfocusable so D-pad moves cannot land on buttons under
     * the sticky strip.
     */
    private fun setPinned(pinned: Boolean) {
        // Returns early when the strip is already in the requested state, so repeated scroll
        // events do not keep moving focus.
        if ((sticky.visibility == View.VISIBLE) == pinned) return
        // Finds the tab whose button holds focus. After the switch, that tab's copy in the visible
        // strip takes focus: the last copy when pinned, the first when not.
        val keepFocus = tabButtons.entries.firstOrNull { (_, buttons) -> buttons.any { it.hasFocus() } }?.key
        sticky.visibility = if (pinned) View.VISIBLE else View.GONE
        tabButtons.values.forEach {
            it.first().isFocusableInTouchMode = !pinned
            it.first().isFocusable = !pinned
        }
        if (keepFocus != null) (tabButtons[keepFocus].orEmpty().let { if (pinned) it.lastOrNull() else it.firstOrNull() })?.requestFocus()
    }

    /**
     * Builds the hero into content: a backdrop, two gradient scrims, then a row with the info
     * column and the poster. It assigns the lateinit views used elsewhere, including hero,
     * backdrop, progress, playButton, bookmarkButton and, through buildAudience, the vote views,
     * so it must finish before buildTabs, refreshProgress or showReactions use them.
     */
    private fun buildHero() {
        hero = FrameLayout(activity).apply { clipChildren = false }
        // Falls back to the poster when the background field is blank or holds the literal "null".
        backdrop = image(field("image_background").ifBlank { field("image_poster") }, radius = 0)
        hero.addView(backdrop, FrameLayout.LayoutParams(-1, -1))
        // Horizontal and vertical scrims; like every box() fill, each colour goes through
        // palette.surface.
        hero.addView(View(activity).apply {
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0x1808090D, 0xA008090D.toInt(), 0xEF08090D.toInt(), ink).map(palette::surface).toIntArray())
        }, FrameLayout.LayoutParams(-1, -1))
        hero.addView(View(activity).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x3508090D, 0x0008090D, 0xA008090D.toInt(), ink).map(palette::surface).toIntArray())
        }, FrameLayout.LayoutParams(-1, -1))

        val inner = row().apply {
            setPadding(dp(44), dp(15), dp(44), dp(16))
            clipChildren = false; clipToPadding = false
        }
        val info = column().apply { clipChildren = false; clipToPadding = false }
        // Info column width in dp: the screen width minus the row's 44 + 44 dp padding, the 174 dp
        // poster and its 42 dp start margin, capped at 572. At 960 dp the raw value of 656 is
        // capped to 572; at 800 dp it is 496.
        inner.addView(info, lp(minOf(width - 88 - 174 - 42, 572), -2))
        // A weighted spacer pushes the poster to the far end of the row.
        inner.addView(View(activity), lp(0, 1).apply { weight = 1f })

        // Poster stack: a radial glow behind it, the image with a slight Y rotation and an
        // outline, and a diagonal sheen on top.
        val poster = FrameLayout(activity).apply {
            clipChildren = false
            addView(View(activity).apply {
                background = GradientDrawable().apply {
                    gradientType = GradientDrawable.RADIAL_GRADIENT; gradientRadius = dp(160).toFloat()
                    colors = intArrayOf(0x50FF6B35, 0x00FF6B35)
                }
            }, FrameLayout.LayoutParams(dp(270), dp(340), Gravity.CENTER))
            addView(image(field("image_poster"), radius = 12).apply {
                elevation = dp(22).toFloat()
                rotationY = -4f
                contentDescription = "پوستر ${field("name")}"
                foreground = box(Color.TRANSPARENT, 0x4AFFFFFF, 12)
            }, FrameLayout.LayoutParams(-1, -1))
            addView(View(activity).apply {
                background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0x30FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x45000000)).apply { cornerRadius = dp(12).toFloat() }
            }, FrameLayout.LayoutParams(-1, -1))
        }
        inner.addView(poster, LinearLayout.LayoutParams(dp(174), dp(261)).apply { marginStart = dp(42) })

        info.addView(row().apply {
            addView(View(activity).apply { background = box(accent, accent, 4) }, lp(5, 5).apply { marginEnd = dp(8) })
            addView(label(if (series) "سریال در نمایش" else "سینما، در نمایش", 11f, accent, true))
        })
        info.addView(label(field("name"), 38f, semiBold = true).apply {
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(6), 0, dp(4))
        })
        info.addView(label(field("name_en"), 16f, secondary).apply {
            gravity = Gravity.END; textDirection = View.TEXT_DIRECTION_LTR; maxLines = 1
        })
        // Facts row of year, first country and running time. meta() skips blank text, so a missing
        // field leaves no empty chip.
        val facts = row().apply { setPadding(0, dp(10), 0, dp(10)) }
        meta(facts, fa(field("year")), "calendar")
        // Only the first country is shown here; the about panel lists all of them.
        data.optJSONArray("countries")?.optJSONObject(0)?.optString("name")?.let { meta(facts, it, "globe") }
        // Duration is read in seconds, the unit Long.duration() expects; a zero or unparsable
        // value hides the chip.
        val length = field("duration").toLongOrNull() ?: 0L
        if (length > 0L) meta(facts, length.duration(), "clock")
        info.addView(facts)

        val badges = row().apply { isBaselineAligned = false }
        // The IMDb badge appears only when the rating parses to a number above zero.
        if ((field("imdb_rating").toDoubleOrNull() ?: 0.0) > 0.0) {
            badges.addView(row().apply {
                background = box(0x26E0BA57, 0x55E0BA57, 8)
                setPadding(dp(9), 0, dp(9), 0)
                layoutDirection = View.LAYOUT_DIRECTION_LTR
                addView(label("IMDb", 10f, 0xFF252013.toInt(), true).apply {
                    setTextColor(0xFF252013.toInt()); gravity = Gravity.CENTER
                    background = box(gold, gold, 3); setPadding(dp(4), dp(2), dp(4), dp(2))
                })
                addView(label(field("imdb_rating"), 13f, if (palette.light) 0xFF785100.toInt() else gold, true).apply {
                    gravity = Gravity.CENTER; setPadding(0, 0, 0, 0)
                }, lp(-2, -1).apply { leftMargin = dp(8) })
            }, lp(-2, 32).apply { setMargins(dp(5), 0, dp(5), 0) })
        }
        // flag() accepts only "true" or "1" as the text form, so any other value hides these
        // badges.
        if (flag("has_dubbed")) badge(badges, "دوبله فارسی", "audio")
        if (flag("has_subtitles")) badge(badges, "زیرنویس فارسی", "subtitle")
        info.addView(badges, lp(-1, -2).apply { bottomMargin = dp(10) })

        // Genre chips wrap onto a new line once the info column width is filled
        val genres = column()
        var genreRow = row()
        // The same cap as the column width above, kept in dp and converted with dp() in the
        // comparison.
        val maxWidth = minOf(width - 88 - 174 - 42, 572)
        var used = 0
        data.optJSONArray("genres")?.objects().orEmpty().map { it.optString("name") }.filter { it.isNotBlank() }.forEach { name ->
            val chip = label(name, 11f, if (palette.light) 0xFF79361E.toInt() else 0xFFF0C2AD.toInt()).apply {
                gravity = Gravity.CENTER; setPadding(dp(12), 0, dp(12), 0)
                background = box(0x24FF6B35, 0x55C77A58, 14)
                // measure(0, 0) asks for the chip's unconstrained natural size, which is available
                // before the chip is attached.
                measure(0, 0)
            }
            // The 8 dp end margin counts toward the used width.
            val chipWidth = chip.measuredWidth + dp(8)
            // A new row starts only when the current row already holds a chip, so a chip wider
            // than the column still gets placed, alone on its row. Example: with 496 dp available
            // and 300 dp used, a 220 dp chip starts a new row.
            if (used > 0 && used + chipWidth > dp(maxWidth)) {
                genres.addView(genreRow, lp(-1, 30).apply { bottomMargin = dp(5) })
                genreRow = row()
                used = 0
            }
            genreRow.addView(chip, lp(-2, 28).apply { marginEnd = dp(8) })
            used += chipWidth
        }
        // Adds the last, partly filled row; with no genres the column stays empty.
        if (genreRow.childCount > 0) genres.addView(genreRow, lp(-1, 30))
        info.addView(genres)
        buildAudience(info)
        info.addView(label(clean(field("description")), 13f, 0xFFCBCBD3.toInt()).apply {
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            setLineSpacing(dp(3).toFloat(), 1f); setPadding(0, dp(8), 0, dp(9))
        })

        // Hidden until refreshProgress finds enough stored progress.
        progress = column().apply { visibility = View.GONE; setPadding(0, dp(3), 0, dp(7)) }
        progressLabel = label("", 10f, 0xFFC6C6CE.toInt())
        progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progressTintList = ColorStateList.valueOf(accent)
            progressBackgroundTintList = ColorStateList.valueOf(lineColor)
        }
        progress.addView(progressLabel, lp(-1, -2))
        progress.addView(progressBar, lp(-1, 3))
        info.addView(progress, lp(-1, -2))

        val actions = row().apply {
            clipChildren = false; clipToPadding = false
            setPadding(dp(3), dp(3), dp(3), dp(3))
        }
        val playWidth = if (serverList) 162 else 176
        // For a series the primary button opens the episodes tab instead of calling onPlay.
        playButton = action(if (series) "انتخاب قسمت" else "پخش آنلاین", "play", true) {
            if (series) select("episodes") else onPlay()
        }
        // A film that cannot play online gets an inert label in place of the play button, which
        // then stays detached.
        if (!series && !data.optBoolean("can_play_online")) {
            actions.addView(label("پخش به\u200cزودی", 13f, muted).apply {
                background = box(panel, lineColor); gravity = Gravity.CENTER
            }, lp(playWidth, 44).apply { marginEnd = dp(10) })
        } else {
            actions.addView(playButton, lp(playWidth, 44).apply { marginEnd = dp(10) })
        }
        // Local saved state for the onSave path, replaced by onSave's return value on each click.
        var marked = initiallySaved
        // With serverList the button starts in the not-saved look and stays disabled until
        // bindWatchlist supplies the real state.
        bookmarkButton = action(watchlistButtonLabel(marked && !serverList), if (marked && !serverList) "saved" else "bookmark", false) {}
        bookmarkButton.maxLines = 1
        bookmarkButton.ellipsize = TextUtils.TruncateAt.END
        bookmarkButton.textSize = 12f
        bookmarkButton.setPadding(dp(12), dp(8), dp(12), dp(8))
        if (serverList) {
            bookmarkButton.isEnabled = false
            bookmarkButton.alpha = .65f
        }
        // Server lists go through toggleList and its callback. Otherwise onSave toggles the state
        // at once, and its Boolean result is painted.
        bookmarkButton.setOnClickListener {
            if (serverList) {
                toggleList()
            } else {
                marked = onSave()
                paintBookmark(marked)
            }
        }
        actions.addView(bookmarkButton, lp(236, 44).apply { marginEnd = dp(10) })
        actions.addView(action("درباره فیلم", "info", false) { select("about") }, lp(133, 44))
        info.addView(actions)
        // The download entry shows only when onDownload is given, and only for films that can play
        // online or already have a download under progressKey. Its label depends on whether that
        // download exists.
        if (!series && (data.optBoolean("can_play_online") || progressKey in downloadedPaths)) {
            onDownload?.let { download ->
                info.addView(action(
                    if (progressKey in downloadedPaths) "دانلودشده · مدیریت دانلودها" else "دانلود برای تماشای آفلاین",
                    "download", false, download
                ).apply { tag = "detail-download" }, lp(300, 40).apply { topMargin = dp(8) })
            }
        }
        onAddToUserList?.let { add ->
            info.addView(action("افزودن به لیست دلخواه", "lists", false, add).apply {
                tag = "detail-add-user-list"
            }, lp(236, 40).apply { topMargin = dp(8) })
        }
        hero.addView(inner, FrameLayout.LayoutParams(-1, -2))
        // The hero keeps a minimum height of 430 dp however little content it has.
        hero.minimumHeight = dp(430)
        content.addView(hero, LinearLayout.LayoutParams(-1, -2))
    }

    /**
     * Maps the literal text "null" to an empty string, so blank checks and labels treat it as
     * missing.
     */
    private fun field(key: String) = data.optString(key).let { if (it == "null") "" else it }
    /**
     * Joins the non-blank name fields of an array of objects with the Persian comma; a missing
     * array gives an empty string.
     */
    private fun names(key: String) = data.optJSONArray(key)?.objects().orEmpty().mapNotNull { it.optString("name").takeIf(String::isNotBlank) }.joinToString("، ")
    /**
     * Reads the value as text, so a JSON true and the strings "true" or "1" all count.
     */
    private fun flag(key: String) = data.optString(key).let { it == "true" || it == "1" }

    /**
     * Replaces each ASCII digit with the Persian digit at the same index of the escape string and
     * leaves other characters alone. It accepts any value through toString, so years, counts and
     * percentages all pass through it.
     */
    private fun fa(value: Any): String =
        value.toString().map { if (it in '0'..'9') "\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9"[it - '0'] else it }.joinToString("")

    private fun meta(parent: LinearLayout, text: String, icon: String) {
        if (text.isNotBlank()) parent.addView(detailChip(text, icon, 0xFFD3D4DC.toInt(), 0x6612141B, 0x303D404B), LinearLayout.LayoutParams(-2, dp(30)).apply { marginEnd = dp(10) })
    }

    private fun badge(parent: LinearLayout, text: String, icon: String) {
        parent.addView(detailChip(text, icon, 0xFFDDDFE7.toInt(), 0xB31B202B.toInt(), 0xFF363D4B.toInt()), LinearLayout.LayoutParams(-2, dp(32)).apply { setMargins(dp(5), 0, dp(5), 0) })
    }

    /**
     * Icon and text chip. In the light palette the fill, stroke and text take fixed light values
     * and the secondary tone instead of the arguments.
     */
    private fun detailChip(text: String, kind: String, colour: Int, fill: Int, stroke: Int): LinearLayout =
        LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = box(if (palette.light) 0xFFE8ECF3.toInt() else fill, if (palette.light) 0xFFCAD2DF.toInt() else stroke, 9)
            setPadding(dp(10), 0, dp(10), 0)
            addView(ImageView(activity).apply {
                setImageDrawable(icon(kind, if (palette.light) secondary else colour, 16))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(16), dp(16)).apply { marginEnd = dp(7) })
            addView(label(text, 11f, if (palette.light) secondary else colour).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(0, 0, 0, 0)
            }, LinearLayout.LayoutParams(-2, -1))
        }

    /**
     * Vote row: the score and totals in a weighted column, with like and dislike buttons at the
     * end. It starts with placeholder texts until showReactions runs, and paints the buttons once
     * so they have their unselected look.
     */
    private fun buildAudience(parent: LinearLayout) {
        val line = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = box(if (palette.light) 0xFFFFFFFF.toInt() else 0xB312171E.toInt(), if (palette.light) 0xFFCAD2DF.toInt() else 0xFF303A43.toInt(), 10)
            setPadding(dp(12), dp(8), dp(12), dp(8)); clipChildren = false; clipToPadding = false
        }
        line.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            audienceScore = label("امتیاز کاربران", 14f, positive, true)
            audienceTotal = label("در حال دریافت رأی\u200cها…", 11f, secondary)
            addView(audienceScore); addView(audienceTotal)
        }, LinearLayout.LayoutParams(0, -2, 1f))
        likeButton = vote("می\u200cپسندم", "like"); dislikeButton = vote("نمی\u200cپسندم", "dislike")
        line.addView(likeButton, LinearLayout.LayoutParams(-2, dp(40)).apply { marginStart = dp(10) })
        line.addView(dislikeButton, LinearLayout.LayoutParams(-2, dp(40)).apply { marginStart = dp(8) })
        parent.addView(line, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(9); bottomMargin = dp(2) })
        paintReactions()
    }

    /**
     * Vote buttons call toggleReaction with their value. A focus change repaints both, because the
     * focused button gets a thicker accent stroke.
     */
    private fun vote(text: String, value: String) = action(text, value, false) { toggleReaction(value) }.also {
        it.textSize = 12f; it.setPadding(dp(12), 0, dp(12), 0); it.stateListAnimator = null; it.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        it.setOnFocusChangeListener { _, _ -> paintReactions() }
    }

    /**
     * Set by bindReactions; while it is null, vote clicks do nothing.
     */
    internal var reactionHandler: ((String) -> Unit)? = null
    /**
     * True from a vote click until showReactions or reactionLoading(false) clears it; clicks in
     * between are dropped.
     */
    internal var reactionBusy = false

    fun bindReactions(handler: (String) -> Unit) {
        reactionHandler = handler
    }

    /**
     * Only the busy flag changes here; both buttons keep full opacity in either state.
     */
    fun reactionLoading(loading: Boolean) {
        reactionBusy = loading
        likeButton.alpha = 1f; dislikeButton.alpha = 1f
    }

    /**
     * Applies the server's vote stats. A null means the fetch failed: the total line says so,
     * while the score and the current reaction keep their old values. Negative counts are clamped
     * to zero.
     */
    fun showReactions(stats: JSONObject?) {
        reactionLoading(false)
        if (stats == null) {
            audienceTotal.text = "دریافت رأی\u200cها ناموفق بود"
            return
        }
        val likes = stats.optLong("likes_count").coerceAtLeast(0)
        val dislikes = stats.optLong("dislikes_count").coerceAtLeast(0)
        val total = likes + dislikes
        // Any value other than "like" or "dislike" clears the highlighted vote.
        reaction = stats.optString("user_reaction").takeIf { it == "like" || it == "dislike" }
        // The like percentage is rounded with Math.rint: 2 likes and 1 dislike give 66.67, shown
        // as 67. With no votes, a prompt to cast the first vote is shown instead.
        audienceScore.text = if (total > 0) "${fa(Math.rint(likes * 100.0 / total).toInt())}٪ رضایت کاربران" else "اولین رأی را ثبت کنید"
        audienceTotal.text = fa(total) + " رأی  •  " + fa(likes) + " لایک  /  " + fa(dislikes) + " دیسلایک"
        paintReactions()
    }

    /**
     * Checks, in order, that the vote views exist, a handler is bound and no request is pending.
     * The local reaction is not changed here; the highlight updates only when showReactions brings
     * new stats.
     */
    private fun toggleReaction(value: String) {
        if (!::likeButton.isInitialized) return
        val handler = reactionHandler ?: return
        if (reactionBusy) return
        reactionLoading(true)
        handler(value)
    }

    /**
     * Repaints both vote buttons from reaction and focus. A chosen vote takes the positive or
     * negative tone. Focus takes precedence for the stroke, which is then drawn in accent at 2 dp
     * instead of 1.
     */
    private fun paintReactions() {
        if (!::likeButton.isInitialized) return
        listOf(likeButton to "like", dislikeButton to "dislike").forEach { (button, value) ->
            val selectedReaction = reaction == value
            val colour = if (selectedReaction) (if (value == "like") positive else negative) else palette.foreground
            button.isSelected = selectedReaction
            button.setTextColor(colour)
            button.setCompoundDrawablesRelative(icon(value, colour, 18), null, null, null)
            val backgroundColor = if (palette.light) {
                if (selectedReaction) if (value == "like") 0xFFE4F3EA.toInt() else 0xFFFCE9E6.toInt() else if (button.hasFocus()) 0xFFFFF1E9.toInt() else 0xFFF1F3F7.toInt()
            } else if (selectedReaction) 0xFF233334.toInt() else 0xFF1B202B.toInt()
            val strokeColor = if (button.hasFocus()) accent else if (selectedReaction) colour else if (palette.light) 0xFFABB7C9.toInt() else 0xFF3B4452.toInt()
            button.background = box(backgroundColor, strokeColor, 8).apply {
                setStroke(dp(if (button.hasFocus()) 2 else 1), strokeColor)
            }
        }
    }

    /**
     * Reads the stored position for progressKey and converts it from milliseconds to seconds, then
     * decides whether to offer resuming; series never show this row. Example: 1800 s watched of a
     * 5400 s film shows 33% with 3600 s left, which is rendered as one hour.
     */
    fun refreshProgress() {
        if (!::progress.isInitialized || series) return
        val position = AccountPlaybackProgress.preferences(activity).getLong(progressKey, 0L) / 1000L
        val duration = field("duration").toLongOrNull() ?: 0L
        // Resumable only with at least ten seconds watched and a known duration; anything else
        // hides the row.
        val viable = position >= 10L && duration > 0L
        progress.visibility = if (viable) View.VISIBLE else View.GONE
        // Showing or hiding the row changes the hero's height. If the tabs are pinned, the page
        // scrolls again to the new hero.height after layout so the tabs stay at the top.
        val pinned = sticky.visibility == View.VISIBLE
        hero.requestLayout()
        if (pinned) scroll.post { scroll.scrollTo(0, hero.height) }
        // Label priority: resume when progress is viable, then offline play when a download
        // exists, otherwise online play.
        playButton.text = if (viable) "ادامه تماشا" else if (progressKey in downloadedPaths) "پخش آفلاین" else "پخش آنلاین"
        if (viable) {
            // The integer percentage is truncated and clamped to 0..100, so a stored position past
            // the end still shows 100.
            val percent = ((position * 100) / duration).toInt().coerceIn(0, 100)
            progressBar.progress = percent
            progressLabel.text = "${fa(percent)}٪ تماشا شده    •    ${(duration - position).coerceAtLeast(0L).duration()} باقی\u200cمانده"
        }
    }

    /**
     * Formats seconds as hours and minutes with Persian digits. 5400 is 90 minutes, shown as 1
     * hour and 30 minutes; 3600 drops the minutes part; anything under 60 gives the
     * less-than-a-minute text.
     */
    private fun Long.duration(): String {
        val minutes = this / 60
        return when {
            minutes >= 60 -> "${fa(minutes / 60)} ساعت${if (minutes % 60 > 0) " و ${fa(minutes % 60)} دقیقه" else ""}"
            minutes > 0 -> "${fa(minutes)} دقیقه"
            else -> "کمتر از یک دقیقه"
        }
    }

    /**
     * Adds one full tab strip to host and records each button under its key; every button gets a
     * fresh view id.
     */
    private fun buildTabs(host: HorizontalScrollView) {
        host.addView(row().apply {
            setPadding(dp(36), 0, dp(36), 0)
            // Tab order: about, episodes (series only), related, magazine, comments.
            val tabs = mutableListOf(Triple("about", "درباره", "info"))
            if (series) tabs += Triple("episodes", "قسمت\u200cها", "play")
            tabs += Triple("related", "پیشنهادها", "grid")
            tabs += Triple("magazine", "مجله", "magazine")
            tabs += Triple("comments", "دیدگاه\u200cها", "comment")
            for ((key, label, iconName) in tabs) {
                val button = Button(activity).apply {
                    id = View.generateViewId()
                    text = label; tag = key; textSize = 13f; typeface = bold; isAllCaps = false
                    minimumHeight = 0; minimumWidth = 0; isFocusableInTouchMode = true
                    setPadding(dp(22), 0, dp(22), 0); compoundDrawablePadding = dp(8)
                    setCompoundDrawablesRelative(icon(iconName, muted, 17), null, null, null)
                    setOnFocusChangeListener { _, _ -> styleTabs() }
                    setOnClickListener { select(key) }
                    // D-pad up from any tab goes to the play button; this reads playButton, so
                    // buildHero must run first.
                    nextFocusUpId = playButton.id
                    // Uses the id known at build time; renderEpisodes updates it whenever the
                    // season changes.
                    if (key == "episodes") nextFocusDownId = episodeSeasonFocusId
                    // Hidden until titleMagazine creates the magazine panel and reveals both
                    // copies.
                    if (key == "magazine") visibility = View.GONE
                }
                tabButtons.getOrPut(key) { mutableListOf() }.add(button)
                addView(button, LinearLayout.LayoutParams(dp(146), dp(56)))
            }
        })
    }

    /**
     * Restyles every tab copy: the selected key and any focused button use the accent colour. The
     * background stacks a full-size fill, tinted on focus, and a 3 dp bar at the bottom, inset 22
     * dp per side, coloured only for the selected tab.
     */
    private fun styleTabs() {
        tabButtons.forEach { (key, buttons) ->
            buttons.forEach { button ->
                val active = key == selected; val focused = button.hasFocus()
                val colour = if (active || focused) accent else muted
                button.isSelected = active; button.setTextColor(colour)
                button.compoundDrawablesRelative[0]?.setTint(colour)
                button.background = LayerDrawable(arrayOf(
                    box(if (focused) 0x25FF6B35 else ink, if (focused) 0x60FF6B35 else ink, 0),
                    box(if (active) accent else Color.TRANSPARENT, if (active) accent else Color.TRANSPARENT, 2)
                )).apply { setLayerHeight(1, dp(3)); setLayerGravity(1, Gravity.BOTTOM); setLayerInset(1, dp(22), 0, dp(22), 0) }
            }
        }
    }

    /**
     * Makes key the visible panel and restyles the tabs. With jump, after layout it scrolls the
     * tab strip to the top, updates pinning and focuses the visible copy of that tab.
     */
    private fun select(key: String, jump: Boolean = true) {
        // Unknown keys are ignored; this covers magazine before any articles have arrived.
        if (!panels.containsKey(key)) return
        val changed = selected != key
        selected = key
        panels.forEach { (name, panel) -> panel.visibility = if (name == key) View.VISIBLE else View.GONE }
        styleTabs()
        // Fades the panel in over 180 ms, only on a real change, so choosing the same tab again
        // does not flash.
        if (changed) panels[key]?.apply {
            alpha = 0f
            animate().alpha(1f).setDuration(180).start()
        }
        // Posted so the new panel is laid out first. setPinned is called with the resulting
        // offset; if the scroll was clamped short of hero.height, the strip stays unpinned and the
        // inline copy gets focus.
        if (jump) scroll.post {
            scroll.scrollTo(0, hero.height)
            setPinned(scroll.scrollY >= hero.height)
            val focusTarget = tabButtons[key].orEmpty().let { if (sticky.visibility == View.VISIBLE) it.lastOrNull() else it.firstOrNull() }
            focusTarget?.requestFocus()
        }
    }

    /**
     * Fills the about panel: a story column with an expandable synopsis and stat cards, a side
     * card of credits, then people and gallery sections when their data exists.
     */
    private fun buildAbout() {
        val row = LinearLayout(activity).apply { gravity = Gravity.TOP }
        val story = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        heading(story, "داستان " + field("name"))
        val description = clean(field("description")).ifBlank { "خلاصه داستان هنوز منتشر نشده است." }
        val synopsis = label(description, 15f, 0xFFD5D5DD.toInt()).apply {
            setLineSpacing(dp(6).toFloat(), 1f); maxLines = 4
            ellipsize = TextUtils.TruncateAt.END
        }
        story.addView(synopsis, LinearLayout.LayoutParams(-1, -2))
        // Created with an empty handler; the real toggle is set below because it changes
        // readMore's own text.
        val readMore = action("بیشتر بخوانید", "info", false) {}.apply {
            visibility = View.GONE
        }
        // Only offer "read more" when the synopsis is actually truncated
        synopsis.post {
            val textLayout = synopsis.layout
            // The last line's ellipsis count is positive only when maxLines cut the text. layout
            // stays null until the view has been laid out, which is why this check is posted.
            readMore.visibility = if (textLayout != null && textLayout.lineCount > 0 && textLayout.getEllipsisCount(textLayout.lineCount - 1) > 0) View.VISIBLE else View.GONE
        }
        // Int.MAX_VALUE marks the expanded state. A click switches between 4 lines and unlimited
        // and swaps the button label.
        readMore.setOnClickListener {
            val expanded = synopsis.maxLines == Int.MAX_VALUE
            synopsis.maxLines = if (expanded) 4 else Int.MAX_VALUE; readMore.text = if (expanded) "بیشتر بخوانید" else "بستن متن"
        }
        story.addView(readMore, LinearLayout.LayoutParams(dp(156), dp(36)).apply { topMargin = dp(14) })

        val stats = row().apply { setPadding(0, dp(20), 0, 0) }
        stat(stats, field("imdb_rating"), "امتیاز IMDb")
        stat(stats, fa(field("year")), "سال انتشار")
        // Shows the duration as whole minutes; 5400 s becomes 90.
        field("duration").toLongOrNull()?.takeIf { it > 0 }?.let { stat(stats, fa(it / 60), "دقیقه تماشا") }
        story.addView(stats)
        row.addView(story, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(30) })

        // The side card's width is 30% of the screen's dp width, at most 290 dp.
        row.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = box(panel, lineColor, 12); setPadding(dp(20), dp(18), dp(20), dp(18))
            addView(label("شناسنامه فیلم", 17f, semiBold = true), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
            // Credit rows for genre, country, language and director. Blank rows are dropped, and a
            // separator goes only between consecutive rows.
            listOf(
                "ژانر" to names("genres"),
                "کشور سازنده" to names("countries"),
                "زبان اصلی" to names("languages"),
                "کارگردان" to names("directors")
            ).filter { it.second.isNotBlank() }.forEachIndexed { index, (title, value) ->
                if (index > 0) addView(View(activity).apply { setBackgroundColor(lineColor) }, LinearLayout.LayoutParams(-1, dp(1)).apply { topMargin = dp(10); bottomMargin = dp(10) })
                addView(label(title, 10f, muted))
                addView(label(value, 12f).apply { setLineSpacing(dp(3).toFloat(), 1f) })
            }
        }, lp(minOf((width * .3f).toInt(), 290), -2))
        about.addView(row)
        divider(about)
        // People and gallery append their own headings and return early when their arrays are
        // empty.
        buildPeople(); buildGallery()
    }

    /**
     * Stat card with the value above its title; a blank value adds nothing. The IMDb title string
     * selects the gold value colour.
     */
    private fun stat(parent: LinearLayout, value: String, title: String) {
        if (value.isBlank()) return
        parent.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(8))
            addView(label(value, 20f, if (title == "امتیاز IMDb") (if (palette.light) 0xFF785100.toInt() else gold) else palette.foreground, true))
            addView(label(title, 10f, muted))
        }, LinearLayout.LayoutParams(0, -2, 1f))
    }

    private fun divider(parent: LinearLayout) {
        parent.addView(View(activity).apply { setBackgroundColor(lineColor) }, LinearLayout.LayoutParams(-1, dp(1)).apply { topMargin = dp(24); bottomMargin = dp(24) })
    }

    /**
     * Section heading: an accent bar, a weighted title and an optional detail text at the end. A
     * null detail adds no view.
     */
    private fun heading(parent: LinearLayout, title: String, detail: String? = null) {
        parent.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(View(activity).apply { background = box(accent, accent, 2) }, LinearLayout.LayoutParams(dp(3), dp(20)).apply { marginEnd = dp(10) })
            addView(label(title, 21f, semiBold = true), LinearLayout.LayoutParams(0, -2, 1f))
            if (detail != null) addView(label(detail, 12f, muted))
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(18) })
    }

    /**
     * Makes a card focusable and clickable with a fresh id. On focus it gets an accent outline,
     * grows 3.5% over 150 ms and rises by 10 dp of elevation; all of this reverses on blur.
     */
    private fun focusCard(view: View, fill: Int = panel) {
        view.id = View.generateViewId(); view.isFocusable = true; view.isClickable = true; view.isFocusableInTouchMode = true
        view.setOnFocusChangeListener { _, focused ->
            view.background = box(fill, if (focused) accent else lineColor, 10)
            view.animate().scaleX(if (focused) 1.035f else 1f).scaleY(if (focused) 1.035f else 1f).setDuration(150).start()
            view.elevation = dp(if (focused) 10 else 0).toFloat()
        }
    }

    /**
     * Actor cards come first, then directors, each labelled with its role; the heading count
     * covers both. Each card passes its person's JSON to onArtist.
     */
    private fun buildPeople() {
        val people = data.optJSONArray("actors")?.objects().orEmpty().map { it to "بازیگر" } + data.optJSONArray("directors")?.objects().orEmpty().map { it to "کارگردان" }
        if (people.isEmpty()) return
        heading(about, "بازیگران و عوامل", fa(people.size) + " نفر")
        val cards = row().apply { clipChildren = false; setPadding(dp(6), dp(8), dp(6), dp(10)) }
        people.forEach { (person, role) ->
            cards.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(9), dp(12), dp(9), dp(10))
                background = box(panel, lineColor, 10)
                addView(TvUi(activity).portrait(person.optString("name"), person.optString("image")), LinearLayout.LayoutParams(dp(82), dp(82)))
                addView(label(person.optString("name"), 12f, semiBold = true).apply { gravity = Gravity.CENTER; maxLines = 2 }, LinearLayout.LayoutParams(-1, dp(42)).apply { topMargin = dp(8) })
                addView(label(role, 10f, muted).apply { gravity = Gravity.CENTER })
                focusCard(this)
                contentDescription = "${person.optString("name")}، $role"
                setOnClickListener { onArtist(person) }
            }, lp(132, 176, 5))
        }
        about.addView(HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false; clipChildren = false; addView(cards) })
    }

    private fun buildGallery() {
        // Strip tiles prefer each photo's thumbnail and fall back to url; the dialog always loads
        // url.
        val photos = data.optJSONArray("gallery")?.objects().orEmpty()
        if (photos.isEmpty()) return
        divider(about)
        heading(about, "تصاویر و جزئیات", fa(photos.size) + " تصویر")
        val gallery = row().apply { setPadding(dp(5), dp(6), dp(5), dp(8)); clipChildren = false }
        photos.forEachIndexed { index, photo ->
            gallery.addView(FrameLayout(activity).apply {
                setPadding(dp(3), dp(3), dp(3), dp(3)); background = box(panel, lineColor, 10)
                addView(image(photo.optString("thumbnail", photo.optString("url"))), FrameLayout.LayoutParams(-1, -1))
                // The position badge is 1-based: the first of 6 photos shows 1 / 6.
                addView(label("${fa(index + 1)} / ${fa(photos.size)}", 10f, 0xFFFFFFFF.toInt()).apply {
                    background = box(0xB3000000.toInt(), 0xB3000000.toInt(), 10); setPadding(dp(8), dp(4), dp(8), dp(4))
                }, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END).apply { setMargins(dp(10), dp(10), dp(10), dp(10)) })
                focusCard(this); contentDescription = "تصویر ${fa(index + 1)} از ${field("name")}"
                setOnClickListener { openGallery(photos, index) }
            }, lp(246, 148, 5))
        }
        about.addView(HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false; clipChildren = false; addView(gallery) })
    }

    /**
     * Full-screen dialog that pages through photos. index is an IntRef shared by the dialog and
     * both paging actions, so they all see the same current photo.
     */
    private fun openGallery(photos: List<JSONObject>, start: Int) {
        val index = Ref.IntRef().apply { element = start }
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(ink); setPadding(dp(30), dp(12), dp(30), dp(16))
        }
        val image = ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        val caption = label("", 13f, muted).apply { gravity = Gravity.CENTER }
        // The buttons are held in references so the paging actions can refer to them before
        // they exist.
        val previous = Ref.ObjectRef<Button>()
        val next = Ref.ObjectRef<Button>()
        // GalleryDialog gets the same index, image, caption and button refs as the paging actions.
        val dialog = GalleryDialog(index, photos, this, image, caption, previous, next, activity)
        layout.addView(row().apply {
            addView(caption, LinearLayout.LayoutParams(0, -2, 1f))
            addView(action("بستن", "close", false, GalleryCloseAction(dialog)), LinearLayout.LayoutParams(dp(100), dp(36)))
        })
        layout.addView(image, LinearLayout.LayoutParams(-1, 0, 1f))
        layout.addView(row().apply {
            gravity = Gravity.CENTER
            previous.element = action("قبلی", "back", false, GalleryPreviousAction(index, this@DetailPage, photos, image, caption, previous, next))
            next.element = action("بعدی", "next", false, GalleryNextAction(index, photos, this@DetailPage, image, caption, previous, next))
            addView(previous.element, lp(120, 38, 5))
            addView(next.element, lp(120, 38, 5))
        })
        dialog.setContentView(layout); dialog.show()
        // The window is sized to full screen after show(); then the starting photo is rendered and
        // focus goes to the next button.
        dialog.window?.setLayout(-1, -1); openGalleryRender(this, photos, index, image, caption, previous, next); next.element.requestFocus()
    }

    /** Shows the photo at [index] with its caption and the paging buttons' state. */
    internal fun galleryRender(photos: List<JSONObject>, index: Int, picture: ImageView, counter: TextView, previous: Button, next: Button) {
        Glide.with(activity).load(photos[index].optString("url")).into(picture)
        counter.text = "${field("name")}    •    ${fa(index + 1)} از ${fa(photos.size)}"
        // Previous is disabled at index 0 and next at the last index, and a disabled button is
        // dimmed to 0.3; with a single photo both are off.
        previous.isEnabled = index > 0; next.isEnabled = index < photos.lastIndex
        previous.alpha = if (previous.isEnabled) 1f else .3f; next.alpha = if (next.isEnabled) 1f else .3f
    }

    /**
     * Builds the episodes panel for a series. Seasons are sorted by number, and the last (newest)
     * one starts selected with newest-first order. Selection and order live in Ref holders shared
     * by the season cards, the sort listener, showSortMenu and renderEpisodes, so any of them can
     * change the state and redraw the same list.
     */
    private fun buildEpisodes(): LinearLayout {
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(42), dp(26), dp(42), dp(36))
        }
        val seasons = data.optJSONArray("seasons")?.objects().orEmpty().sortedBy { it.optInt("season_number") }
        heading(panel, "فصل\u200cها و قسمت\u200cها", seasons.takeIf { it.isNotEmpty() }?.let { fa(it.size) + " فصل" })
        // With no seasons there is only a placeholder card, with no sort controls, and
        // episodeSeasonFocusId stays NO_ID.
        if (seasons.isEmpty()) {
            empty(panel, "قسمتی منتشر نشده", "قسمت\u200cهای این سریال پس از انتشار اینجا نمایش داده می\u200cشوند.", "play")
            return panel
        }
        val selectedSeason = Ref.IntRef().apply { element = seasons.lastIndex }
        val newestFirst = Ref.BooleanRef().apply { element = true }
        val seasonViews = mutableListOf<LinearLayout>()
        val seasonRow = row().apply { setPadding(dp(2), dp(4), dp(2), dp(4)) }
        val seasonScroll = HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            addView(seasonRow)
        }
        panel.addView(seasonScroll, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(18) })
        val seasonTitle = label("", 15f, semiBold = true)
        // The empty handler is replaced below by EpisodeSortClickListener once the Refs and the
        // list exist.
        val sortButton = action("مرتب\u200cسازی", "filter", false) {}.also(::styleSortControl)
        val sortRow = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(seasonTitle, LinearLayout.LayoutParams(0, -2, 1f))
            addView(sortButton, LinearLayout.LayoutParams(dp(150), dp(40)))
        }
        panel.addView(sortRow, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        panel.addView(list, LinearLayout.LayoutParams(-1, -2))

        // Choosing the current season again does nothing. Otherwise it restyles the cards, redraws
        // the list and smooth-scrolls so the tab strip sits at the top.
        fun selectSeason(index: Int) {
            if (selectedSeason.element == index) return
            selectedSeason.element = index
            styleSeasons(seasonViews, selectedSeason)
            renderEpisodes(
                seasons,
                selectedSeason,
                newestFirst,
                seasonTitle,
                list,
                seasonViews,
                sortButton
            )
            scroll.post { scroll.smoothScrollTo(0, hero.height) }
        }

        sortButton.setOnClickListener(EpisodeSortClickListener(this, sortButton, newestFirst, seasons, selectedSeason, seasonTitle, list, seasonViews))
        seasons.forEachIndexed { index, season ->
            val seasonNumber = season.optInt("season_number")
            val episodeCount = season.optJSONArray("episodes")?.length() ?: 0
            seasonViews += LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                id = View.generateViewId(); isFocusable = true; isFocusableInTouchMode = true; isClickable = true
                setPadding(dp(18), dp(10), dp(18), dp(10)); minimumWidth = dp(138)
                // The title TextView must stay child 0, because styleSeasons recolours
                // getChildAt(0).
                addView(
                    label(
                        "فصل ${fa(seasonNumber)}${if (index == seasons.lastIndex) "  •  جدیدترین" else ""}",
                        13f,
                        semiBold = true
                    )
                )
                addView(label("${fa(episodeCount)} قسمت", 10f, muted))
                contentDescription = "فصل ${fa(seasonNumber)}، ${fa(episodeCount)} قسمت${if (index == seasons.lastIndex) "، جدیدترین فصل" else ""}"
                // A focus change restyles all cards so that only the focused one gets the white
                // outline.
                setOnFocusChangeListener { _, _ -> styleSeasons(seasonViews, selectedSeason) }
                setOnClickListener { selectSeason(index) }
                seasonRow.addView(this, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(10) })
            }
        }
        // First paint and list, for the newest season.
        styleSeasons(seasonViews, selectedSeason)
        renderEpisodes(seasons, selectedSeason, newestFirst, seasonTitle, list, seasonViews, sortButton)
        // After each layout, unless the season row holds focus, scrolls so that the selected
        // card's right edge meets the viewport's right edge. Example: a card ending at 1200 px in
        // a 900 px viewport gives a scrollX of 300; cards near the start clamp to 0.
        seasonScroll.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (!seasonScroll.hasFocus()) seasonScroll.scrollTo((seasonViews[selectedSeason.element].right - seasonScroll.width).coerceAtLeast(0), 0)
        }
        return panel
    }

    /**
     * Removes the press animation and repaints on each focus change.
     */
    private fun styleSortControl(button: Button) {
        button.stateListAnimator = null
        button.setOnFocusChangeListener { _, focused -> paintSortControl(button, focused) }
        paintSortControl(button, button.hasFocus())
    }

    /**
     * Text and icon tint turn accent when the button is focused or selected; fill and stroke
     * change only with focus.
     */
    private fun paintSortControl(button: Button, focused: Boolean) {
        val colour = if (focused || button.isSelected) accent else palette.foreground
        button.background = box(if (focused) 0xFF201C1A.toInt() else panel, if (focused) accent else lineColor, 9)
        button.setTextColor(colour)
        button.compoundDrawablesRelative.filterNotNull().forEach { it.setTint(colour) }
    }

    /**
     * The selected season gets the active fill and an accent title. A focused card gets a white
     * stroke, which takes precedence over the active accent stroke.
     */
    private fun styleSeasons(views: List<LinearLayout>, selected: Ref.IntRef) {
        views.forEachIndexed { index, view ->
            val active = index == selected.element; val focused = view.hasFocus()
            view.isSelected = active
            view.background = box(if (active) 0xFF322017.toInt() else if (focused) 0xFF242630.toInt() else panel, if (focused) 0xFFFFFFFF.toInt() else if (active) accent else lineColor, 10)
            (view.getChildAt(0) as TextView).setTextColor(if (active) accent else palette.foreground)
        }
    }

    /**
     * Drop-down with the two sort orders. The popup is focusable, so D-pad input goes to it, and
     * dismissing it returns focus to the sort button. The current order gets a check mark and
     * accent colour and receives focus.
     */
    internal fun showSortMenu(
        anchor: Button, newest: Ref.BooleanRef, seasons: List<JSONObject>,
        seasonIndex: Ref.IntRef, title: TextView, list: LinearLayout, seasonViews: List<LinearLayout>
    ) {
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            background = box(0xFF1C1C1C.toInt(), lineColor, 10)
            setPadding(dp(6), dp(6), dp(6), dp(6))
        }
        val popup = PopupWindow(panel, dp(280), -2, true).apply {
            setBackgroundDrawable(box(0xFF1C1C1C.toInt(), lineColor, 10))
            elevation = dp(12).toFloat(); isOutsideTouchable = true
            setOnDismissListener { anchor.requestFocus() }
        }
        val options = listOf("جدیدترین به قدیمی\u200cترین" to true, "قدیمی\u200cترین به جدیدترین" to false)
        // An ideographic space takes the check mark's place on the option that is not current.
        val buttons = options.map { (text, order) ->
            action("${if (order == newest.element) "✓" else "\u3000"}   $text", null, false) {
                // Dismisses first, then redraws only if the order actually changed.
                popup.dismiss(); if (newest.element != order) {
                    newest.element = order; renderEpisodes(seasons, seasonIndex, newest, title, list, seasonViews, anchor)
                }
            }.apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL; textSize = 12f
                setTextColor(if (order == newest.element) accent else palette.foreground); isSelected = order == newest.element
                styleSortControl(this); contentDescription = text + if (order == newest.element) "، انتخاب\u200cشده" else ""
                panel.addView(this, LinearLayout.LayoutParams(-1, dp(44)).apply { bottomMargin = dp(3) })
            }
        }
        popup.showAsDropDown(anchor, 0, dp(6), Gravity.END)
        // Index 0 is newest-first, matching the order of the options list.
        buttons[if (newest.element) 0 else 1].requestFocus()
    }

    /**
     * Redraws the episode list for the season at index, then rewires D-pad links: season cards
     * lead down to the sort button, sort leads up to the selected season and down to the first
     * episode, and the episodes tabs lead down to the selected season.
     */
    internal fun renderEpisodes(
        seasons: List<JSONObject>, index: Ref.IntRef, newest: Ref.BooleanRef,
        title: TextView, list: LinearLayout, seasonViews: List<LinearLayout>, sort: Button,
    ) {
        val season = seasons[index.element]
        // Sorts ascending by episode_number and reverses for newest-first: 3, 1, 2 become 1, 2, 3,
        // or 3, 2, 1 when newest is true.
        val sorted = season.optJSONArray("episodes")?.objects().orEmpty().sortedWith(compareBy { it.optInt("episode_number") })
            .let { if (newest.element) it.reversed() else it }
        val seasonNumber = season.optInt("season_number")
        title.text = "فصل ${fa(seasonNumber)}    •    ${fa(sorted.size)} قسمت"
        list.removeAllViews()
        // An empty season shows a placeholder card, and the loop below then adds nothing.
        if (sorted.isEmpty()) empty(list, "قسمتی برای این فصل منتشر نشده", "برای تماشای قسمت\u200cهای موجود، فصل دیگری انتخاب کنید.", "play")
        sorted.forEach { episode ->
            val episodeNumber = episode.optInt("episode_number")
            val online = episode.optBoolean("can_play_online")
            val view = row().apply {
                id = View.generateViewId(); background = box(panel, lineColor, 12)
                setPadding(dp(12), dp(12), dp(12), dp(12)); clipToOutline = true
                // An episode without its own background image uses the title's background.
                val imageUrl = episode.optString("image_background").let { if (it == "null") "" else it }
                    .ifBlank { field("image_background") }
                addView(image(imageUrl, radius = 8), LinearLayout.LayoutParams(dp(136), dp(76)).apply { marginEnd = dp(16) })
                val subtitle = "فصل ${fa(seasonNumber)} قسمت ${fa(episodeNumber)}"
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(label(subtitle, 15f, semiBold = true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(-1, -2))
                    val text = clean(episode.optString("description").let { if (it == "null") "" else it })
                    if (text.isNotBlank()) addView(label(text, 12f, muted).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(dp(3).toFloat(), 1f) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(5) })
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(16) })
                val playLabel = label(if (online) "تماشا" else "به\u200cزودی", 12f, if (online) accent else muted, true).apply {
                    gravity = Gravity.CENTER; background = box(if (online) 0x22FF6B35 else 0xFF1C1E27.toInt(), if (online) 0x22FF6B35 else 0xFF1C1E27.toInt(), 8)
                    if (online) setCompoundDrawablesRelative(icon("play", accent, 16), null, null, null)
                    compoundDrawablePadding = dp(6); setPadding(dp(10), 0, dp(10), 0)
                }
                addView(playLabel, LinearLayout.LayoutParams(dp(96), dp(40)))
                // The download button appears only for playable episodes, and only when
                // onDownloadEpisode is given.
                if (online && onDownloadEpisode != null) {
                    // This episode's download path; whether downloadedPaths contains it decides
                    // the label.
                    val key = "series/${field("id")}/seasons/$seasonNumber/episodes/$episodeNumber/play-links"
                    addView(action(if (key in downloadedPaths) "دانلودشده" else "دانلود", "download", false) {
                        onDownloadEpisode.invoke(seasonNumber, episodeNumber)
                    }.also {
                        it.tag = "episode-download-$seasonNumber-$episodeNumber"
                        // D-pad right from the download button returns to the episode row.
                        it.nextFocusRightId = id
                    }, LinearLayout.LayoutParams(dp(116), dp(40)).apply { marginStart = dp(10) })
                }
                isFocusable = true; isFocusableInTouchMode = true; isClickable = true
                contentDescription = "$subtitle، ${if (online) "تماشا" else "به\u200cزودی"}"
                setOnFocusChangeListener { _, focused ->
                    background = box(if (focused) 0xFF201C1A.toInt() else panel, if (focused) accent else lineColor, 12)
                    playLabel.background = box(if (online && focused) accent else if (online) 0x22FF6B35 else 0xFF1C1E27.toInt(), if (online && focused) accent else if (online) 0x22FF6B35 else 0xFF1C1E27.toInt(), 8)
                    val playColour = if (online && focused) ink else if (online) accent else muted
                    playLabel.setTextColor(playColour); playLabel.compoundDrawablesRelative[0]?.setTint(playColour)
                }
                // An unplayable episode shows a toast instead of calling onEpisode.
                setOnClickListener {
                    if (online) onEpisode(seasonNumber, episodeNumber, episode.optString("name"))
                    else Toast.makeText(activity, "این قسمت هنوز قابل پخش نیست", Toast.LENGTH_SHORT).show()
                }
            }
            list.addView(view, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }
        // The empty-season card is not focusable, so firstEpisode is null and sort's down link
        // becomes NO_ID.
        val firstEpisode = list.getChildAt(0)?.takeIf { it.isFocusable }
        seasonViews.forEach { it.nextFocusDownId = sort.id }
        episodeSeasonFocusId = seasonViews[index.element].id
        sort.nextFocusUpId = episodeSeasonFocusId
        sort.nextFocusDownId = firstEpisode?.id ?: View.NO_ID
        sort.contentDescription = "مرتب\u200cسازی، ${if (newest.element) "جدیدترین به قدیمی\u200cترین" else "قدیمی\u200cترین به جدیدترین"}"
        firstEpisode?.nextFocusUpId = sort.id
        // During the first call from buildEpisodes no tabs exist yet; buildTabs reads
        // episodeSeasonFocusId when it creates them.
        tabButtons["episodes"].orEmpty().forEach { it.nextFocusDownId = episodeSeasonFocusId }
    }

    /**
     * Rounded rectangle drawable: fill and stroke pass through palette.surface, the stroke is 1 dp
     * and the radius is in dp.
     */
    private fun box(fill: Int, stroke: Int = fill, radius: Int = 10): GradientDrawable =
        GradientDrawable().apply { setColor(palette.surface(fill)); cornerRadius = dp(radius).toFloat(); setStroke(dp(1), palette.surface(stroke)) }

    /**
     * Text view in the page font with its colour passed through palette.text. Its 3 dp vertical
     * padding is reset by some callers.
     */
    private fun label(value: String, size: Float = 15f, colour: Int = Color.WHITE, semiBold: Boolean = false) = TextView(activity).apply {
        text = value; textSize = size; setTextColor(palette.text(colour)); typeface = if (semiBold) bold else regular
        gravity = Gravity.START; includeFontPadding = false; setPadding(0, dp(3), 0, dp(3))
    }

    private fun icon(kind: String, colour: Int = palette.foreground, size: Int = 19) =
        CinemaIcon(kind, colour).apply { setBounds(0, 0, dp(size), dp(size)) }

    /**
     * Standard page button with a fresh view id; primary selects the accent fill and white text.
     * On focus it lightens, gets a white stroke and 10 dp of elevation, and scales by 4.5% over
     * 150 ms. The isInitialized check covers focus events that arrive before buildHero assigns
     * hero, as the header's back button can.
     */
    private fun action(text: String, kind: String? = null, primary: Boolean = false, click: () -> Unit) = Button(activity).apply {
        id = View.generateViewId(); this.text = text; textSize = 13f; typeface = bold; isAllCaps = false
        minimumHeight = 0; minimumWidth = 0; isFocusableInTouchMode = true
        setTextColor(if (primary) Color.WHITE else palette.foreground)
        setPadding(dp(18), dp(8), dp(18), dp(8)); compoundDrawablePadding = dp(9)
        if (kind != null) setCompoundDrawablesRelative(icon(kind, if (primary) Color.WHITE else palette.foreground), null, null, null)
        background = box(if (primary) accent else 0xA61C1E27.toInt(), if (primary) accent else 0xFF3B3D46.toInt(), 9)
        setOnFocusChangeListener { _, focused ->
            background = box(if (primary) (if (focused) 0xFFFF824E.toInt() else accent) else (if (focused) 0xFF363039.toInt() else 0xA61C1E27.toInt()), if (focused) Color.WHITE else if (primary) accent else 0xFF3B3D46.toInt(), 9)
            elevation = dp(if (focused) 10 else 0).toFloat()
            animate().scaleX(if (focused) 1.045f else 1f).scaleY(if (focused) 1.045f else 1f).setDuration(150).start()
            // Focus on a hero control scrolls back to the top so the hero is fully visible
            if (focused && this@DetailPage::hero.isInitialized && insideHero() && scroll.scrollY > 0) scroll.post { scroll.smoothScrollTo(0, 0) }
        }
        setOnClickListener { click() }
    }

    /**
     * True when this view or one of its ancestors is hero; the walk stops at the first parent that
     * is not a View.
     */
    private fun View.insideHero(): Boolean {
        var current: View? = this
        while (current != null) {
            if (current === hero) return true
            current = current.parent as? View
        }
        return false
    }

    /**
     * Centre-cropped image clipped to its rounded box background; a literal "null" URL is given to
     * Glide as null.
     */
    private fun image(url: String, radius: Int = 10) = ImageView(activity).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP; background = box(panel, panel, radius); clipToOutline = true
        Glide.with(activity).load(url.takeUnless { it == "null" }).into(this)
    }

    /**
     * Turns HTML into plain text and trims whitespace at both ends.
     */
    private fun clean(value: String): String = HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim()

    /**
     * Builds LayoutParams in dp. Non-negative sizes are converted, while negatives pass through as
     * MATCH_PARENT (-1) or WRAP_CONTENT (-2). margin applies to all four sides: lp(120, 38, 5)
     * gives 120 × 38 dp with 5 dp margins.
     */
    private fun lp(
        width: Int = -2,
        height: Int = -2,
        margin: Int = 0
    ): LinearLayout.LayoutParams {
        val widthPx = if (width >= 0) dp(width) else width
        val heightPx = if (height >= 0) dp(height) else height
        return LinearLayout.LayoutParams(widthPx, heightPx).apply {
            setMargins(dp(margin), dp(margin), dp(margin), dp(margin))
        }
    }

    /**
     * Turns on the server watchlist once its state is known. It is ignored unless serverList is
     * set and the hero has been built, and it clears listBusy and enables the button.
     */
    fun bindWatchlist(onList: Boolean, toggle: (Boolean, (Boolean) -> Unit) -> Unit) {
        if (!serverList || !::bookmarkButton.isInitialized) return
        listed = onList; listToggle = toggle; listReady = true; listBusy = false
        bookmarkButton.isEnabled = true
        bookmarkButton.alpha = 1f
        paintList()
    }

    /**
     * Sends one request at a time: it disables the button and asks toggle for the opposite of
     * listed. The callback's Boolean becomes the new listed state, and the button is enabled
     * again.
     */
    private fun toggleList() {
        val toggle = listToggle ?: return
        if (!listReady || listBusy) return
        listBusy = true; bookmarkButton.isEnabled = false
        toggle(!listed) { ok ->
            if (!::bookmarkButton.isInitialized) return@toggle
            listBusy = false; listed = ok; bookmarkButton.isEnabled = true; bookmarkButton.alpha = 1f
            paintList()
        }
    }

    private fun paintList() {
        paintBookmark(listed)
    }

    /**
     * The label, icon and accessibility text all follow onList.
     */
    private fun paintBookmark(onList: Boolean) {
        bookmarkButton.text = watchlistButtonLabel(onList)
        bookmarkButton.setCompoundDrawablesRelative(icon(if (onList) "saved" else "bookmark"), null, null, null)
        bookmarkButton.contentDescription = bookmarkButton.text
    }

    private fun row() = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }

    private fun column() = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Appends up to three user-list cards to the about panel; an empty list adds nothing. A short
     * row is padded with weighted blank views so each card keeps a third of the width, so two
     * lists get one spacer.
     */
    fun userLists(items: List<JSONObject>, open: (String) -> Unit) {
        if (items.isEmpty()) return
        val ui = TvUi(activity)
        val section = ui.column().apply {
            tag = "detail-user-lists"
            setPadding(0, dp(20), 0, 0)
            addView(ui.text("این ${if (series) "سریال" else "فیلم"} در لیست\u200cهای کاربران", 20f, ui.foreground, true), ui.lp(-1, -2).apply { bottomMargin = dp(12) })
        }
        val row = ui.row().apply { gravity = Gravity.TOP }
        items.take(3).forEach { item ->
            row.addView(UserListViews.card(ui, item) { open(item.optString("id")) }, ui.lp(0, -2, 6).apply { weight = 1f })
        }
        repeat(3 - items.take(3).size) {
            row.addView(View(activity), ui.lp(0, 0, 6).apply { weight = 1f })
        }
        section.addView(row, ui.lp(-1, -2))
        about.addView(section, lp(-1, -2))
    }

    /**
     * The first non-empty result creates the section once. It is inserted into panelHost just
     * before the comments panel, registered in panels so select() accepts it, and both magazine
     * tab copies become visible. Every later result is passed to render.
     */
    internal fun titleMagazine(result: TitleMagazinePage, fetch: (Int) -> Unit, open: (HttpUrl) -> Unit) {
        // An empty result is dropped even before the section exists, so the tab stays hidden.
        if (result.articles.isEmpty()) return
        val section = magazine ?: DetailMagazineSection(activity, series, open).also {
            magazine = it
            it.visibility = View.GONE
            panelHost.addView(it, panelHost.indexOfChild(panels.getValue("comments")), FrameLayout.LayoutParams(-1, -2))
            panels["magazine"] = it
            tabButtons["magazine"].orEmpty().forEach { button -> button.visibility = View.VISIBLE }
        }
        section.render(result, fetch)
    }

    /**
     * Both forward to the section and do nothing before it exists.
     */
    internal fun magazineLoading() = magazine?.loading() ?: Unit

    internal fun magazineRetry(load: () -> Unit) = magazine?.retry(load) ?: Unit

    /**
     * Selects the magazine tab with a jump; this is ignored while no section exists.
     */
    internal fun restoreMagazine() = select("magazine")

    /**
     * Removes every child except the first, which is the heading.
     */
    private fun replaceAfterHeading(parent: LinearLayout) {
        while (parent.childCount > 1) parent.removeViewAt(1)
    }

    /**
     * Replaces the related panel below its heading. null shows a retry button and an empty list a
     * placeholder; otherwise it builds a grid of cards that call onRelated. There are five columns
     * from 850 dp wide, four below, and the last row is padded with spacers: 7 items at 5 columns
     * give a full row, then 2 cards plus 3 spacers.
     */
    fun recommendations(items: List<JSONObject>?, retry: () -> Unit) {
        replaceAfterHeading(related)
        if (items == null) {
            related.addView(action("دریافت پیشنهادها ناموفق بود؛ تلاش دوباره", "grid", false, retry))
            return
        }
        if (items.isEmpty()) {
            empty(related, "پیشنهادی ثبت نشده", "برای این عنوان هنوز پیشنهاد مشابهی در دسترس نیست.", "grid")
            return
        }
        val ui = TvUi(activity)
        val columns = if (width >= 850) 5 else 4
        items.chunked(columns).forEach { rowItems ->
            val row = LinearLayout(activity).apply { gravity = Gravity.TOP; clipChildren = false }
            rowItems.forEach { item ->
                row.addView(ui.card(item, locked = item.optBoolean("locked"), onOpen = { onRelated(it) }), lp(0, -2, 6).apply { weight = 1f })
            }
            repeat(columns - rowItems.size) { row.addView(View(activity), lp(0, 1, 6).apply { weight = 1f }) }
            related.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }
    }

    /**
     * Centred placeholder card with an icon, a title and body text.
     */
    private fun empty(parent: LinearLayout, title: String, body: String, icon: String) {
        parent.addView(column().apply {
            gravity = Gravity.CENTER
            background = box(panel, lineColor, 14)
            setPadding(dp(30), dp(34), dp(30), dp(34))
            addView(ImageView(activity).apply { setImageDrawable(CinemaIcon(icon, accent)) }, LinearLayout.LayoutParams(dp(34), dp(34)).apply { bottomMargin = dp(12) })
            addView(label(title, 18f, semiBold = true).apply { gravity = Gravity.CENTER })
            addView(label(body, 13f, muted).apply { gravity = Gravity.CENTER })
        }, LinearLayout.LayoutParams(-1, -2))
    }
}

/**
 * Bookmark button label for the given saved state.
 */
fun watchlistButtonLabel(saved: Boolean) =
    if (saved) "حذف از لیست تماشا" else "افزودن به لیست تماشا"

/**
 * Reads the current index and the buttons out of their refs and renders that gallery photo.
 */
internal fun openGalleryRender(page: DetailPage, photos: List<JSONObject>, index: Ref.IntRef, picture: ImageView, counter: TextView,
    previous: Ref.ObjectRef<Button>, next: Ref.ObjectRef<Button>) = page.galleryRender(photos, index.element, picture, counter, previous.element, next.element)

/**
 * Forwards to renderEpisodes with the parameters reordered.
 */
internal fun buildEpisodesRenderEpisodes(seasons: List<JSONObject>, selectedSeason: Ref.IntRef, newestFirst: Ref.BooleanRef, heading: TextView,
    page: DetailPage, list: LinearLayout, seasonButtons: List<LinearLayout>, sortButton: Button) =
    page.renderEpisodes(seasons, selectedSeason, newestFirst, heading, list, seasonButtons, sortButton)

/**
 * Opens the sort menu for sortButton with the shared episode state.
 */
internal fun buildEpisodesShowSortChoices(page: DetailPage, sortButton: Button, newestFirst: Ref.BooleanRef, seasons: List<JSONObject>, selectedSeason: Ref.IntRef,
    heading: TextView, list: LinearLayout, seasonButtons: List<LinearLayout>, view: View) =
    page.showSortMenu(sortButton, newestFirst, seasons, selectedSeason, heading, list, seasonButtons)
