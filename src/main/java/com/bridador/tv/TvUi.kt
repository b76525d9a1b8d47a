/*
 * Builds Android TV views in code from a palette, Persian fonts and JSON catalogue items, with
 * sizes given in dp and colours passed through TvPalette before use. Small helpers make drawables,
 * text, rows, columns and layout params, and the larger builders such as card, action and heading
 * combine them. A card stacks artwork, a scrim, badges and a progress bar in a FrameLayout, places
 * a caption column below, and restyles itself from a focus listener. Images are loaded with Glide,
 * and the literal string "null" is treated as a missing value throughout.
 */
package com.bridador.tv

import android.app.Activity
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.Glide
import org.json.JSONObject
import java.util.Locale

class TvUi(val activity: Activity) {
    internal val palette = TvPalette(activity)
    val accent = -0x94CB
    val ink = palette.ink
    /**
     * Unlike ink, panel, muted and border, which are copied once at construction, foreground is a
     * getter that reads palette.foreground on every access.
     */
    val foreground: Int get() = palette.foreground
    val panel = palette.panel
    val muted = palette.muted
    val gold = 0xFFF6CE6A.toInt()
    val warning = 0xFFFFBE9B.toInt()
    val border = palette.border
    val bold = ResourcesCompat.getFont(activity, R.font.iranyekan_700)
    val regular = ResourcesCompat.getFont(activity, R.font.iranyekan_400)

    /**
     * Scales by screen density and truncates, so 3 at density 1.5 gives 4 (4.5 cut down) and 10
     * gives 15.
     */
    fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
    fun fa(value: Any) = RailCaption.fa(value)
    /**
     * Fill and stroke both go through palette.surface, and the stroke defaults to the fill colour.
     * The stroke is 1dp wide.
     */
    fun shape(color: Int, stroke: Int = color, r: Int = 10) = GradientDrawable().apply {
        setColor(palette.surface(color))
        cornerRadius = dp(r).toFloat()
        setStroke(dp(1), palette.surface(stroke))
    }
    fun gradient(a: Int, b: Int, r: Int = 10) = GradientDrawable(GradientDrawable.Orientation.TR_BL, intArrayOf(palette.surface(a), palette.surface(b))).apply { cornerRadius = dp(r).toFloat() }
    /**
     * The bold parameter hides the bold typeface field here, so the field is reached through
     * this@TvUi.
     */
    fun text(value: String, size: Float = 15f, color: Int = 0xFFFFFFFF.toInt(), bold: Boolean = false) = TextView(activity).apply {
        text = value; textSize = size; setTextColor(palette.text(color)); typeface = if (bold) this@TvUi.bold else regular; includeFontPadding = false; gravity = Gravity.START
    }
    fun row() = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL; clipChildren = false; clipToPadding = false }
    fun column() = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false }
    /**
     * Non-negative sizes are dp, and negative ones pass through as LayoutParams constants (-1
     * match parent, -2 wrap content). The margin is applied equally to all four sides, so lp(124,
     * 34) gives a fixed dp box with no margins.
     */
    fun lp(w: Int = -2, h: Int = -2, margin: Int = 0) = LinearLayout.LayoutParams(if (w >= 0) dp(w) else w, if (h >= 0) dp(h) else h).apply { setMargins(dp(margin), dp(margin), dp(margin), dp(margin)) }

    fun icon(name: String, color: Int = foreground, size: Int = 18) = CinemaIcon(name, color).apply { setBounds(0, 0, dp(size), dp(size)) }

    /**
     * Each button gets a generated id, which lets other views refer to it. On focus the background
     * is rebuilt: primary buttons switch their fill, and the border becomes accent on a light
     * palette or white otherwise. The button also scales to 1.035 over 130 ms.
     */
    fun action(title: String, kind: String? = null, primary: Boolean = false, onClick: () -> Unit) = Button(activity).apply {
        id = View.generateViewId(); text = title; textSize = 12f; typeface = bold; isAllCaps = false; minWidth = 0; minHeight = 0; isFocusableInTouchMode = true; setPadding(dp(14), dp(5), dp(14), dp(5)); setTextColor(if (primary) 0xFFFFFFFF.toInt() else this@TvUi.foreground)
        compoundDrawablePadding = dp(7); if (kind != null) setCompoundDrawablesRelative(this@TvUi.icon(kind, if (primary) 0xFFFFFFFF.toInt() else this@TvUi.foreground, 18), null, null, null)
        background = shape(if (primary) accent else panel, if (primary) accent else border, 10)
        setOnFocusChangeListener { _, hasFocus ->
            background = shape(
                if (primary) { if (hasFocus) 0xFFFF8556.toInt() else accent } else { if (hasFocus) 0xFF332930.toInt() else panel },
                if (hasFocus) { if (palette.light) accent else 0xFFFFFFFF.toInt() } else if (primary) accent else border,
                10,
            )
            animate().scaleX(if (hasFocus) 1.035f else 1f).scaleY(if (hasFocus) 1.035f else 1f).setDuration(130).start()
        }
        setOnClickListener { onClick() }
    }

    /**
     * The literal string "null" becomes a null model for Glide. clipToOutline keeps the cropped
     * bitmap inside the rounded panel background.
     */
    fun image(url: String, radius: Int = 8) = ImageView(activity).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP; background = shape(panel, panel, radius); clipToOutline = true
        Glide.with(activity).load(url.takeUnless { it == "null" }).into(this)
    }

    /**
     * The first character of name is shown as a placeholder inside a 100dp-radius shape, which
     * gives round ends at typical portrait sizes. The photo is layered on top only when url is
     * non-blank and not "null".
     */
    fun portrait(name: String, url: String) = FrameLayout(activity).apply {
        addView(text(name.take(1), 32f, accent, true).apply { gravity = Gravity.CENTER; background = shape(panel, border, 100) }, FrameLayout.LayoutParams(-1,-1))
        if (url.isNotBlank() && url != "null") addView(image(url).apply {
            // Clears the panel shape set by image() so the letter placeholder stays visible under
            // the photo until it loads.
            background = null
            // Clip the photo to a circle over the initial-letter placeholder
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            clipToOutline = true
        }, FrameLayout.LayoutParams(-1,-1))
    }

    /**
     * Falls back to "title" when the item has no "name" key.
     */
    fun name(item: JSONObject) = item.optString("name", item.optString("title"))
    /**
     * Returns an empty string when name_en is blank or "null", or when it equals name(item)
     * ignoring case. This keeps a duplicate English line from showing.
     */
    fun english(item: JSONObject) = item.optString("name_en").takeUnless { it.isNullOrBlank() || it == "null" }.orEmpty().takeUnless { it.equals(name(item), true) }.orEmpty()
    /**
     * Compares with Locale.ROOT, so "Series", "SERIE" and similar values all match without
     * depending on the device language.
     */
    fun series(item: JSONObject) = item.optString("type").lowercase(Locale.ROOT) in listOf("series", "serie")
    /**
     * Only the text "true" or "1" counts. A JSON boolean true reads back as "true" through
     * optString.
     */
    fun flag(item: JSONObject, key: String) = item.optString(key) in listOf("true", "1")
    /**
     * Tries "image" first, then posters[1].url, then posters[0].url, then image_poster. A null
     * from the array steps comes only from a missing array or a missing element.
     */
    fun poster(item: JSONObject) = item.optString("image").takeUnless { it.isNullOrBlank() || it == "null" }
        ?: item.optJSONArray("posters")?.optJSONObject(1)?.optString("url") ?: item.optJSONArray("posters")?.optJSONObject(0)?.optString("url") ?: item.optString("image_poster")

    fun mediaBadge(title: String, kind: String, tint: Int = 0xFFFFFFFF.toInt()) = text(title, 9f, tint, true).apply {
        gravity = Gravity.START or Gravity.CENTER_VERTICAL; setTextColor(tint)
        background = GradientDrawable().apply { setColor(0xED10151F.toInt()); cornerRadius = dp(6).toFloat() }
        setPadding(dp(6),dp(4),dp(6),dp(4)); compoundDrawablePadding = dp(4); setCompoundDrawablesRelative(icon(kind,tint,12), null,null,null)
    }

    /**
     * Draws a 3dp accent ring with a transparent fill as the view's foreground, over its content.
     * Passing false removes it.
     */
    fun cardFocus(view: View, focused: Boolean) {
        view.foreground = if (focused) shape(0x00000000, accent, 12).apply { setStroke(dp(3), accent) } else null
    }

    fun card(
        item: JSONObject,
        wide: Boolean = false,
        scaleOnFocus: Boolean = true,
        locked: Boolean = false,
        prominentProgress: Boolean = false,
        onFocus: ((Boolean) -> Unit)? = null,
        onOpen: (JSONObject) -> Unit,
    ) = column().apply {
        // caption supplies the title, English title and meta line, and its episode flag affects
        // both the kind label and the metadata line.
        val caption = RailCaption.of(item)
        val status = listOfNotNull(
            "دوبله فارسی".takeIf { flag(item, "has_dubbed") },
            "زیرنویس فارسی".takeIf { flag(item, "has_subtitle") },
        )
        val progressLabel = item.optString("progress_label").trim().takeUnless {
            it.isBlank() || it == "null"
        }.orEmpty()
        // A progress of 0 still counts as present. Only a missing key or a JSON null hides the
        // bar.
        val hasProgress = item.has("progress") && !item.isNull("progress")
        // Joins the non-blank pieces with the Persian comma and appends the age-lock notice when
        // locked, giving screen readers one spoken summary.
        contentDescription = (listOf(
            caption.title, caption.english, caption.meta, *status.toTypedArray(),
            progressLabel,
        ) + if (locked) listOf("قفل شده، خارج از محدوده سنی") else emptyList()).filter { it.isNotBlank() }.joinToString("، ")
        // The BACKGROUND outline provider lets the translationZ raised on focus cast a shadow that
        // follows the rounded shape.
        id = View.generateViewId(); background = shape(panel,border,12); setPadding(dp(3),dp(3),dp(3),dp(3)); isFocusable = true; isFocusableInTouchMode = true; isClickable = true; outlineProvider = ViewOutlineProvider.BACKGROUND
        val poster = FrameLayout(activity).apply { background = shape(panel, panel,10); clipToOutline = true }
        // Wide cards prefer bg_poster, then image_background, and only then fall back to poster().
        val artUrl = if (wide) item.optString("bg_poster").takeUnless { it.isNullOrBlank() || it == "null" }
            ?: item.optString("image_background").takeUnless { it.isNullOrBlank() || it == "null" } ?: this@TvUi.poster(item) else this@TvUi.poster(item)
        val art = image(artUrl, 10).apply {
            // The else belongs to the inner if, so the Glide reload with SoftBlur runs only for
            // locked cards below API 31. From API 31 onward a RenderEffect blur is applied to the
            // view itself.
            if (locked) if (Build.VERSION.SDK_INT >= 31) setRenderEffect(android.graphics.RenderEffect.createBlurEffect(18f, 18f, android.graphics.Shader.TileMode.CLAMP))
            else Glide.with(activity).load(artUrl.takeUnless { it.isBlank() || it == "null" }).transform(SoftBlur()).into(this)
        }
        poster.addView(art, FrameLayout.LayoutParams(-1,-1))
        // A top-to-bottom scrim that is nearly opaque at the bottom edge, where the kind label
        // sits.
        poster.addView(View(activity).apply { background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x50101620, 0x00101620, 0x10101620, 0xF010151F.toInt())) }, FrameLayout.LayoutParams(-1,-1))
        // The badge appears only for a value that parses to a positive number. "7.8" is shown,
        // while "0" or "N/A" (parsed as 0.0) hides it. The badge is forced LTR so the digits keep
        // their order.
        item.optString("imdb_rating", item.optString("imdb")).takeUnless { it.isNullOrBlank() || it == "null" || (it.toDoubleOrNull() ?: 0.0) <= 0.0 }?.let {
            poster.addView(mediaBadge(it, "star", gold).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR }, FrameLayout.LayoutParams(-2,-2,Gravity.TOP or Gravity.END).apply {
                topMargin = dp(7); marginEnd = dp(7)
            })
        }
        poster.addView(column().apply {
            if (flag(item, "has_dubbed")) addView(
                mediaBadge("دوبله", "audio", 0xFF291A06.toInt()).apply {
                    background = gradient(0xFFFFD879.toInt(), 0xFFFFB740.toInt(), 6)
                }, lp(-2,-2,0).apply { bottomMargin = dp(4) },
            )
            if (flag(item, "has_subtitle")) addView(mediaBadge("زیرنویس", "subtitle", 0xFFB9D7FF.toInt()), lp(-2,-2,0))
        }, FrameLayout.LayoutParams(-2,-2,Gravity.TOP or Gravity.START).apply {
            topMargin = dp(7); marginStart = dp(7)
        })
        // The label checks episode, then collection, then series. The icon checks collection
        // first, so an episode item typed "collection" gets the episode label with the grid icon.
        val isCollection = item.optString("type").equals("collection", true)
        val seriesLike = series(item) || caption.episode
        val kind = text(
            when {
                caption.episode -> "قسمت سریال"
                isCollection -> "کالکشن"
                seriesLike -> "سریال"
                else -> "فیلم"
            },
            10f, 0xFFE2E5ED.toInt(), true,
        ).apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL; setTextColor(0xFFFFFFFF.toInt())
            compoundDrawablePadding = dp(5)
            setCompoundDrawablesRelative(
                icon(
                    when { isCollection -> "grid"; seriesLike -> "series"; else -> "movies" },
                    0xFFCFD6E6.toInt(), 14,
                ), null, null, null,
            )
        }
        poster.addView(kind,FrameLayout.LayoutParams(-2, dp(24), Gravity.BOTTOM or Gravity.START).apply { bottomMargin=dp(7); marginStart=dp(8) })
        // Starts fully transparent and fades in only while an unlocked card has focus.
        val play = ImageView(activity).apply {
            setImageDrawable(icon("play", 0xFFFFFFFF.toInt(), 14)); setPadding(dp(7),dp(7),dp(7),dp(7)); background = shape(accent,accent,30); alpha = 0f
        }
        poster.addView(play, FrameLayout.LayoutParams(dp(28),dp(28),Gravity.BOTTOM or Gravity.END).apply { bottomMargin=dp(7); marginEnd=dp(8) })
        if (locked) {
            poster.addView(View(activity).apply { setBackgroundColor(0x66101620) }, FrameLayout.LayoutParams(-1,-1))
            poster.addView(ImageView(activity).apply {
                setImageDrawable(icon("lock", 0xFFFFFFFF.toInt(), 22))
                setPadding(dp(8),dp(8),dp(8),dp(8)); background = shape(0xCC10151F.toInt(), 0x66FFFFFF, 30)
                contentDescription = "خارج از محدوده سنی"
            }, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER))
        }
        // Weights pct and 100 - pct share a weightSum of 100, so a progress of 35 splits 35/65 and
        // 130 is clamped to a full bar. Forcing LTR makes the bar fill from the left in RTL
        // layouts.
        if (hasProgress && !prominentProgress) poster.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_LTR; weightSum = 100f
            val pct = item.optInt("progress").coerceIn(0, 100)
            addView(View(activity).apply { setBackgroundColor(accent) }, LinearLayout.LayoutParams(0,-1,pct.toFloat()))
            addView(View(activity).apply { setBackgroundColor(0x55FFFFFF) }, LinearLayout.LayoutParams(0,-1,(100-pct).toFloat()))
        }, FrameLayout.LayoutParams(-1,dp(4),Gravity.BOTTOM))
        // The poster is 124dp tall for wide cards and 194dp otherwise.
        addView(poster,lp(-1,if(wide)124 else 194,0))
        addView(column().apply {
            setPadding(dp(7),dp(8),dp(7),dp(5))
            addView(text(caption.title,12f,0xFFFFFFFF.toInt(),true).apply { maxLines=1; ellipsize=TextUtils.TruncateAt.END }, lp(-1,18,0))
            addView(text(caption.english,10f,muted).apply { maxLines=1; ellipsize=TextUtils.TruncateAt.END; textDirection=View.TEXT_DIRECTION_LTR; gravity=Gravity.START }, lp(-1,15,0))
            // Episodes and collections use caption.meta. Other items show the year, formatted by
            // fa, or nothing when it is "null".
            val metadata = if (caption.episode || isCollection) caption.meta else fa(item.optString("year").takeUnless { it == "null" }.orEmpty())
            addView(text(listOf(metadata, if (prominentProgress) "" else progressLabel).filter { it.isNotBlank() }.joinToString("  •  "), 9f, 0xFFB7BDCB.toInt()).apply { maxLines=1; ellipsize=TextUtils.TruncateAt.END }, lp(-1,14,0))
            // In prominent mode the progress moves out of the poster into the caption: a
            // percentage line and a 6dp bar, which grows the caption column from 60 to 102dp.
            if (hasProgress && prominentProgress) {
                val pct = item.optInt("progress").coerceIn(0, 100)
                addView(text("${fa(pct)}٪ تماشا شده", 13f, 0xFFFFFFFF.toInt(), true).apply {
                    maxLines = 1
                }, lp(-1, 22, 0).apply { topMargin = dp(8) })
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutDirection = View.LAYOUT_DIRECTION_LTR
                    weightSum = 100f
                    background = shape(0xFF444957.toInt(), 0xFF444957.toInt(), 3)
                    clipToOutline = true
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    addView(View(activity).apply { setBackgroundColor(accent) }, LinearLayout.LayoutParams(0, -1, pct.toFloat()))
                    addView(View(activity), LinearLayout.LayoutParams(0, -1, (100 - pct).toFloat()))
                }, lp(-1, 6, 0).apply { topMargin = dp(3); bottomMargin = dp(7) })
            }
        }, lp(-1, if (hasProgress && prominentProgress) 102 else 60, 0))
        // The card is lifted by 12dp whether or not it is locked, but the 1.045 scale, artwork
        // zoom and play fade are skipped for locked cards. Scaling is also skipped when
        // scaleOnFocus is false.
        setOnFocusChangeListener { _, hasFocus ->
            background=shape(if(hasFocus)0xFF232735.toInt() else panel,if(hasFocus)accent else border,12)
            cardFocus(this, hasFocus)
            animate().scaleX(if(hasFocus&&scaleOnFocus&&!locked)1.045f else 1f).scaleY(if(hasFocus&&scaleOnFocus&&!locked)1.045f else 1f).translationZ(if(hasFocus)dp(12).toFloat() else 0f).setDuration(170).start()
            if (!locked) art.animate().scaleX(if(hasFocus)1.04f else 1f).scaleY(if(hasFocus)1.04f else 1f).setDuration(220).start()
            if (!locked) play.animate().alpha(if(hasFocus)1f else 0f).setDuration(150).start()
            onFocus?.invoke(hasFocus)
        }
        // Locked cards open AgeRestrictionDialog with this card instead of calling onOpen.
        setOnClickListener { if (locked) AgeRestrictionDialog.show(this@TvUi, this) else onOpen(item) }
    }

    /**
     * A 3×20dp accent bar sits beside a title column that takes the remaining width with weight 1.
     * A 124×34dp "see all" action with the back icon is added only when more is supplied.
     */
    fun heading(title: String, subtitle: String? = null, more: (() -> Unit)? = null) = row().apply {
        setPadding(dp(40),dp(22),dp(40),dp(10))
        addView(View(activity).apply { background = shape(accent,accent,10) }, lp(3,20,0).apply { marginEnd=dp(10) })
        addView(column().apply { addView(text(title,22f,0xFFFFFFFF.toInt(),true)); if(!subtitle.isNullOrBlank()) addView(text(subtitle,11f,muted), lp(-1,-2,0).apply { topMargin = dp(5) }) }, lp(0,-2,0).apply { weight=1f })
        if(more!=null) addView(action("مشاهده همه","back",false,more), lp(124,34,0))
    }
}
