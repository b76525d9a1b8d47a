/*
 * Renders one magazine article, its comment preview and related links as a static right-to-left
 * HTML page inside a WebView, and hands every link the reader does not keep to the host through
 * onLink. The page is built once by document() and loaded during construction. The WebView's
 * client serves two bundled fonts for the page and restores the saved scroll offset once loading
 * finishes. It also turns every navigation attempt into a callback, so the WebView never leaves
 * the page. The overridden key dispatch maps the D-pad to page scrolling, link-to-link focus
 * movement and an exit upward to a neighbouring view.
 */
package com.bridador.tv

import android.app.Activity
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.jsoup.nodes.Entities
import java.util.Locale
import kotlin.math.roundToInt

/** Origin the reader document is loaded under; its font URLs are served from bundled resources. */
private const val READER_ORIGIN = "https://appassets.androidplatform.net/"

/**
 * All constructor values are read while the view is built, because the page is generated and
 * loaded inside the initializer of view; changing the article later has no effect on an existing
 * reader.
 */
class MagazineReader(
    private val activity: Activity,
    private val style: MagazineStyle,
    private val article: MagazineArticle,
    private val discussion: MagazineDiscussionPreview?,
    private val offset: Int,
    private val onLink: (String) -> Unit
) {
    val view = object : WebView(activity) {
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // Only key-down events are remapped; key-up and other actions reach the WebView
            // unchanged.
            if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val direction = if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) 1 else -1
                    if (canScrollVertically(direction)) {
                        // The largest scrollY is the scroll range minus the visible extent,
                        // floored at 0 so a page shorter than the view cannot give a negative
                        // bound.
                        val maximum = (computeVerticalScrollRange() - computeVerticalScrollExtent())
                            .coerceAtLeast(0)
                        // Each press moves 78% of the view height. For example, with a height of
                        // 1000 the step is 780, so UP from scrollY 300 is clamped to 0 rather than
                        // going to -480.
                        scrollTo(0, (scrollY + direction * (height * 0.78f).toInt()).coerceIn(0, maximum))
                        return true
                    }
                    // At the top, UP hands focus to the view set as nextFocusUp.
                    if (direction < 0) {
                        // If no view has that id, or it refuses focus, the UP key falls through to
                        // the WebView's own handling below.
                        rootView.findViewById<View>(nextFocusUpId)?.let { if (it.requestFocus()) return true }
                    }
                }
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // The page is right-to-left: LEFT moves to the next link (Tab),
                    // RIGHT to the previous one (Shift+Tab).
                    val tab = KeyEvent(
                        event.downTime, event.eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0,
                        if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) KeyEvent.META_SHIFT_ON else 0
                    )
                    // The result of the synthetic Tab tells whether the WebView moved focus. When
                    // there is no further link it is false, and the original D-pad event is
                    // dispatched instead.
                    val moved = super.dispatchKeyEvent(tab)
                    // A matching key-up is sent so that the WebView never sees an unpaired Tab
                    // key-down.
                    super.dispatchKeyEvent(KeyEvent.changeAction(tab, KeyEvent.ACTION_UP))
                    if (moved) return true
                }
                else -> Unit
            }
            return super.dispatchKeyEvent(event)
        }
    }.apply {
        tag = "magazine-reader"
        // A generated id lets other views refer to the reader, for example in their own nextFocus
        // settings.
        id = View.generateViewId()
        // This is the same colour as the page's --ink background, so the view shows no contrasting
        // flash before the HTML is drawn.
        setBackgroundColor(style.ink)
        isFocusable = true
        isFocusableInTouchMode = true
        overScrollMode = View.OVER_SCROLL_NEVER
        isVerticalScrollBarEnabled = false
        // The page is static markup, so scripts and local file or content access are switched off.
        settings.javaScriptEnabled = false
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        // Follow the system font scale.
        settings.textZoom = (activity.resources.configuration.fontScale * 100).roundToInt()
        webViewClient = object : WebViewClient() {
            // Serves the bundled fonts for the document's @font-face URLs.
            override fun shouldInterceptRequest(webView: WebView, request: WebResourceRequest): WebResourceResponse? {
                // Only these two exact URLs are answered from resources. Returning null for
                // anything else leaves the request to the WebView's normal loading, which the
                // page's policy limits to https images.
                val fontRaw = when (request.url.toString()) {
                    "${READER_ORIGIN}regular.ttf" -> R.font.iranyekan_400
                    "${READER_ORIGIN}bold.ttf" -> R.font.iranyekan_700
                    else -> return null
                }
                // The encoding is null because the body is binary font data read directly from the
                // raw resource stream.
                return WebResourceResponse(
                    "font/ttf", null,
                    activity.resources.openRawResource(fontRaw)
                )
            }

            // Both overloads go through open(), which always returns true, so the WebView itself
            // never loads a new URL.
            override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean =
                open(request.url.toString())

            override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean = open(url)

            override fun onPageFinished(webView: WebView, url: String) {
                // The scroll is posted so that it runs after the loaded page has been laid out; an
                // offset of 0 or less leaves the page at the top.
                if (offset > 0) webView.post { webView.scrollTo(0, offset) }
            }

            private fun open(url: String): Boolean {
                // URLs that are not http or https, such as mailto, do not parse; they are consumed
                // without reaching onLink.
                val parsed = url.toHttpUrlOrNull() ?: return true
                // Anchors within this article stay in the reader; the comments
                // anchor is passed on to the host.
                val current = article.url.newBuilder().fragment(null).build()
                val isLocalFragment = parsed.fragment != null &&
                    parsed.newBuilder().fragment(null).build() == current
                if (isLocalFragment && parsed.fragment != "article-comments") return true
                onLink(url)
                return true // handed to the host; the reader never navigates
            }
        }
        // The base URL puts the page under READER_ORIGIN. This makes '/regular.ttf' resolve to the
        // URL intercepted above and lets font-src 'self' match it.
        loadDataWithBaseURL(READER_ORIGIN, document(), "text/html", "UTF-8", null)
    }

    /**
     * Every field from the article and discussion is passed through escaped(), except
     * article.body, which is inserted as HTML. The CSS variables are filled from the style
     * colours, and comment previews are clamped to three lines.
     */
    private fun document(): String = buildString {
        // font-src 'self' allows only the locally served fonts.
        append("""
            <!doctype html><html lang="fa" dir="rtl"><head><meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <meta http-equiv="Content-Security-Policy" content="default-src 'none'; img-src https:; font-src 'self'; style-src 'unsafe-inline'; base-uri 'none'; form-action 'none'">
            <style>
            @font-face { font-family: Yekan; src: url('/regular.ttf') format('truetype'); font-weight: 400 }
            @font-face { font-family: Yekan; src: url('/bold.ttf') format('truetype'); font-weight: 700 }
            :root { color-scheme: ${if (style.light) "light" else "dark"}; --ink: ${style.ink.css()};
                --panel: ${style.panel.css()}; --rule: ${style.border.css()}; --fg: ${style.foreground.css()};
                --muted: ${style.muted.css()}; --accent: ${style.accent.css()}; --tint: ${style.accentSurface.css()}; }
            * { box-sizing: border-box; }
            body { margin: 0; background: var(--ink); color: var(--fg); font-family: Yekan, sans-serif;
                font-size: 1.16rem; line-height: 1.95; overflow-wrap: anywhere; }
            main { max-width: 58rem; margin-inline: auto; padding: 1.7rem 2.25rem 3rem; }
            a { color: var(--accent); text-underline-offset: .24em; }
            a:focus { outline: 3px solid var(--accent); outline-offset: 3px; border-radius: 8px; }
            h1 { font-size: 2.15rem; margin: .55rem 0 .65rem; line-height: 1.46; }
            h2, h3, h4, h5, h6 { margin: 1.7em 0 .55em; line-height: 1.6; }
            h2 { font-size: 1.3rem; }
            .topic { display: inline-block; border-radius: 8px; padding: .28rem .65rem; background: var(--tint);
                color: var(--accent); font-size: .75rem; font-weight: 700; text-decoration: none; }
            .lead { color: var(--muted); margin: 0 0 1rem; font-size: .98rem; }
            .publication-details { display: flex; flex-wrap: wrap; gap: .18rem .65rem; color: var(--muted);
                margin: .5rem 0 1.15rem; font-size: .75rem; }
            .publication-details span + span::before { content: '·'; margin-inline-end: .65rem; color: var(--accent); }
            figure { margin: 1rem 0; } figcaption { color: var(--muted); font-size: .82rem; }
            img { max-width: 100%; height: auto; border-radius: 12px; }
            .cover { display: block; width: 100%; aspect-ratio: 2.3; object-fit: cover; background: var(--panel);
                border-radius: 16px; margin-bottom: 1.35rem; }
            .prose { border-top: 1px solid var(--rule); padding-top: .35rem; }
            p { margin: 1em 0; }
            ul, ol { padding-inline-start: 1.45rem; }
            blockquote { margin: 1.4rem 0; padding: .4rem 1rem; background: var(--panel);
                border-inline-start: 3px solid var(--accent); border-radius: 8px; }
            hr { border: none; border-top: 1px solid var(--rule); }
            pre { white-space: pre-wrap; }
            table { max-width: 100%; display: block; overflow: auto; border-collapse: collapse; }
            td, th { padding: .35rem .6rem; border: 1px solid var(--rule); }
            .discussion, .related { margin-top: 1.75rem; border-top: 1px solid var(--rule); }
            .discussion-heading { display: flex; align-items: baseline; justify-content: space-between; gap: .5rem; margin: 1.2rem 0 .7rem; }
            .discussion-heading h2 { margin: 0; }
            .discussion-count, .discussion-empty { color: var(--muted); font-size: .82rem; }
            .comment-preview { padding: .7rem .85rem; margin: 0 0 .55rem; border: 1px solid var(--rule);
                border-radius: 12px; background: var(--panel); font-size: .88rem; line-height: 1.85; }
            .comment-byline { display: flex; flex-wrap: wrap; justify-content: space-between; gap: .25rem .75rem; }
            .comment-byline small { color: var(--muted); }
            .comment-preview p { margin: .3rem 0 0; white-space: pre-line; overflow: hidden;
                display: -webkit-box; -webkit-box-orient: vertical; -webkit-line-clamp: 3; }
            .item { display: flex; align-items: center; gap: .75rem; padding: .65rem;
                margin: 0 0 .55rem; background: var(--panel); border: 1px solid var(--rule);
                border-radius: 14px; color: var(--fg); text-decoration: none; font-weight: 700;
                font-size: .9rem; line-height: 1.7; min-height: 3.25rem; }
            .item img { width: 4.75rem; height: 3.1rem; object-fit: cover; flex-shrink: 0; border-radius: 8px; }
            .item.watch img { width: 3.6rem; height: 4.8rem; }
            .item span { flex: 1; }
            .item small { display: block; color: var(--accent); margin-top: .25rem; font-size: .72rem; }
            .comments { display: inline-flex; min-height: 3rem; align-items: center; padding: 0 .9rem;
                font-size: .86rem; font-weight: 700; margin-top: .5rem; background: var(--tint);
                border-radius: 10px; text-decoration: none; }
            </style></head><body><main><article><header>
        """.trimIndent())
        // The category is shown as a link when a category URL exists, otherwise as plain text, and
        // is omitted entirely when blank.
        if (article.category.isNotBlank()) {
            val category = article.category.escaped()
            val categoryUrl = article.categoryUrl
            if (categoryUrl != null) {
                append("<a class='topic' href=\"${categoryUrl.toString().escaped()}\">$category</a>")
            } else {
                append("<span class='topic'>$category</span>")
            }
        }
        append("<h1>${article.title.escaped()}</h1>")
        if (article.excerpt.isNotBlank()) append("<p class='lead'>${article.excerpt.escaped()}</p>")
        if (article.publicationDetails.isNotEmpty()) {
            append("<div class='publication-details'>")
            article.publicationDetails.forEach { append("<span>${it.escaped()}</span>") }
            append("</div>")
        }
        if (article.image.isNotBlank()) append("<img class='cover' src=\"${article.image.escaped()}\" alt=''>")
        append("</header><div class='prose'>${article.body}</div>")

        append("<section class='discussion' aria-labelledby='discussion-heading'>")
        append("<div class='discussion-heading'><h2 id='discussion-heading'>دیدگاه\u200cها</h2>")
        // A null discussion counts as 0, so the count is shown only for a positive total. The
        // empty-state message needs a non-null discussion with total 0, so a null discussion shows
        // neither the count nor the message.
        val total = discussion?.total ?: 0
        if (total > 0) append("<span class='discussion-count'>${RailCaption.fa(total)} دیدگاه</span>")
        append("</div>")
        if (discussion != null && discussion.total == 0) append("<p class='discussion-empty'>هنوز دیدگاهی منتشر نشده است.</p>")
        // The comment list is treated as empty when the discussion is null.
        discussion?.comments.orEmpty().forEach { comment ->
            append("<div class='comment-preview'><div class='comment-byline'><strong dir='auto'>${comment.author.escaped()}</strong>")
            if (comment.date.isNotBlank()) append("<small>${comment.date.escaped()}</small>")
            append("</div><p dir='auto'>${comment.text.escaped()}</p></div>")
        }
        // This link carries the article-comments fragment, which open() always hands to onLink
        // instead of keeping in the reader.
        append("<a class='comments' href=\"${article.url.newBuilder().fragment("article-comments").build().toString().escaped()}\">خواندن و نوشتن دیدگاه</a></section>")

        // Each related section is written only when its list is non-empty; titles are rendered
        // before articles.
        if (article.relatedTitles.isNotEmpty()) {
            append("<section class='related'><h2>تماشای مرتبط</h2>")
            article.relatedTitles.forEach { item(it.url.toString(), it.image, it.name, watching = true) }
            append("</section>")
        }
        if (article.relatedArticles.isNotEmpty()) {
            append("<section class='related'><h2>مطالب مرتبط</h2>")
            article.relatedArticles.forEach { item(it.url.toString(), it.image, it.title, watching = false) }
            append("</section>")
        }
        append("</article></main></body></html>")
    }

    /**
     * Writes one related entry as a link. A watch entry gets the extra "watch" class, which gives
     * it portrait thumbnail sizes, plus a small label. The image is lazy-loaded and omitted when
     * blank.
     */
    private fun StringBuilder.item(url: String, image: String, name: String, watching: Boolean) {
        append("<a class='${if (watching) "item watch" else "item"}' href=\"${url.escaped()}\">")
        if (image.isNotBlank()) append("<img src=\"${image.escaped()}\" loading='lazy' alt=''>")
        append("<span>${name.escaped()}")
        if (watching) append("<small>مشاهده در اپ</small>")
        append("</span></a>")
    }

    /**
     * Alpha is dropped, so 0x801A2B3C becomes "#1a2b3c". Locale.ROOT keeps the output independent
     * of the device locale.
     */
    private fun Int.css(): String = String.format(Locale.ROOT, "#%02x%02x%02x", Color.red(this), Color.green(this), Color.blue(this))

    /**
     * Attributes are written in double quotes, so a double quote is always turned into &quot; on
     * top of the entity escaping.
     */
    private fun String.escaped(): String = Entities.escape(this).replace("\"", "&quot;")

}
