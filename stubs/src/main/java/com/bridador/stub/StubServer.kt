// Stand-in for the streaming service's backend, which can't be had here: the JSON API, the website's
// catalogue and artist pages, sign-in (codes go to the log instead of an SMS), media, images and
// ads, all computed from stubs/data.json and from what the app sends. HTTPS on this machine with a
// certificate made at start. Media is silence: every stream, and the ad's "video/mp4" MediaFile too,
// is a silent WAV clip, which the player recognises by its content; ad pings and analytics hits are
// logged and answered.
package com.bridador.stub

import com.bridador.tv.AuthPayload
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class StubServer(dataFile: File, private val log: (String) -> Unit = { System.err.println("[stub] $it") }) {
    private val data = JSONObject(dataFile.readText())
    private val keystore = File(System.getProperty("java.io.tmpdir"), "stub-${UUID.randomUUID()}.p12")
    private lateinit var server: HttpsServer
    val base get() = "https://localhost:${server.address.port}/"

    // What the app changed: sign-in codes, sessions, reactions, comments, bookmarks, history, lists…
    private val codes = ConcurrentHashMap<String, String>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val qr = ConcurrentHashMap<String, QrChallenge>()
    private val csrf = ConcurrentHashMap.newKeySet<String>()
    private val reactions = ConcurrentHashMap<String, MutableMap<Int, String>>()
    private val comments = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val bookmarks = ConcurrentHashMap<Int, MutableList<String>>()
    private val history = ConcurrentHashMap<Int, MutableMap<String, JSONObject>>()
    private val requests = ConcurrentHashMap<Int, MutableList<JSONObject>>()
    private val lists = mutableListOf<JSONObject>()
    private val tasteCards = ConcurrentHashMap<String, Int>()
    private var ids = 1000
    val received = java.util.concurrent.CopyOnWriteArrayList<String>()
    /** Analytics hits, each as its fields, in the order they came: single GETs and bulk POSTs. */
    val hits = java.util.concurrent.CopyOnWriteArrayList<Map<String, String>>()

    class Session(val account: JSONObject, var profile: JSONObject?, var exitCode: String? = null) {
        /** A restricted profile is left only with the owner's code. */
        val locked get() = profile?.optString("age_ceiling").let { it != null && it != "all" }
    }
    class QrChallenge(val userCode: String, val expires: Long, var token: String? = null)

    fun start(port: Int = 0): StubServer {
        val password = "stub-password"
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", keystore.path, "-storepass", password, "-keypass", password).redirectErrorStream(true).start()
        check(made.waitFor() == 0) { made.inputStream.bufferedReader().readText() }
        val store = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password.toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange -> runCatching { handle(exchange) }.onFailure { log("error ${exchange.requestURI}: $it"); reply(exchange, 500, json("message", "خطای سرور")) } }
        server.start()
        log("serving on $base")
        return this
    }

    /** The certificate the clients of this machine must trust (a PKCS12 store, password "stub-password"). */
    val trustStore: File get() = keystore

    fun stop() { server.stop(0); keystore.delete() }

    private fun handle(x: HttpExchange) {
        val path = x.requestURI.rawPath.replace(Regex("/+"), "/").trimEnd('/').ifEmpty { "/" }
        val query = query(x.requestURI.rawQuery)
        val body = x.requestBody.readBytes().toString(Charsets.UTF_8)
        received += "${x.requestMethod} $path${x.requestURI.rawQuery?.let { "?$it" } ?: ""}"
        val session = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.let { sessions[it] }
        val input = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
        when {
            path.startsWith("/api/v1/android-tv/") -> api(x, x.requestMethod, path.removePrefix("/api/v1/android-tv/"), query, input, session)
            path.matches(Regex("/api/v1/(movies|series)/\\d+/related-articles")) -> relatedArticles(x, path, query)
            path == "/api/v1/app-releases/check" -> release(x, query)
            path == "/movies" || path == "/series" -> html(x, archivePage(path.drop(1), query))
            path == "/livewire/update" -> livewire(x, input)
            path == "/casts" -> html(x, castList(query))
            path.matches(Regex("/casts/\\d+")) -> castPage(x, path.substringAfterLast('/').toInt(), query)
            path.startsWith("/assets/profiles/") && path.endsWith(".svg") -> send(x, 200, "image/svg+xml", svg(path.substringAfterLast('/')))
            path.startsWith("/img/") -> send(x, 200, "image/png", png(path.substringAfterLast('/')))
            path.startsWith("/media/") && path.endsWith(".wav") -> send(x, 200, "audio/wav", silence(query["seconds"]?.toIntOrNull() ?: 1))
            path == "/administrator/analytics/matomo.php" -> {
                val sent = input.optJSONArray("requests")?.let { r -> (0 until r.length()).map { r.getString(it).removePrefix("?") } } ?: listOf(x.requestURI.rawQuery.orEmpty())
                sent.map(::query).forEach { hit -> hits += hit; log("analytics ${hit["action_name"] ?: "event ${hit["e_c"]}/${hit["e_a"]}"}") }
                reply(x, 200, JSONObject())
            }
            path.startsWith("/track/") -> { log("ad ${path.substringAfterLast('/')}"); reply(x, 200, JSONObject()) }
            path.startsWith("/media/") && path.endsWith(".srt") -> send(x, 200, "application/x-subrip", "1\n00:00:00,500 --> 00:00:02,000\nسلام\n".toByteArray())
            path.startsWith("/media/") && path.endsWith(".vtt") -> send(x, 200, "text/vtt", "WEBVTT\n\n00:00:00.000 --> 00:00:01.000\n/img/thumb.png#xywh=0,0,16,9\n\n00:00:01.000 --> 00:00:03.000\n/img/thumb.png#xywh=16,0,16,9\n".toByteArray())
            path.matches(Regex("/tv/link/[a-z0-9]{16}")) -> approve(x, path.substringAfterLast('/'))
            path == "/update.apk" -> send(x, 200, "application/vnd.android.package-archive", apk)
            path.matches(Regex("/taste-card/[a-z0-9]{48}")) -> tasteCards[path.substringAfterLast('/')]?.let { user ->
                html(x, "<h1>کارت سلیقه</h1><ul>" + history[user]?.values.orEmpty().mapNotNull { sample ->
                    watchedCard(sample)?.optString("name")
                }.distinct().joinToString("") { "<li>${esc(it)}</li>" } + "</ul>")
            } ?: reply(x, 404, json("message", "کارت پیدا نشد"))
            else -> reply(x, 404, json("message", "پیدا نشد"))
        }
    }

    // ── JSON API ────────────────────────────────────────────────────────────────────────────────
    private fun api(x: HttpExchange, method: String, path: String, q: Map<String, String>, input: JSONObject, s: Session?) {
        val ceiling = s?.profile?.optString("age_ceiling") ?: "all"
        fun needSession(): Session? = s ?: run { reply(x, 401, json("message", "ابتدا وارد حساب شوید.")); null }
        val parts = path.split('/')
        when {
            path == "auth/code" -> LoginCodes.phone(input.optString("phone"))?.let { phone ->
                val code = (1000..9999).random().toString(); codes[phone] = code
                log("sign-in code for $phone: $code")
                ok(x, JSONObject().put("retry_after", 60))
            } ?: reply(x, 422, json("message", "شماره همراه معتبر نیست."))
            path == "auth/verify" -> {
                val phone = input.optString("phone")
                if (codes[phone] == null || codes[phone] != input.optString("code")) reply(x, 422, json("message", "کد واردشده درست نیست."))
                else { codes.remove(phone); ok(x, signIn(account(phone) ?: newAccount(phone))) }
            }
            path == "auth/password" -> {
                val account = account(input.optString("phone"))
                if (account == null || account.optString("password") != input.optString("password")) reply(x, 422, json("message", "شماره یا رمز عبور درست نیست."))
                else ok(x, signIn(account))
            }
            path == "auth/qr" -> {
                val device = (1..64).map { "abcdefghijklmnopqrstuvwxyz0123456789"[it * 7 % 36] }.shuffled().joinToString("")
                val user = (1..16).map { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")
                qr[device] = QrChallenge(user, System.currentTimeMillis() + 300_000)
                log("QR sign-in: open ${base}tv/link/$user on this machine to approve")
                ok(x, JSONObject().put("device_code", device).put("user_code", user).put("verification_uri", "${base}tv/link/$user").put("expires_in", 300).put("interval", 5))
            }
            path == "auth/qr/poll" -> {
                val challenge = qr[input.optString("device_code")]
                when {
                    challenge == null || challenge.expires < System.currentTimeMillis() -> reply(x, 410, json("message", "کد منقضی شد."))
                    challenge.token == null -> reply(x, 200, JSONObject().put("status", "pending"))
                    else -> { qr.remove(input.optString("device_code")); ok(x, me(sessions.getValue(challenge.token!!)).put("token", challenge.token)) }
                }
            }
            path == "auth/me" -> needSession()?.let { ok(x, me(it)) }
            path == "auth/logout" && s != null && !ownerCode(x, s, input) -> Unit
            path == "auth/logout" -> { x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { sessions.remove(it.trim()) }; ok(x, JSONObject()) }
            path == "profiles" && method == "POST" -> needSession()?.let {
                it.account.getJSONArray("profiles").put(JSONObject().put("id", ++ids).put("name", input.optString("name")).put("avatar_key", input.optString("avatar_key")).put("age_ceiling", input.optString("age_ceiling", "all")))
                ok(x, me(it))
            }
            parts[0] == "profiles" && parts.size >= 2 && parts[1] != "exit-code" -> needSession()?.takeIf { ownerCode(x, it, input) }?.let { sess ->
                val profiles = sess.account.getJSONArray("profiles")
                val index = (0 until profiles.length()).firstOrNull { profiles.getJSONObject(it).optInt("id") == parts[1].toIntOrNull() }
                    ?: return reply(x, 404, json("message", "پروفایل پیدا نشد."))
                val profile = profiles.getJSONObject(index)
                when {
                    parts.getOrNull(2) == "activate" -> sess.profile = profile
                    method == "PATCH" -> listOf("name", "avatar_key", "age_ceiling").forEach { k -> if (input.has(k)) profile.put(k, input.get(k)) }
                    method == "DELETE" -> if (profile.optBoolean("primary")) return reply(x, 422, json("message", "پروفایل اصلی حذف نمی‌شود.")) else profiles.remove(index)
                }
                ok(x, me(sess))
            }
            path == "profiles/exit-code" -> needSession()?.let { sess ->
                val code = (1000..9999).random().toString(); sess.exitCode = code
                log("owner code for ${sess.account.getString("mobile")}: $code")
                ok(x, JSONObject().put("retry_after", 60))
            }
            path == "sliders" -> ok(x, JSONArray(data.getJSONArray("sliders").strings().mapNotNull(::card).filter { allowed(it, ceiling) }))
            path == "content-boxes" -> ok(x, JSONArray(data.getJSONArray("boxes").objects().map { box ->
                val items = titles().filter { allowed(it, ceiling) && (box.optString("filter").isEmpty() || it.optBoolean(box.optString("filter"))) }
                    .sortedByDescending { it.optInt(box.optString("sort", "views")) }
                JSONObject(box.toString()).put("items", JSONArray(items))
            }))
            path == "home-sections" -> ok(x, JSONArray(data.getJSONArray("genres").objects().mapNotNull { genre ->
                val items = titles().filter { allowed(it, ceiling) && it.getJSONArray("genre_ids").ints().contains(genre.getInt("id")) }
                if (items.isEmpty()) null else JSONObject().put("key", "genre-${genre.getInt("id")}").put("title", genre.getString("name"))
                    .put("action", JSONObject().put("type", "genre").put("genre", genre.getString("name"))).put("items", JSONArray(items))
            }))
            path == "collections" -> ok(x, JSONArray(data.getJSONArray("collections").objects().map { collectionCard(it, ceiling) }
                .filter { q["search"].isNullOrBlank() || it.optString("name").contains(q["search"]!!) || it.optString("name_en").contains(q["search"]!!, true) }))
            parts[0] == "collections" && parts.size == 2 -> data.getJSONArray("collections").objects().firstOrNull { it.optInt("id") == parts[1].toIntOrNull() }?.let {
                ok(x, collectionCard(it, ceiling).put("items", JSONArray(it.getJSONArray("titles").strings().mapNotNull(::card).filter { t -> allowed(t, ceiling) })))
            } ?: reply(x, 404, json("message", "مجموعه پیدا نشد."))
            path == "categories" -> ok(x, JSONArray(data.getJSONArray("categories").objects().map { JSONObject().put("id", it.getInt("id")).put("name", it.getString("name")) }))
            path == "catalog" -> ok(x, catalog(q, ceiling))
            path == "search" -> search(x, q, ceiling)
            parts[0] in listOf("movies", "series") && parts.size >= 2 -> title(x, method, parts, q, input, s, ceiling)
            path == "ads/preroll" -> send(x, 200, "application/xml", vast().toByteArray())
            path == "watch/track-batch" -> needSession()?.let { sess ->
                input.optJSONArray("batch")?.objects().orEmpty().forEach { sample ->
                    val key = "${sample.optString("content_type")}:${sample.optInt("content_id")}"
                    history.getOrPut(sess.account.getInt("id")) { ConcurrentHashMap() }[key] = sample
                }
                reply(x, 200, JSONObject().put("success", true))
            }
            parts[0] == "account" -> account(x, method, parts, q, input, needSession() ?: return)
            parts[0] == "user-lists" -> userLists(x, method, parts, q, input, s)
            path == "magazine/articles" -> magazineFeed(x, q)
            parts[0] == "magazine" && parts.size == 3 -> articleById(parts[2].toIntOrNull())?.let { ok(x, article(it)) } ?: reply(x, 404, json("message", "مطلب پیدا نشد."))
            parts[0] == "magazine" && parts.size == 4 && parts[3] == "views" -> ok(x, JSONObject())
            parts[0] == "articles" && parts.getOrNull(2) == "comments" -> comments(x, method, "article:${parts[1]}", parts.drop(3), q, input, s)
            else -> reply(x, 404, json("message", "پیدا نشد"))
        }
    }

    private fun signIn(account: JSONObject): JSONObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        val profiles = account.getJSONArray("profiles")
        sessions[token] = Session(account, if (profiles.length() == 1) profiles.getJSONObject(0) else null)
        return me(sessions.getValue(token)).put("token", token)
    }

    private fun me(s: Session): JSONObject {
        val profiles = s.account.getJSONArray("profiles").objects()
        return JSONObject().put("user", JSONObject().put("id", s.account.getInt("id")).put("mobile", s.account.getString("mobile")).put("username", s.account.optString("username")))
            .put("choose_profile", s.profile == null && profiles.size > 1).put("exit_locked", s.locked)
            .put("active_profile", s.profile?.let { JSONObject(it.toString()) } ?: JSONObject.NULL)
            .put("profiles", JSONArray(profiles.map { JSONObject(it.toString()).put("age_label", AuthPayload.ageOptions.toMap()[it.optString("age_ceiling")]) }))
    }

    /** For a locked session: 423 without a code, 422 with a wrong one; true when the action may go on. */
    private fun ownerCode(x: HttpExchange, s: Session, input: JSONObject): Boolean {
        if (!s.locked) return true
        val code = input.optString("code")
        if (code.isEmpty()) { reply(x, 423, json("message", "برای این کار کد تأیید صاحب حساب لازم است.")); return false }
        if (code != s.exitCode) { reply(x, 422, json("message", "کد تأیید درست نیست.")); return false }
        s.exitCode = null
        return true
    }

    private fun account(phone: String) = data.getJSONArray("accounts").objects().firstOrNull { it.optString("mobile") == phone }

    private fun newAccount(phone: String) = JSONObject().put("id", ++ids).put("mobile", phone).put("username", "")
        .put("profiles", JSONArray().put(JSONObject().put("id", ++ids).put("name", "من").put("avatar_key", "face-03").put("age_ceiling", "all").put("primary", true)))
        .also { data.getJSONArray("accounts").put(it) }

    private fun approve(x: HttpExchange, userCode: String) {
        val entry = qr.values.firstOrNull { it.userCode == userCode } ?: return html(x, "<p>کد معتبر نیست.</p>")
        entry.token = signIn(data.getJSONArray("accounts").getJSONObject(0)).getString("token")
        html(x, "<p>تلویزیون وارد حساب شد.</p>")
    }

    // ── Titles ──────────────────────────────────────────────────────────────────────────────────
    private val ageOrder = listOf("G", "PG", "PG-13", "R", "all")
    private fun allowed(card: JSONObject, ceiling: String) = ceiling == "all" || ageOrder.indexOf(card.optString("age")) <= ageOrder.indexOf(ceiling)

    private fun image(name: String) = "${base}img/$name.png"

    private fun titles(): List<JSONObject> =
        data.getJSONArray("movies").objects().map { card(it, "movie") } + data.getJSONArray("series").objects().map { card(it, "series") }

    private fun card(key: String): JSONObject? {
        val (type, id) = key.split(':').let { it[0] to it[1].toInt() }
        return raw(type, id)?.let { card(it, type) }
    }

    /** The card of a watch-history sample: its film, or the series of its episode. */
    private fun watchedCard(sample: JSONObject) = sample.optInt("content_id").let { id -> if (sample.optString("content_type") == "Movie") card("movie:$id") else card("series:${id / 100}") }

    private fun raw(type: String, id: Int) = data.getJSONArray(if (type == "movie" || type == "movies") "movies" else "series").objects().firstOrNull { it.getInt("id") == id }

    private fun card(t: JSONObject, type: String) = JSONObject().put("id", t.getInt("id")).put("type", type).put("name", t.getString("name"))
        .put("name_en", t.optString("name_en")).put("year", t.optInt("year")).put("imdb_rating", t.optDouble("imdb_rating"))
        .put("image", image("poster-$type-${t.getInt("id")}")).put("bg_poster", image("wide-$type-${t.getInt("id")}"))
        .put("has_dubbed", t.optBoolean("has_dubbed")).put("has_subtitle", t.optBoolean("has_subtitle")).put("age", t.optString("age"))
        .put("views", t.optInt("views")).put("genre_ids", t.getJSONArray("genres")).put("country_ids", t.getJSONArray("countries"))
        .put("genres", JSONArray(t.getJSONArray("genres").ints().map { g -> named("genres", g) }))

    private fun named(list: String, id: Int) = data.getJSONArray(list).objects().first { it.getInt("id") == id }.let { JSONObject().put("id", id).put("name", it.getString("name")) }

    private fun person(id: Int) = data.getJSONArray("people").objects().first { it.getInt("id") == id }.let { p ->
        JSONObject().put("id", id).put("name", p.getString("name")).put("image", image("person-$id"))
    }

    private fun detail(type: String, t: JSONObject): JSONObject {
        val out = card(t, type).put("description", t.optString("description")).put("duration", t.optInt("duration"))
            .put("image_poster", image("poster-$type-${t.getInt("id")}")).put("image_background", image("wide-$type-${t.getInt("id")}"))
            .put("has_subtitles", t.optBoolean("has_subtitle")).put("can_play_online", true)
            .put("countries", JSONArray(t.getJSONArray("countries").ints().map { named("countries", it) }))
            .put("actors", JSONArray(t.getJSONArray("cast").ints().filter { role(it, "actor") }.map(::person)))
            .put("directors", JSONArray(t.getJSONArray("cast").ints().filter { role(it, "director") }.map(::person)))
            .put("gallery", JSONArray(listOf(1, 2).map { JSONObject().put("url", image("still-${t.getInt("id")}-$it")).put("thumbnail", image("still-${t.getInt("id")}-$it")) }))
        if (type == "series") out.put("seasons", JSONArray(t.getJSONArray("seasons").ints().mapIndexed { i, count ->
            JSONObject().put("season_number", i + 1).put("episodes", JSONArray((1..count).map { e ->
                JSONObject().put("id", t.getInt("id") * 100 + (i + 1) * 10 + e).put("episode_number", e).put("name", "قسمت $e")
                    .put("image_background", image("episode-${t.getInt("id")}-${i + 1}-$e")).put("can_play_online", true).put("duration", 1500)
            }))
        }))
        return out
    }

    private fun role(person: Int, role: String) = data.getJSONArray("people").objects().first { it.getInt("id") == person }.getJSONArray("roles").strings().contains(role)

    private fun title(x: HttpExchange, method: String, parts: List<String>, q: Map<String, String>, input: JSONObject, s: Session?, ceiling: String) {
        val type = if (parts[0] == "movies") "movie" else "series"
        val t = raw(type, parts[1].toIntOrNull() ?: -1) ?: return reply(x, 404, json("message", "عنوان پیدا نشد."))
        val key = "$type:${t.getInt("id")}"
        val rest = parts.drop(2)
        when {
            rest.isEmpty() -> if (!allowed(card(t, type), ceiling)) reply(x, 403, json("message", "این عنوان برای این پروفایل نیست.")) else reply(x, 200, detail(type, t))
            rest == listOf("recommendations") -> ok(x, JSONArray(titles().filter { it.optString("type") + ":" + it.optInt("id") != key && it.getJSONArray("genre_ids").ints().any { g -> t.getJSONArray("genres").ints().contains(g) } }
                .map { JSONObject(it.toString()).put("locked", !allowed(it, ceiling)) }))
            rest == listOf("reactions") -> {
                val votes = reactions.getOrPut(key) { ConcurrentHashMap() }
                val user = s?.account?.getInt("id")
                if (method == "POST") { if (user == null) return reply(x, 401, json("message", "ابتدا وارد حساب شوید.")); val r = input.optString("reaction"); if (votes[user] == r) votes.remove(user) else votes[user] = r }
                ok(x, JSONObject().put("likes_count", votes.values.count { it == "like" }).put("dislikes_count", votes.values.count { it == "dislike" }).put("user_reaction", user?.let { votes[it] } ?: JSONObject.NULL))
            }
            rest.firstOrNull() == "comments" -> comments(x, method, key, rest.drop(1), q, input, s)
            rest == listOf("page-view") -> ok(x, JSONObject())
            rest.last() == "play-links" -> {
                if (s == null) return reply(x, 401, json("message", "برای پخش وارد حساب شوید."))
                val episode = if (type == "series") rest.getOrNull(1)?.toIntOrNull() to rest.getOrNull(3)?.toIntOrNull() else null
                val mediaKey = if (episode == null) "movie-${t.getInt("id")}" else "episode-${t.getInt("id")}-${episode.first}-${episode.second}"
                val streams = JSONArray(listOf("اصلی", "دوبله").take(if (t.optBoolean("has_dubbed")) 2 else 1).mapIndexed { i, label ->
                    JSONObject().put("url", "${base}media/$mediaKey-$i.wav" + if (t.optBoolean("midroll")) "?seconds=6" else "").put("audio_label", label).put("audio_type", if (i == 0) "original" else "dubbed")
                        .put("qualities", JSONArray(listOf("720p", "480p"))).put("webvtt", "${base}media/$mediaKey.vtt")
                        .put("intro_segment", JSONObject().put("start", 0).put("end", 0.4)).put("outro_segment", JSONObject().put("start", 0.6).put("end", 1))
                })
                val play = JSONObject().put("has_playable_content", true).put("streams", streams)
                    .put("subtitles", JSONArray().put(JSONObject().put("url", "${base}media/$mediaKey.srt").put("language", "fa").put("label", "فارسی")))
                    .put("preroll", true).put("midroll", if (t.optBoolean("midroll")) true else JSONObject.NULL)
                if (episode == null) play.put("movie", JSONObject().put("id", t.getInt("id"))) else play.put("id", t.getInt("id") * 100 + episode.first!! * 10 + episode.second!!)
                ok(x, play)
            }
            else -> reply(x, 404, json("message", "پیدا نشد"))
        }
    }

    /** A title's or an article's comments: pages of threads with replies, posting, votes and reports. */
    private fun comments(x: HttpExchange, method: String, key: String, rest: List<String>, q: Map<String, String>, input: JSONObject, s: Session?) {
        val all = comments.getOrPut(key) { java.util.concurrent.CopyOnWriteArrayList() }
        val user = s?.account?.getInt("id")
        fun view(c: JSONObject): JSONObject {
            val votes = c.optJSONObject("votes") ?: JSONObject()
            val out = JSONObject(c.toString()).put("likes", votes.keys().asSequence().count { votes.getString(it) == "like" })
                .put("dislikes", votes.keys().asSequence().count { votes.getString(it) == "dislike" }).put("user_reaction", user?.let { votes.optString(it.toString()).ifEmpty { null } } ?: JSONObject.NULL)
            out.remove("votes"); out.remove("parent_id")
            return out.put("replies", JSONArray(all.filter { it.optInt("parent_id") == c.getInt("id") }.map(::view)))
        }
        if (method == "GET") {
            val page = q["page"]?.toIntOrNull() ?: 1
            val threads = all.filter { !it.has("parent_id") }
            return reply(x, 200, JSONObject().put("data", JSONArray(threads.drop((page - 1) * PAGE).take(PAGE).map(::view))).put("total", all.size).put("has_more", page * PAGE < threads.size))
        }
        if (s == null) return reply(x, 401, json("message", "ابتدا وارد حساب شوید."))
        val target = rest.firstOrNull()?.toIntOrNull()?.let { id -> all.firstOrNull { it.getInt("id") == id } }
        when (rest.getOrNull(1)) {
            null -> {
                if (input.optString("content").isBlank()) return reply(x, 422, json("message", "متن دیدگاه خالی است."))
                val comment = JSONObject().put("id", ++ids).put("text", input.optString("content")).put("user_name", s.account.optString("username").ifBlank { "کاربر" })
                    .put("created_at", "اکنون").put("votes", JSONObject())
                if (input.has("parent_id")) comment.put("parent_id", input.getInt("parent_id"))
                all.add(0, comment); reply(x, 200, JSONObject().put("message", "دیدگاه شما ثبت شد."))
            }
            "reactions" -> {
                val votes = target?.optJSONObject("votes") ?: return reply(x, 404, json("message", "دیدگاه پیدا نشد."))
                if (votes.optString(user.toString()) == input.optString("reaction")) votes.remove(user.toString()) else votes.put(user.toString(), input.optString("reaction"))
                ok(x, view(target))
            }
            "report" -> if (target == null) reply(x, 404, json("message", "دیدگاه پیدا نشد.")) else ok(x, JSONObject())
            else -> reply(x, 404, json("message", "پیدا نشد"))
        }
    }

    private fun collectionCard(c: JSONObject, ceiling: String): JSONObject {
        val items = c.getJSONArray("titles").strings().mapNotNull(::card).filter { allowed(it, ceiling) }
        return JSONObject().put("id", c.getInt("id")).put("type", "collection").put("name", c.getString("name")).put("name_en", c.optString("name_en"))
            .put("items_count", items.size).put("movies_count", items.count { it.optString("type") == "movie" }).put("series_count", items.count { it.optString("type") == "series" })
            .put("image", image("collection-${c.getInt("id")}")).put("bg_poster", image("collection-wide-${c.getInt("id")}"))
            .put("posters", JSONArray(items.map { it.optString("image") }))
    }

    /** Filters shared by the JSON catalogue and the website's archive. */
    private fun filtered(kind: String, f: Map<String, String>, ceiling: String): List<JSONObject> {
        val category = f["category_id"]?.toIntOrNull()?.let { id -> data.getJSONArray("categories").objects().firstOrNull { it.getInt("id") == id }?.getJSONArray("titles")?.strings() }
        val genreByName = f["genre_name"]?.let { n -> data.getJSONArray("genres").objects().firstOrNull { it.getString("name") == n }?.getInt("id") ?: -1 }
        var list = titles().filter { t ->
            (kind == "genre" || kind == "all" || t.optString("type") == (if (kind == "movies") "movie" else "series")) && allowed(t, ceiling) &&
                (category == null || "${t.optString("type")}:${t.optInt("id")}" in category) &&
                (f["search"].isNullOrBlank() || t.optString("name").contains(f["search"]!!) || t.optString("name_en").contains(f["search"]!!, true)) &&
                (f["genre"].isNullOrBlank() || t.getJSONArray("genre_ids").ints().contains(f["genre"]!!.toIntOrNull())) &&
                (genreByName == null || t.getJSONArray("genre_ids").ints().contains(genreByName)) &&
                (f["country"].isNullOrBlank() || t.getJSONArray("country_ids").ints().contains(f["country"]!!.toIntOrNull())) &&
                (f["dubbed"] != "1" && f["has_dubbed"] != "true" || t.optBoolean("has_dubbed")) &&
                (f["subtitle"] != "1" && f["has_subtitle"] != "true" || t.optBoolean("has_subtitle")) &&
                (f["year_from"]?.toIntOrNull()?.let { t.optInt("year") >= it } ?: true) && (f["year_to"]?.toIntOrNull()?.let { t.optInt("year") <= it } ?: true) &&
                (f["min_rating"]?.toIntOrNull()?.let { t.optDouble("imdb_rating") >= it } ?: true)
        }
        list = when (f["sort"]) { "rating" -> list.sortedByDescending { it.optDouble("imdb_rating") }; "views" -> list.sortedByDescending { it.optInt("views") }
            "latest_episode" -> list.sortedByDescending { raw(it.optString("type"), it.optInt("id"))?.optString("latest_episode").orEmpty() }; else -> list.sortedByDescending { it.optInt("year") } }
        return list
    }

    private fun catalog(q: Map<String, String>, ceiling: String): JSONObject {
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val all = filtered(q["kind"] ?: "movies", q, ceiling)
        val items = all.drop((page - 1) * PAGE).take(PAGE)
        return JSONObject().put("kind", q["kind"] ?: "movies").put("items", JSONArray(items)).put("total", all.size)
            .put("next_page", if (page * PAGE < all.size) page + 1 else JSONObject.NULL)
            .put("genres", data.getJSONArray("genres")).put("countries", data.getJSONArray("countries"))
    }

    private fun search(x: HttpExchange, q: Map<String, String>, ceiling: String) {
        val term = q["q"].orEmpty().trim()
        if (term.length < 2) return reply(x, 422, json("message", "عبارت جستجو کوتاه است."))
        val hits = titles().filter { it.optString("name").contains(term) || it.optString("name_en").contains(term, true) }
            .map { JSONObject(it.toString()).put("locked", !allowed(it, ceiling)) }
        val people = data.getJSONArray("people").objects().filter { it.getString("name").contains(term) || it.optString("name_en").contains(term, true) }
            .map { person(it.getInt("id")).put("role", if (it.getJSONArray("roles").strings().first() == "director") "کارگردان" else "بازیگر") }
        val collections = data.getJSONArray("collections").objects().filter { it.getString("name").contains(term) || it.optString("name_en").contains(term, true) }.map { collectionCard(it, ceiling) }
        fun group(items: List<JSONObject>) = JSONObject().put("items", JSONArray(items.take(q["limit"]?.toIntOrNull() ?: 12))).put("total", items.size)
        reply(x, 200, JSONObject().put("movies", group(hits.filter { it.optString("type") == "movie" })).put("series", group(hits.filter { it.optString("type") == "series" }))
            .put("artists", group(people)).put("collections", group(collections)))
    }

    // ── Account, lists, magazine ────────────────────────────────────────────────────────────────
    private fun account(x: HttpExchange, method: String, parts: List<String>, q: Map<String, String>, input: JSONObject, s: Session) {
        val user = s.account.getInt("id")
        val saved = bookmarks.getOrPut(user) { java.util.Collections.synchronizedList(mutableListOf()) }
        val page = q["page"]?.toIntOrNull() ?: 1
        fun paged(items: List<JSONObject>) = JSONObject().put("items", JSONArray(items.drop((page - 1) * PAGE).take(PAGE))).put("next_page", if (page * PAGE < items.size) page + 1 else JSONObject.NULL)
        when (parts.getOrNull(1)) {
            null -> {
                val watched = history[user]?.values.orEmpty()
                ok(x, JSONObject().put("watch_minutes", watched.sumOf { it.optInt("second_seen") } / 60).put("active_days", if (watched.isEmpty()) 0 else 1)
                    .put("followers", 0).put("bookmarks", saved.size).put("unread_notifications", notifications(s).count { !it.optBoolean("read") }).put("trend", JSONArray()))
            }
            "bookmarks" -> when {
                method == "POST" -> { val key = "${input.optString("type")}:${input.optString("id")}"; if (key !in saved) saved.add(0, key); ok(x, JSONObject().put("bookmarked", true).put("bookmark_id", key)) }
                method == "DELETE" -> { saved.remove(parts.drop(2).joinToString("/")); ok(x, JSONObject().put("bookmarked", false)) }
                parts.size == 4 -> { val key = "${parts[2]}:${parts[3]}"; ok(x, JSONObject().put("bookmarked", key in saved).put("bookmark_id", if (key in saved) key else JSONObject.NULL)) }
                else -> ok(x, paged(saved.mapNotNull { key -> card(key)?.put("bookmark_id", key) }))
            }
            "watch-history" -> {
                val rows = history[user] ?: ConcurrentHashMap()
                if (method == "DELETE") { rows.remove((if (parts.getOrNull(2) == "episode") "Episode:" else "Movie:") + parts.getOrNull(3)); return ok(x, JSONObject()) }
                ok(x, paged(rows.values.sortedByDescending { it.optLong("timestamp") }.mapNotNull { sample ->
                    val movie = sample.optString("content_type") == "Movie"
                    val id = sample.optInt("content_id")
                    val card = watchedCard(sample) ?: return@mapNotNull null
                    val duration = if (movie) raw("movie", id)?.optInt("duration") ?: 0 else 1500
                    val seen = sample.optInt("second_seen")
                    card.put("progress", if (duration > 0) seen * 100 / duration else 0).put("watched_seconds", seen)
                        .put("remaining_seconds", (duration - seen).coerceAtLeast(0)).put("complete", duration in 1..seen)
                    if (!movie) card.put("type", "episode").put("series_name", card.optString("name")).put("id", id).put("series_id", id / 100).put("season_number", id / 10 % 10).put("episode_number", id % 10)
                    card
                }))
            }
            "resume" -> {
                val type = if (parts.getOrNull(2) == "movie") "Movie" else "Episode"
                val sample = history[user]?.get("$type:${parts.getOrNull(3)}")
                ok(x, JSONObject().put("scope", "account").put("position_ms", (sample?.optLong("second_seen") ?: 0) * 1000))
            }
            "notifications" -> ok(x, paged(notifications(s)).put("unread", notifications(s).count { !it.optBoolean("read") }))
            "title-requests" -> {
                val mine = requests.getOrPut(user) { java.util.Collections.synchronizedList(mutableListOf()) }
                if (method == "POST") {
                    val name = input.optString("title").trim()
                    if (name.isEmpty()) return reply(x, 422, json("message", "نام عنوان را بنویسید."))
                    val match = titles().firstOrNull { it.optString("name") == name || it.optString("name_en").equals(name, true) }
                    if (match != null) return ok(x, JSONObject().put("available", true).put("created", false).put("message", "این عنوان در نمایش هست.")
                        .put("match", JSONObject().put("type", match.optString("type")).put("id", match.optInt("id")).put("name", match.optString("name"))))
                    val wish = JSONObject().put("id", ++ids).put("title", name).put("kind_label", if (input.optString("kind") == "series") "سریال" else "فیلم")
                        .put("note", input.optString("note")).put("status_label", "در انتظار").put("created_at", "امروز")
                    mine.add(0, wish); ok(x, JSONObject().put("available", false).put("created", true).put("message", "درخواست ثبت شد.").put("request", wish))
                } else ok(x, paged(mine))
            }
            "insights" -> {
                val watched = history[user]?.values.orEmpty().mapNotNull { sample -> watchedCard(sample)?.let { it to sample.optInt("second_seen") / 60.0 } }
                if (watched.isEmpty()) return ok(x, JSONObject().put("scope", "account").put("period_days", 30).put("state", "empty"))
                val movieMinutes = watched.filter { it.first.optString("type") == "movie" }.sumOf { it.second }
                val seriesMinutes = watched.sumOf { it.second } - movieMinutes
                val movieShare = if (movieMinutes + seriesMinutes > 0) movieMinutes * 100 / (movieMinutes + seriesMinutes) else watched.count { it.first.optString("type") == "movie" } * 100.0 / watched.size
                val byGenre = watched.flatMap { (t, m) -> t.getJSONArray("genres").objects().map { it.getString("name") to m } }.groupBy({ it.first }, { it.second }).mapValues { it.value.sum() }
                val total = byGenre.values.sum().coerceAtLeast(0.001)
                val persona = JSONObject().put("title", if (movieMinutes >= seriesMinutes) "سینمادوست" else "سریال‌باز").put("subtitle", "۳۰ روز گذشته")
                    .put("narrative", "بیشتر ${byGenre.maxByOrNull { it.value }?.key ?: "فیلم"} تماشا کرده‌اید.").put("style", "کاوشگر")
                    .put("movie_ratio", movieShare).put("series_ratio", 100 - movieShare).put("distinct_titles", watched.map { it.first.optString("id") }.distinct().size)
                    .put("genres", JSONArray(byGenre.entries.sortedByDescending { it.value }.map { JSONObject().put("name", it.key).put("percentage", it.value * 100 / total) }))
                    .put("top_titles", JSONArray(watched.sortedByDescending { it.second }.map { (t, m) -> JSONObject().put("name", t.optString("name")).put("type", t.optString("type")).put("minutes", m.toInt()).put("id", t.optInt("id")).put("image", t.optString("image")) }))
                ok(x, JSONObject().put("scope", "account").put("period_days", 30).put("state", "ready").put("persona", persona))
            }
            "taste-share" -> {
                val card = (1..48).map { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")
                tasteCards[card] = user
                ok(x, JSONObject().put("url", "${base}taste-card/$card").put("expires_in", 300))
            }
            else -> reply(x, 404, json("message", "پیدا نشد"))
        }
    }

    private fun notifications(s: Session) = listOf(
        JSONObject().put("id", "welcome-${s.account.getInt("id")}").put("title", "به نمایش خوش آمدید").put("body", "تماشای خوبی داشته باشید.").put("read", false).put("date", "امروز"))

    private fun userLists(x: HttpExchange, method: String, parts: List<String>, q: Map<String, String>, input: JSONObject, s: Session?) {
        val user = s?.account?.getInt("id")
        fun saved(l: JSONObject) = user != null && l.optJSONArray("saved_by")?.ints()?.contains(user) == true
        fun holdsTitle(l: JSONObject) = l.getJSONArray("titles").strings().contains("${q["kind"]}:${q["title"]}")
        fun view(l: JSONObject): JSONObject {
            val items = l.getJSONArray("titles").strings().mapIndexedNotNull { i, key -> card(key)?.put("item_id", "${l.getInt("id")}-$i") }
            val creator = data.getJSONArray("accounts").objects().firstOrNull { it.getInt("id") == l.optInt("owner") }?.optString("username").orEmpty().ifBlank { "کاربر" }
            return JSONObject(l.toString()).put("is_owner", l.optInt("owner") == user).put("is_saved", saved(l))
                .put("items", JSONArray(items)).put("items_count", items.size).put("saves_count", l.getJSONArray("saved_by").length())
                .put("preview", JSONArray(items.take(3).map { JSONObject().put("poster", it.optString("image")) }))
                .put("creator", JSONObject().put("id", l.optInt("owner")).put("name", creator)).put("url", "${base}lists/${l.getInt("id")}")
                .apply { if (q["title"] != null) put("contains_title", holdsTitle(l)) }
        }
        fun page(found: List<JSONObject>) = ok(x, JSONObject().put("items", JSONArray(found.map(::view))).put("total", found.size).put("next_page", JSONObject.NULL))
        val id = parts.getOrNull(1)?.toIntOrNull()
        val list = id?.let { lists.firstOrNull { l -> l.getInt("id") == it } }
        when {
            parts.size == 1 && method == "POST" -> {
                if (user == null) return reply(x, 401, json("message", "ابتدا وارد حساب شوید."))
                if (input.optString("name").isBlank()) return reply(x, 422, json("message", "نام لیست را بنویسید."))
                val created = JSONObject().put("id", ++ids).put("name", input.optString("name")).put("description", input.optString("description"))
                    .put("visibility", input.optString("visibility", "public")).put("owner", user).put("saved_by", JSONArray())
                    .put("titles", JSONArray(listOfNotNull(input.optString("type").takeIf { it.isNotBlank() }?.let { "$it:${input.optString("id")}" })))
                synchronized(lists) { lists += created }; ok(x, view(created))
            }
            parts.size == 1 -> page(lists.filter { it.optString("visibility") == "public" && (q["q"].isNullOrBlank() || it.optString("name").contains(q["q"]!!)) }
                .filter { (q["title"] == null || holdsTitle(it)) && (q["creator"] == null || it.optInt("owner").toString() == q["creator"]) }
                // Popular: the most saved first; featured, the stand-in's picks: the fullest lists first.
                .let { found -> when (q["sort"]) { "popular" -> found.sortedByDescending { it.getJSONArray("saved_by").length() }; "featured" -> found.sortedByDescending { it.getJSONArray("titles").length() }; else -> found.reversed() } })
            parts[1] == "mine" -> page(lists.filter { if (q["tab"] == "saved") saved(it) else it.optInt("owner") == user })
            parts[1] == "titles" -> ok(x, JSONObject().put("items", JSONArray(titles().filter { it.optString("name").contains(q["q"].orEmpty()) })))
            list == null -> reply(x, 404, json("message", "لیست پیدا نشد."))
            parts.size == 2 && method == "DELETE" -> { synchronized(lists) { lists.remove(list) }; ok(x, JSONObject()) }
            parts.size == 2 && method == "PATCH" -> { listOf("name", "description", "visibility").forEach { if (input.has(it)) list.put(it, input.get(it)) }; ok(x, view(list)) }
            parts.size == 2 -> ok(x, view(list))
            parts[2] == "items" && method == "POST" -> { val key = "${input.optString("type")}:${input.optString("id")}"; if (key !in list.getJSONArray("titles").strings()) list.getJSONArray("titles").put(key); ok(x, view(list)) }
            parts[2] == "items" && parts.size == 4 -> {
                if (list.optInt("owner") != user) return reply(x, 403, json("message", "این لیست مال شما نیست."))
                val keys = list.getJSONArray("titles").strings().toMutableList()
                val index = parts[3].substringAfterLast('-').toIntOrNull()?.takeIf { it in keys.indices } ?: return reply(x, 404, json("message", "پیدا نشد"))
                val to = when (input.optString("direction")) { "up" -> index - 1; "down" -> index + 1; else -> -1 }
                if (method == "DELETE") keys.removeAt(index) else if (to in keys.indices) keys.add(to, keys.removeAt(index))
                list.put("titles", JSONArray(keys)); ok(x, view(list))
            }
            parts[2] == "save" -> { val saved = list.getJSONArray("saved_by"); val now = saved.ints().filter { it != user } + if (input.optBoolean("saved")) listOfNotNull(user) else emptyList(); list.put("saved_by", JSONArray(now)); ok(x, view(list)) }
            parts[2] == "report" -> ok(x, JSONObject())
            else -> ok(x, view(list))
        }
    }

    private fun articleById(id: Int?) = data.getJSONArray("articles").objects().firstOrNull { it.getInt("id") == id }

    private fun articleCard(a: JSONObject) = JSONObject().put("id", a.getInt("id")).put("url", "${base}articles/${a.getInt("id")}").put("title", a.getString("title"))
        .put("cover_url", image("article-${a.getInt("id")}")).put("featured_image", image("article-${a.getInt("id")}")).put("excerpt", a.getString("title"))
        .put("category", named("article_categories", a.getInt("category"))).put("published_label", "امروز").put("published_at", "امروز")
        .put("reading_minutes", a.getInt("minutes")).put("read_time", a.getInt("minutes"))

    private fun magazineFeed(x: HttpExchange, q: Map<String, String>) {
        val page = q["page"]?.toIntOrNull() ?: 1
        val all = data.getJSONArray("articles").objects().filter { q["category_id"] == null || it.getInt("category").toString() == q["category_id"] }
        ok0(x, JSONObject().put("categories", data.getJSONArray("article_categories")).put("featured", JSONArray(if (page == 1) all.take(1).map(::articleCard) else emptyList()))
            .put("data", JSONArray(all.drop((page - 1) * PAGE).take(PAGE).map(::articleCard))).put("meta", JSONObject().put("current_page", page).put("next_page", if (page * PAGE < all.size) page + 1 else JSONObject.NULL)))
    }

    private fun article(a: JSONObject) = articleCard(a).put("body_html", a.getString("body")).put("related_articles", JSONArray(data.getJSONArray("articles").objects().filter { it !== a }.map(::articleCard)))
        .put("related_titles", JSONArray(a.getJSONArray("titles").strings().mapNotNull(::card).map { JSONObject().put("url", "${base}${if (it.optString("type") == "movie") "movies" else "series"}/${it.optInt("id")}").put("name", it.optString("name")).put("poster_url", it.optString("image")) }))

    private fun relatedArticles(x: HttpExchange, path: String, q: Map<String, String>) {
        val key = (if (path.contains("/movies/")) "movie:" else "series:") + path.split('/')[4]
        val all = data.getJSONArray("articles").objects().filter { it.getJSONArray("titles").strings().contains(key) }
        val offset = q["offset"]?.toIntOrNull() ?: 0; val limit = q["limit"]?.toIntOrNull() ?: 3
        reply(x, 200, JSONObject().put("articles", JSONArray(all.drop(offset).take(limit).map { articleCard(it).put("category", named("article_categories", it.getInt("category")).getString("name")) })).put("has_more", offset + limit < all.size))
    }

    private val apk = "stand-in update package".toByteArray()

    private fun release(x: HttpExchange, q: Map<String, String>) {
        val r = data.getJSONObject("release")
        val newer = r.getInt("version_code") > (q["version_code"]?.toIntOrNull() ?: 0)
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        ok(x, JSONObject(r.toString()).put("update_available", newer).put("download_url", "${base}update.apk").put("sha256", sha).put("size", apk.size))
    }

    private fun vast() = """<?xml version="1.0" encoding="UTF-8"?><VAST version="3.0"><Ad id="${++ids}"><InLine><AdSystem>stand-in</AdSystem><AdTitle>تبلیغ</AdTitle>
        <Impression><![CDATA[${base}track/impression]]></Impression><Creatives><Creative><Linear skipoffset="00:00:01"><Duration>00:00:02</Duration>
        <TrackingEvents><Tracking event="start"><![CDATA[${base}track/start]]></Tracking><Tracking event="complete"><![CDATA[${base}track/complete]]></Tracking><Tracking event="skip"><![CDATA[${base}track/skip]]></Tracking></TrackingEvents>
        <MediaFiles><MediaFile delivery="progressive" type="video/mp4" width="16" height="9"><![CDATA[${base}media/ad-${ids}.wav?seconds=2]]></MediaFile></MediaFiles>
        </Linear></Creative></Creatives></InLine></Ad></VAST>"""

    // ── Website pages ───────────────────────────────────────────────────────────────────────────
    private fun archivePage(kind: String, q: Map<String, String>): String {
        val state = JSONObject().put("search", "").put("genre", "").put("country", "").put("sort", "newest").put("has_dubbed", q["has_dubbed"] == "1")
            .put("has_subtitle", q["has_subtitle"] == "1").put("year_from", JSONObject.NULL).put("year_to", JSONObject.NULL).put("min_rating", 0).put("page", 1)
            .put("genres", JSONArray().put(data.getJSONArray("genres")).put(JSONObject().put("s", "arr")))
            .put("countries", JSONArray().put(data.getJSONArray("countries")).put(JSONObject().put("s", "arr")))
        val snapshot = JSONObject().put("data", state).put("memo", JSONObject().put("name", "website.$kind").put("id", kind)).put("checksum", "x")
        val token = UUID.randomUUID().toString().also { csrf += it }
        return """<html><head><meta name="csrf-token" content="$token"></head><body>
            <div wire:snapshot="${esc(snapshot.toString())}" wire:id="$kind">${archiveList(kind, state)}</div>
            <script data-update-uri="/livewire/update"></script></body></html>"""
    }

    private fun archiveList(kind: String, state: JSONObject): String {
        val f = mutableMapOf<String, String>()
        state.keys().forEach { k -> val v = state.opt(k); if (v is String || v is Number || v is Boolean) f[k] = v.toString() }
        val all = filtered(kind, f, "all")
        val shown = all.take(PAGE * (state.optInt("page", 1)))
        return """<div class="title-list" data-total="${all.size}">""" + shown.joinToString("") { cardHtml(it) } +
            (if (all.isEmpty()) """<p id="${kind}_empty">عنوانی پیدا نشد</p>""" else "") + "</div>"
    }

    private fun cardHtml(t: JSONObject) = """<article class="title-card"><a href="/${if (t.optString("type") == "movie") "movies" else "series"}/${t.optInt("id")}">
        <img src="${t.optString("image")}"><span class="title-name">${esc(t.optString("name"))}</span><span class="title-en">${esc(t.optString("name_en"))}</span>
        <span class="title-year">${t.optInt("year")}</span><span class="title-imdb">${t.optDouble("imdb_rating")}</span>""" +
        (if (t.optBoolean("has_dubbed")) """<i class="badge-dubbed"></i>""" else "") + (if (t.optBoolean("has_subtitle")) """<i class="badge-subtitle"></i>""" else "") + "</a></article>"

    private fun livewire(x: HttpExchange, input: JSONObject) {
        // Only the CSRF token is checked here. The snapshot's checksum, a fixed "x", is never
        // verified, whereas Livewire itself rejects an update whose snapshot checksum does not
        // match.
        if (input.optString("_token") !in csrf) return reply(x, 419, json("message", "نشست منقضی شده"))
        val component = input.getJSONArray("components").getJSONObject(0)
        val snapshot = JSONObject(component.getString("snapshot"))
        val state = snapshot.getJSONObject("data")
        val updates = component.optJSONObject("updates") ?: JSONObject()
        updates.keys().forEach { k -> state.put(k, updates.get(k)); state.put("page", 1) }
        if (component.optJSONArray("calls")?.objects().orEmpty().any { it.optString("method") == "loadMore" }) state.put("page", state.optInt("page", 1) + 1)
        val kind = snapshot.getJSONObject("memo").getString("name").removePrefix("website.")
        reply(x, 200, JSONObject().put("components", JSONArray().put(JSONObject().put("snapshot", snapshot.toString()).put("effects", JSONObject().put("html", archiveList(kind, state))))))
    }

    private fun castList(q: Map<String, String>): String {
        val page = q["page"]?.toIntOrNull() ?: 1
        val people = data.getJSONArray("people").objects().filter { p -> (q["search"].isNullOrBlank() || p.getString("name").contains(q["search"]!!) || p.optString("name_en").contains(q["search"]!!, true)) &&
            (q["role"] == null || q["role"] == "all" || p.getJSONArray("roles").strings().contains(q["role"])) }
        val shown = people.drop((page - 1) * PAGE).take(PAGE)
        return """<html><body><div class="cast-list">""" + shown.joinToString("") { p ->
            """<article class="cast-card"><a href="/casts/${p.getInt("id")}"><img src="${image("person-${p.getInt("id")}")}"><span class="cast-name">${esc(p.getString("name"))}</span></a></article>"""
        } + "</div>" + (if (page * PAGE < people.size) """<a rel="next" href="/casts?role=${q["role"] ?: "all"}&page=${page + 1}">بعدی</a>""" else "") + "</body></html>"
    }

    private fun castPage(x: HttpExchange, id: Int, q: Map<String, String>) {
        val p = data.getJSONArray("people").objects().firstOrNull { it.getInt("id") == id } ?: return reply(x, 404, json("message", "پیدا نشد"))
        val works = titles().filter { t -> (raw(t.optString("type"), t.optInt("id"))?.getJSONArray("cast")?.ints() ?: emptyList()).contains(id) }
            .let { w -> when (q["sortBy"]) { "highest_imdb" -> w.sortedByDescending { it.optDouble("imdb_rating") }; "lowest_imdb" -> w.sortedBy { it.optDouble("imdb_rating") }; else -> w.sortedByDescending { it.optInt("year") } } }
        html(x, """<html><body><section class="cast-profile" data-actor="${if ("actor" in p.getJSONArray("roles").strings()) 1 else 0}" data-director="${if ("director" in p.getJSONArray("roles").strings()) 1 else 0}">
            <img src="${image("person-$id")}"><h1 class="cast-name">${esc(p.getString("name"))}</h1><p class="cast-en">${esc(p.optString("name_en"))}</p>
            <div class="cast-bio">${p.optString("description")}</div></section>""" + works.joinToString("") { cardHtml(it) } + "</body></html>")
    }

    // ── Plumbing ────────────────────────────────────────────────────────────────────────────────
    private fun ok(x: HttpExchange, data: Any) = reply(x, 200, JSONObject().put("status", "success").put("data", data))
    private fun ok0(x: HttpExchange, body: JSONObject) = reply(x, 200, body.put("status", "success"))
    private fun json(key: String, value: Any) = JSONObject().put(key, value)
    private fun reply(x: HttpExchange, status: Int, body: JSONObject) {
        if (status == 429 || body.has("retry_after")) x.responseHeaders.add("Retry-After", body.optInt("retry_after").toString())
        send(x, status, "application/json; charset=utf-8", body.toString().toByteArray())
    }
    private fun html(x: HttpExchange, page: String) = send(x, 200, "text/html; charset=utf-8", page.toByteArray())
    private fun send(x: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        x.responseHeaders.add("Content-Type", type)
        x.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }
    private fun query(raw: String?) = raw.orEmpty().split('&').filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    private fun esc(s: String) = s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
    private fun JSONArray.objects() = (0 until length()).mapNotNull { optJSONObject(it) }
    private fun JSONArray.strings() = (0 until length()).map { getString(it) }
    private fun JSONArray.ints() = (0 until length()).map { getInt(it) }

    /** [seconds] of silent 8 kHz mono PCM in a WAV file. */
    private fun silence(seconds: Int): ByteArray {
        val samples = 8000 * seconds.coerceIn(1, 60); val out = java.io.ByteArrayOutputStream()
        fun le(v: Int, n: Int) = repeat(n) { out.write(v shr (8 * it) and 0xFF) }
        out.write("RIFF".toByteArray()); le(36 + samples * 2, 4); out.write("WAVEfmt ".toByteArray()); le(16, 4); le(1, 2); le(1, 2)
        le(8000, 4); le(16000, 4); le(2, 2); le(16, 2); out.write("data".toByteArray()); le(samples * 2, 4); out.write(ByteArray(samples * 2))
        return out.toByteArray()
    }

    /** A plain profile face: one solid circle in its name's colour. */
    private fun svg(name: String) = colour(name).joinToString("") { "%02x".format(it) }
        .let { """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 64 64"><circle cx="32" cy="32" r="32" fill="#$it"/></svg>""".toByteArray() }

    private fun colour(name: String) = MessageDigest.getInstance("MD5").digest(name.toByteArray()).take(3).map { (it.toInt() and 0x7F) + 64 }

    /** A plain 32×18 image, one colour a name, so different art tells itself apart. */
    private fun png(name: String): ByteArray {
        val colour = colour(name)
        val raw = java.io.ByteArrayOutputStream()
        repeat(18) { raw.write(0); repeat(32) { colour.forEach(raw::write) } }
        fun chunk(type: String, body: ByteArray): ByteArray {
            val crc = java.util.zip.CRC32().apply { update(type.toByteArray()); update(body) }.value
            return java.nio.ByteBuffer.allocate(12 + body.size).putInt(body.size).put(type.toByteArray()).put(body).putInt(crc.toInt()).array()
        }
        val header = java.nio.ByteBuffer.allocate(13).putInt(32).putInt(18).put(8).put(2).put(0).put(0).put(0).array()
        val deflated = java.io.ByteArrayOutputStream().also { java.util.zip.DeflaterOutputStream(it).use { z -> z.write(raw.toByteArray()) } }.toByteArray()
        return byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10) + chunk("IHDR", header) + chunk("IDAT", deflated) + chunk("IEND", ByteArray(0))
    }

    private companion object {
        const val PAGE = 20
    }
}

/** The phone forms sign-in accepts: 09 and nine more digits. */
private object LoginCodes {
    fun phone(value: String) = value.filter(Char::isDigit).takeIf { it.length == 11 && it.startsWith("09") }
}
