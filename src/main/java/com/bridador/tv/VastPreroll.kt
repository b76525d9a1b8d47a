package com.bridador.tv

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

// VAST parser + bounded Wrapper -> Wrapper -> Linear chain walker for prerolls.
// Skips unplayable media options rather than giving up on the whole creative.
internal object VastPreroll {
    /**
     * Counts every fetch, including the one that returns the InLine, so at most two Wrappers can
     * come before the Linear.
     */
    const val maxHops = 3

    // Resolve a Wrapper -> Wrapper -> Linear chain to a playable linear ad. `fetch` is injected
    // to load each hop. Returns null when nothing playable is found.
    suspend fun resolve(
        startUrl: String,
        onStep: (Int, VastStep) -> Unit = { _, _ -> },
        fetch: suspend (String) -> String,
    ): VastLinear? {
        if (!isHttp(startUrl)) return null
        var url = startUrl
        val impressions = mutableListOf<String>()
        val errors = mutableListOf<String>()
        val tracking = mutableMapOf<String, MutableList<String>>()
        val progressTracking = mutableListOf<VastProgressTracking>()
        // Stops after maxHops fetches; a chain that is still wrapping at that point falls out of
        // the loop and returns null.
        repeat(maxHops) { hop ->
            val step = parse(fetch(url))
            onStep(hop + 1, step)
            when (step) {
                // An empty chain link has no media, so the walk ends without an ad.
                is VastStep.Empty -> return null
                is VastStep.Wrapper -> {
                    // Stops a Wrapper that points back at the URL it was loaded from; maxHops
                    // bounds longer cycles.
                    if (!isHttp(step.tagUri) || step.tagUri == url) return null
                    impressions += step.impressions
                    errors += step.errors
                    merge(tracking, step.tracking)
                    progressTracking += step.progressTracking
                    url = step.tagUri
                }
                is VastStep.Linear -> {
                    // Wrapper events were merged first, so for each event the outer wrappers' URLs
                    // come before the InLine's own.
                    merge(tracking, step.ad.tracking)
                    // Accumulated wrapper impressions, errors and progress pings go before the
                    // ad's own, in hop order.
                    return step.ad.copy(
                        impressions = impressions + step.ad.impressions,
                        errors = errors + step.ad.errors,
                        tracking = tracking.mapValues { it.value.toList() },
                        progressTracking = progressTracking + step.ad.progressTracking,
                    )
                }
            }
        }
        return null
    }

    // Parse a single VAST XML document (no fetching).
    fun parse(xml: String): VastStep {
        // Malformed XML or a parser failure yields Empty instead of throwing into resolve.
        val root = runCatching { document(xml).documentElement }.getOrNull() ?: return VastStep.Empty
        // A valid VAST document always has <VAST> as root; anything else is not VAST at all.
        if (root.local() != "VAST") return VastStep.Empty
        // Even a degenerate <VAST><Error>..</Error></VAST> has no Ad and is treated as Empty.
        for (ad in root.children("Ad")) {
            // Only the first Wrapper of each Ad is considered. The first Ad that gives a usable
            // wrapper or playable linear wins, and later Ads are ignored.
            val wrapper = ad.children("Wrapper").firstOrNull()
            if (wrapper != null) {
                // A wrapper without a usable VASTAdTagURI falls through to the InLine check.
                val uri = wrapper.children("VASTAdTagURI").firstOrNull()?.text()
                if (uri != null && isHttp(uri)) {
                    return VastStep.Wrapper(uri, wrapper.urls("Impression"), wrapper.urls("Error"), wrapper.descendants("Linear").firstOrNull()?.tracking().orEmpty(), wrapper.progressTracking())
                }
            }
            // A `continue` here moves on to the next Ad rather than ending the parse.
            val inLine = ad.children("InLine").firstOrNull() ?: continue
            val linear = inLine.descendants("Linear").firstOrNull() ?: continue
            val chosen = pick(linear.descendants("MediaFile")) ?: continue
            val durationMs = clockMillis(linear.descendants("Duration").firstOrNull()?.text())
            return VastStep.Linear(
                VastLinear(
                    mediaUrl = chosen.url,
                    mediaType = chosen.type,
                    skipOffsetMs = skipOffset(linear.getAttribute("skipoffset"), durationMs),
                    durationMs = durationMs,
                    impressions = inLine.urls("Impression"),
                    errors = inLine.urls("Error"),
                    tracking = linear.tracking(),
                    icon = icon(linear),
                    progressTracking = linear.progressTracking(),
                ),
            )
        }
        return VastStep.Empty
    }

    private data class Media(val url: String, val type: String, val bitrate: Int)

    // Pick the best playable <MediaFile> in one linear creative: video by type or extension;
    // among those prefer MP4 over HLS/other, then highest bitrate. Lenient — one bad
    // option never kills the creative. Returns null when nothing usable exists.
    private fun pick(files: List<Element>): Media? {
        val candidates = files.mapNotNull { file ->
            val url = file.text()?.takeIf { isHttp(it) } ?: return@mapNotNull null
            val type = file.getAttribute("type").trim()
            if (!isVideo(type, url)) return@mapNotNull null
            val stored = storedType(type, url)
            // A missing or non-numeric bitrate ranks as 0, below any declared bitrate.
            val bitrate = file.getAttribute("bitrate").toIntOrNull() ?: 0
            Media(url, stored, bitrate)
        }
        if (candidates.isEmpty()) return null
        /**
         * Exact comparison works because storedType already turned any MP4 spelling or .mp4 path
         * into "video/mp4".
         */
        val mp4 = candidates.filter { it.type == "video/mp4" }
        /**
         * maxBy cannot throw here because the list was checked above. On equal bitrates the first
         * in document order is kept.
         */
        return (mp4.ifEmpty { candidates }).maxBy { it.bitrate }
    }

    private fun isVideo(type: String, url: String): Boolean {
        val t = type.lowercase()
        // The query string is dropped so that "…/ad.mp4?x=1" still counts as .mp4.
        val path = url.substringBefore('?').lowercase()
        return t.startsWith("video/") ||
            t.contains("mpegurl") ||
            path.endsWith(".mp4") || path.endsWith(".webm") || path.endsWith(".m3u8")
    }

    // Canonical stored type for MP4 and HLS; anything else keeps its declared type.
    private fun storedType(type: String, url: String): String {
        val path = url.substringBefore('?').lowercase()
        return when {
            // The MP4 branch is tested first, so a .mp4 path wins over an HLS declared type.
            type.equals("video/mp4", ignoreCase = true) || path.endsWith(".mp4") -> "video/mp4"
            type.contains("mpegurl", ignoreCase = true) || path.endsWith(".m3u8") -> "application/x-mpegURL"
            else -> type
        }
    }

    private fun skipOffset(raw: String?, durationMs: Long?): Long? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        percent.matchEntire(value)?.let { match ->
            val rate = match.groupValues[1].toDoubleOrNull() ?: return null
            // The regex admits up to 999%, so values above 100 are rejected here.
            if (rate > 100) return null
            // A percent offset needs a known positive duration. For example, 25% of 20000 ms gives
            // 5000 ms, and without a duration there is no skip offset.
            val duration = durationMs?.takeIf { it > 0 } ?: return null
            return (duration * rate / 100.0).toLong()
        }
        // Anything that is not a percent must be an absolute clock value, otherwise the result is
        // null.
        return clockMillis(value)
    }

    private fun clockMillis(value: String?): Long? {
        val match = clock.matchEntire(value?.trim().orEmpty()) ?: return null
        val (h, m, s, frac) = match.destructured
        // Hours may have any number of digits, so toLongOrNull turns an overflowing value into
        // null. Minutes and seconds are at most two digits and cannot overflow.
        val hours = h.toLongOrNull() ?: return null
        val minutes = m.toLong()
        val seconds = s.toLong()
        if (minutes > 59 || seconds > 59) return null
        // The fraction is read as milliseconds: ".5" becomes 500 and ".05" becomes 50.
        val millis = if (frac.isEmpty()) 0L else frac.padEnd(3, '0').take(3).toLong()
        // For example, 01:02:03.4 gives 3,600,000 + 120,000 + 3,000 + 400 = 3,723,400 ms.
        return hours * 3_600_000 + minutes * 60_000 + seconds * 1_000 + millis
    }

    // Title icon resource: static image only (<StaticResource> with a known image creativeType),
    // taken from this <Linear> creative's first usable <Icon>. Needs a positive width/height;
    // clickThroughUrl is optional. A missing/empty/unusable declared list falls back to [].
    private fun icon(linear: Element): VastIcon? {
        for (icon in linear.descendants("Icon")) {
            val staticResource = icon.children("StaticResource").firstOrNull { resource ->
                val type = resource.getAttribute("creativeType").lowercase()
                type in setOf("image/png", "image/jpeg", "image/gif", "image/webp")
            } ?: continue
            val staticUrl = staticResource.text().takeIf { it != null && isHttp(it) } ?: continue
            val width = icon.getAttribute("width").toIntOrNull()?.takeIf { it > 0 } ?: continue
            val height = icon.getAttribute("height").toIntOrNull()?.takeIf { it > 0 } ?: continue
            val clickThroughUrl = icon.descendants("IconClickThrough").firstOrNull()?.text()
                ?.takeIf { isHttp(it) }
            return VastIcon(
                imageUrl = staticUrl,
                clickThrough = clickThroughUrl,
                width = width,
                height = height,
                offsetMs = clockMillis(icon.getAttribute("offset")) ?: 0,
                durationMs = clockMillis(icon.getAttribute("duration")),
                viewTracking = icon.urls("IconViewTracking"),
                clickTracking = icon.urls("IconClickTracking"),
            )
        }
        return null
    }

    // progress tracking events with extractable position only (absolute HH:MM:SS.mmm or a
    // percent between 0 and 100); everything else is ignored.
    private fun Element.progressTracking(): List<VastProgressTracking> {
        val out = mutableListOf<VastProgressTracking>()
        for (tracking in descendants("Tracking")) {
            // The event name is compared case-sensitively after trimming.
            if (tracking.getAttribute("event").trim() != "progress") continue
            val url = tracking.text() ?: continue
            if (!isHttp(url)) continue
            val offset = tracking.getAttribute("offset").trim()
            val offsetMs = clockMillis(offset)
            // The two regexes cannot both match, so exactly one of offsetMs and offsetPercent is
            // set.
            val offsetPercent = percent.matchEntire(offset)?.groupValues?.get(1)?.toDoubleOrNull()
                ?.takeIf { it in 0.0..100.0 }
            if (offsetMs == null && offsetPercent == null) continue
            out += VastProgressTracking(url, offsetMs, offsetPercent)
        }
        return out
    }

    private fun Element.tracking(): Map<String, List<String>> {
        val out = mutableMapOf<String, MutableList<String>>()
        for (tracking in descendants("Tracking")) {
            val event = tracking.getAttribute("event").trim()
            val url = tracking.text()
            if (event.isNotEmpty() && url != null && isHttp(url)) {
                out.getOrPut(event) { mutableListOf() }.add(url)
            }
        }
        // Returns read-only copies so callers cannot grow the lists built here.
        return out.mapValues { it.value.toList() }
    }

    /**
     * Searches all descendants, so matches inside nested elements are included, in document order.
     */
    private fun Element.urls(name: String): List<String> =
        descendants(name).mapNotNull { it.text() }.filter { isHttp(it) }

    // --- namespace-agnostic DOM helpers ---

    private fun Element.text(): String? = textContent?.trim()?.takeIf { it.isNotEmpty() }

    private fun Element.children(name: String): List<Element> {
        val out = mutableListOf<Element>()
        val nodes = childNodes
        for (i in 0 until nodes.length) {
            val node = nodes.item(i) as? Element ?: continue
            if (node.local() == name) out += node
        }
        return out
    }

    /**
     * Recursive and depth-first in document order, so recursion depth follows element nesting
     * depth.
     */
    private fun Element.descendants(name: String): List<Element> {
        val out = mutableListOf<Element>()
        fun walk(node: Node) {
            val nodes = node.childNodes
            for (i in 0 until nodes.length) {
                val child = nodes.item(i) as? Element ?: continue
                if (child.local() == name) out += child
                walk(child)
            }
        }
        walk(this)
        return out
    }

    private fun Element.local(): String {
        // The parser is not namespace-aware, so localName is usually null. The prefix is then
        // stripped from nodeName, and "vast:Ad" matches "Ad".
        val local = localName?.takeIf { it.isNotBlank() } ?: nodeName
        return local.substringAfter(':')
    }

    private fun merge(into: MutableMap<String, MutableList<String>>, from: Map<String, List<String>>) {
        for ((event, urls) in from) into.getOrPut(event) { mutableListOf() }.addAll(urls)
    }

    private fun isHttp(url: String): Boolean {
        val t = url.trim()
        return t.startsWith("https://", ignoreCase = true) || t.startsWith("http://", ignoreCase = true)
    }

    private val clock = Regex("^(\\d+):(\\d{2}):(\\d{2})(?:\\.(\\d{1,3}))?$")

    private val percent = Regex("^(\\d{1,3}(?:\\.\\d+)?)%$")

    private fun document(xml: String): Document {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = false
            isExpandEntityReferences = false
            // best-effort hardening against XXE; builders that do not support a feature
            // are tolerated.
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        }
        return factory.newDocumentBuilder().parse(InputSource(StringReader(xml)))
    }
}
