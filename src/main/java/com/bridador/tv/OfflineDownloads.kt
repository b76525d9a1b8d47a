/*
 * Downloads titles for offline viewing with Media3's DownloadManager and keeps what it stores on
 * disk in step with what it lists. Media goes into one SimpleCache with no eviction, and each
 * title also gets a folder holding title.json metadata, copied poster images and a preview
 * manifest. A title's main download id comes from hashing the scope and the path. Its subtitle and
 * preview downloads use ids made of that title id plus ':' and a suffix, so they share the title's
 * cache-key namespace and the listing skips them as titles. add writes the metadata first and then
 * sends requests to MediaDownloadService; entries rebuilds the list from the download index, the
 * live downloads and those metadata files.
 */
package com.bridador.tv

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Requirements
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.bumptech.glide.Glide
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Instances are made only through get, so the process keeps one SimpleCache on the
 * downloaded-media folder; Media3 does not allow two SimpleCache instances on the same folder.
 */
@OptIn(UnstableApi::class)
internal class OfflineDownloads private constructor(val context: Context) {
    /**
     * Holds one subfolder per title id, containing title.json, the .img copies of images, the
     * preview manifest and sprite files.
     */
    val directory = File(context.filesDir, "downloaded-titles").apply { mkdirs() }
    private val database = StandaloneDatabaseProvider(context)
    /**
     * NoOpCacheEvictor keeps downloaded media until its download is removed; the cache and the
     * download index share one database.
     */
    private val cache = SimpleCache(File(context.filesDir, "downloaded-media"), NoOpCacheEvictor(), database)
    /**
     * Used both by the downloaders and by DownloadHelper in add, so preparing and downloading
     * fetch over the same client.
     */
    val upstream = OkHttpDataSource.Factory(NetworkClients.mediaCalls)
    /**
     * Each request gets a cache factory scoped to its own id, and the direct Executor runs the
     * downloader's work on the thread that calls it.
     */
    val manager: DownloadManager = DownloadManager(context, DefaultDownloadIndex(database), { request ->
        DefaultDownloaderFactory(scopedCache(request.id).setUpstreamDataSourceFactory(upstream), Executor { it.run() })
            .createDownloader(request)
    }).apply {
        maxParallelDownloads = 2
        // Downloads wait until some network connection is available.
        requirements = Requirements(Requirements.NETWORK)
        // Lifts only the pause on the manager as a whole; stop reasons that pause sets on single
        // downloads stay in force.
        resumeDownloads()
        addListener(object : DownloadManager.Listener {
            // When a title's main download is removed, its folder of metadata and images is
            // deleted as well.
            override fun onDownloadRemoved(manager: DownloadManager, download: Download) {
                // Ids containing ':' are subtitle or preview assets of a title.
                if (!download.request.id.contains(':')) File(directory, download.request.id).deleteRecursively()
            }
        })
    }

    // Cache keys are namespaced by the title part of the download id.
    private fun scopedCache(id: String) = CacheDataSource.Factory().setCache(cache).setCacheKeyFactory { spec ->
        id.substringBefore(':') + ':' + CacheKeyFactory.DEFAULT.buildCacheKey(spec)
    }

    /**
     * Reads through the same namespaced keys as the downloads, with the write sink cleared. For
     * example, an asset downloaded as "X:sub:0" is stored under "X:" plus the default key, and
     * playbackFactory("X") looks up that same key. No upstream is set here, so it serves only what
     * is already cached.
     */
    @OptIn(UnstableApi::class)
    fun playbackFactory(id: String) = scopedCache(id).setCacheWriteDataSinkFactory(null)
    /**
     * Yields null when the id is not 64 lowercase hex characters, or when title.json is missing or
     * fails to parse or decode. The hex check also keeps the id from naming any other path.
     */
    private fun metadata(id: String) = runCatching {
        if (!id.matches(Regex("[a-f0-9]{64}"))) return@runCatching null
        OfflineTitle.decode(JSONObject(File(directory, "$id/title.json").readText()))
    }.getOrNull()

    /**
     * The scope is read and live downloads are captured before moving to the IO dispatcher; the
     * persisted index is then read there.
     */
    suspend fun entries(): List<OfflineEntry> {
        val scope = Api(context).downloadScope()
        val live = manager.currentDownloads.associateBy { it.request.id }
        return withContext(Dispatchers.IO) {
            val indexed = linkedMapOf<String, Download>()
            manager.downloadIndex.getDownloads().use { cursor ->
                while (cursor.moveToNext()) {
                    val download = cursor.download
                    indexed[download.request.id] = download
                }
            }
            // Live downloads replace index rows that have the same id, because their state is
            // newer.
            indexed.putAll(live)
            // Asset ids are skipped as titles. Titles without readable metadata, or saved under
            // another scope, are dropped. Subtitle and preview downloads are attached by id, and
            // missing ones are left out. Newest starts come first.
            indexed.values.filterNot { it.request.id.contains(':') }.mapNotNull { download ->
                val title = metadata(download.request.id)?.takeIf { it.scope == scope } ?: return@mapNotNull null
                OfflineEntry(title, download, title.subtitleIds.mapNotNull { indexed[it] }, title.previewIds.mapNotNull { indexed[it] })
            }.sortedByDescending { it.download.startTimeMs }
        }
    }

    /**
     * With no id given, this returns the first complete entry whose path matches, in newest-first
     * order.
     */
    suspend fun completed(path: String, id: String? = null) = entries().firstOrNull {
        it.complete && it.title.playback.path == path && (id == null || it.title.id == id)
    }

    suspend fun detail(path: String) = entries().firstOrNull { it.title.playback.titlePath == path }?.title?.detail

    /**
     * Steps run in a set order: checks, stream preparation, preview fetch, writing files, a scope
     * recheck, and only then the download requests. A failure before the recheck leaves nothing
     * enqueued.
     */
    suspend fun add(playback: PlaybackRequest, detail: JSONObject, response: JSONObject, stream: JSONObject, height: Int) {
        check(AuthSession(context).current() != null) { "برای دانلود وارد حساب شوید." }
        val scope = Api(context).downloadScope()
        // Hashing the scope with the path gives the same path a separate id in each scope, and it
        // makes adding the same title twice throw.
        val id = OfflineStore.digest("$scope\n${playback.path}")
        check(entries().none { it.title.id == id }) { "این عنوان در دانلودها وجود دارد." }
        val url = stream.getString("url")
        require(Uri.parse(url).scheme in listOf("https", "http"))
        // Limits video height to the given height and then takes the highest bitrate allowed under
        // that limit.
        val parameters = DefaultTrackSelector.Parameters.Builder(context)
            .setMaxVideoSize(Int.MAX_VALUE, height)
            .setForceHighestSupportedBitrate(true)
            .build()
        val helper = DownloadHelper.forMediaItem(MediaItem.fromUri(url), parameters, DefaultRenderersFactory(context), upstream)
        // Turns DownloadHelper's callback into a suspend call. The isActive checks stop a late
        // callback from resuming a cancelled continuation. The helper is released when the call
        // finishes, and on cancellation a release is also posted to the main looper.
        val request = try {
            suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation { Handler(Looper.getMainLooper()).post { helper.release() } }
                helper.prepare(object : DownloadHelper.Callback {
                    override fun onPrepared(prepared: DownloadHelper) {
                        // The request's id is the title id, so the main download and its folder
                        // share one name.
                        if (continuation.isActive) continuation.resume(prepared.getDownloadRequest(id, null))
                    }

                    override fun onPrepareError(prepared: DownloadHelper, e: IOException) {
                        if (continuation.isActive) continuation.resumeWithException(e)
                    }
                })
            }
        } finally {
            helper.release()
        }
        // The stored response keeps only the chosen stream and drops the preroll and midroll
        // fields.
        val offlineData = JSONObject(response.toString()).put("streams", JSONArray().put(JSONObject(stream.toString())))
        offlineData.remove("preroll")
        offlineData.remove("midroll")
        val preview = fetchPreview(stream, response)
        // Only http and https subtitles are kept, and the stored list is replaced so that entry i
        // lines up with id "$id:sub:i". For example, with three subtitles where the second is not
        // http, the two left get ids :sub:0 and :sub:1.
        val subtitleSources = offlineData.optJSONArray("subtitles")?.objects().orEmpty()
            .filter { Uri.parse(it.optString("url")).scheme in listOf("http", "https") }
        offlineData.put("subtitles", JSONArray(subtitleSources))
        val subtitleIds = subtitleSources.indices.map { "$id:sub:$it" }
        val offline = withContext(Dispatchers.IO) {
            val target = File(directory, id).apply { mkdirs() }
            preview?.let { writeFile(File(target, it.first.manifestName), it.second.toByteArray()) }
            val offlineDetail = JSONObject(detail.toString())
            // Each image is downloaded through Glide with a 12-second wait, copied into the folder
            // as <key>.img, and its URL in the detail is replaced with that file's URI.
            listOf("image_poster", "image_background").forEach { key ->
                offlineDetail.optString(key).takeIf(String::isNotBlank)?.let { source ->
                    val image = Glide.with(context).downloadOnly().load(source).submit()
                    try {
                        val file = image.get(12, TimeUnit.SECONDS)
                        val local = File(target, "$key.img")
                        file.copyTo(local, overwrite = true)
                        offlineDetail.put(key, Uri.fromFile(local).toString())
                    } catch (_: Exception) {
                        // On failure the detail keeps the remote image URL.
                    } finally {
                        Glide.with(context).clear(image)
                    }
                }
            }
            // A height of 720 is stored as "720p"; the final argument 2 is the assets version.
            OfflineTitle(
                id, scope, playback, offlineDetail, offlineData, "${height}p",
                stream.optString("audio_label", "زبان اصلی"), subtitleIds, preview?.first, 2,
            ).also { title -> writeFile(File(target, "title.json"), title.encode().toString().toByteArray()) }
        }
        // The scope is read again after the slow IO. If the profile changed meanwhile, this throws
        // before anything is enqueued, though the folder is already written.
        check(scope == Api(context).downloadScope()) { "پروفایل تغییر کرده است. دوباره تلاش کنید." }
        DownloadService.sendAddDownload(context, MediaDownloadService::class.java, request, false)
        subtitleSources.forEachIndexed { index, subtitle ->
            DownloadService.sendAddDownload(
                context, MediaDownloadService::class.java,
                DownloadRequest.Builder(offline.subtitleIds[index], Uri.parse(subtitle.getString("url"))).build(), false,
            )
        }
        enqueuePreviews(offline)
    }

    /**
     * A "webvtt" key on the stream takes priority even when it is empty, in which case no preview
     * is fetched and the response's value is not used. The text "null" counts as absent.
     */
    private suspend fun fetchPreview(stream: JSONObject, response: JSONObject): Pair<OfflinePreview, String>? {
        val source = if (stream.has("webvtt")) stream.optString("webvtt") else response.optString("webvtt")
        if (source.trim().isBlank() || source.trim().equals("null", true)) return null
        return withContext(Dispatchers.IO) {
            HttpRequest(NetworkClients.base, 15_000).read(Request.Builder().url(source.trim()).build()) { responseBody ->
                check(responseBody.isSuccessful) { "پیش\u200cنمایش دریافت نشد." }
                // The body is read into memory and the read throws once it would pass
                // MAX_MANIFEST_BYTES (2 MiB). The manifest is prepared against the URL of the
                // final request, which is the one reached after any redirects.
                val text = checkNotNull(responseBody.body).byteStream().use { input ->
                    val output = ByteArrayOutputStream(); val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val size = input.read(buffer); if (size < 0) break
                        check(output.size() + size <= MAX_MANIFEST_BYTES); output.write(buffer, 0, size)
                    }
                    output.toString("UTF-8")
                }
                OfflinePreview.prepare(text, responseBody.request.url.toString()) to text
            }
        }
    }

    /**
     * Writes to a temporary file in the destination's folder and then renames it, so title.json is
     * never seen half written. The delete in finally removes the temporary file when the rename
     * fails. The parent folder must already exist.
     */
    private fun writeFile(destination: File, bytes: ByteArray) {
        val temporary = File.createTempFile("asset-", ".tmp", destination.parentFile)
        try {
            temporary.writeBytes(bytes); check(temporary.renameTo(destination))
        } finally {
            temporary.delete()
        }
    }

    /**
     * A paused asset is added with stop reason 1, so it stays queued without running; 0 lets it
     * run.
     */
    private fun enqueueAsset(id: String, url: String, paused: Boolean = false) {
        DownloadService.sendAddDownload(
            context, MediaDownloadService::class.java,
            DownloadRequest.Builder(id, Uri.parse(url)).build(), if (paused) 1 else 0, false,
        )
    }

    /**
     * Preview ids line up by index with the preview's image URLs.
     */
    private fun enqueuePreviews(offline: OfflineTitle, paused: Boolean = false) {
        offline.preview?.imageUrls.orEmpty().forEachIndexed { index, url ->
            enqueueAsset(offline.previewIds[index], url, paused)
        }
    }

    /**
     * Refreshes an existing title's metadata and fills in assets it lacks, without downloading the
     * stream again.
     */
    suspend fun completeAssets(entry: OfflineEntry, response: JSONObject, stream: JSONObject) {
        check(entry.title.scope == Api(context).downloadScope()); val preview = fetchPreview(stream, response)
        val oldSubtitles = entry.title.data.optJSONArray("subtitles")?.objects().orEmpty()
        val newSubtitles = response.optJSONArray("subtitles")?.objects().orEmpty()
            .filter { Uri.parse(it.optString("url")).scheme in listOf("http", "https") }
        // Old subtitles come first, so an old entry wins over a new one with the same URL. For old
        // [A, B] and new [B, C] the result is [A, B, C]: A and B keep their old ids, and C gets
        // ":sub-extra:" plus a digest of its URL.
        val sources = (oldSubtitles + newSubtitles).distinctBy { it.optString("url") }
        val knownIds = oldSubtitles.mapIndexedNotNull { index, old ->
            entry.title.subtitleIds.getOrNull(index)?.let { old.optString("url") to it }
        }.toMap()
        val subtitleIds = sources.map { subtitle ->
            knownIds[subtitle.optString("url")]
                ?: (entry.title.id + ":sub-extra:" + OfflineStore.digest(subtitle.getString("url")))
        }
        // The stored stream URL is set to the URI that was actually downloaded.
        val data = JSONObject(response.toString())
            .put("streams", JSONArray().put(JSONObject(stream.toString()).put("url", entry.download.request.uri.toString())))
            .put("subtitles", JSONArray(sources))
        data.remove("preroll")
        data.remove("midroll")
        val offline = entry.title.copy(data = data, subtitleIds = subtitleIds, preview = preview?.first, assetsVersion = 2)
        withContext(Dispatchers.IO) {
            val target = File(directory, offline.id)
            preview?.let { writeFile(File(target, it.first.manifestName), it.second.toByteArray()) }
            // The scope is checked again just before title.json is replaced; the preview manifest
            // may already have been written by then.
            check(entry.title.scope == Api(context).downloadScope())
            writeFile(File(target, "title.json"), offline.encode().toString().toByteArray())
        }
        // Subtitles are enqueued only when they have no download or only a failed one, in the
        // entry's current paused state.
        sources.forEachIndexed { index, subtitle ->
            if (entry.subtitles.none { it.request.id == subtitleIds[index] && it.state != Download.STATE_FAILED }) {
                enqueueAsset(subtitleIds[index], subtitle.getString("url"), entry.paused)
            }
        }
        enqueuePreviews(offline, entry.paused)
    }

    /**
     * Returns the preview with each sprite URL replaced by a local file URI, and copies sprites
     * out of the cache on first use. Cancellation is rethrown. Any other failure, including a
     * sprite URL that is missing from imageUrls and makes getValue throw, gives null.
     */
    suspend fun preview(title: OfflineTitle): PreviewVtt? = withContext(Dispatchers.IO) {
        val preview = title.preview ?: return@withContext null
        try {
            val target = File(directory, title.id)
            val manifest = File(target, preview.manifestName)
            check(manifest.length() <= MAX_MANIFEST_BYTES)
            val vtt = PreviewVtt.parse(manifest.readText(), preview.sourceUrl)
            val imageUris = buildMap {
                preview.imageUrls.orEmpty().forEach { source ->
                    val file = File(target, "sprite-${OfflineStore.digest(source)}.img")
                    // A non-empty local copy is reused without reading the cache.
                    if (!file.isFile || file.length() == 0L) {
                        val temporary = File.createTempFile("sprite-", ".tmp", target)
                        val input = playbackFactory(title.id).createDataSource()
                        try {
                            // The length from open is checked first, but it can be unknown, so the
                            // copy loop also enforces the 32 MiB limit.
                            input.open(DataSpec.Builder().setUri(source).build()).let { check(it <= MAX_IMAGE_BYTES) }
                            var copied = 0L
                            temporary.outputStream().use { output ->
                                val buffer = ByteArray(32 * 1024)
                                while (true) {
                                    val size = input.read(buffer, 0, buffer.size)
                                    if (size < 0) break
                                    copied += size
                                    check(copied <= MAX_IMAGE_BYTES)
                                    output.write(buffer, 0, size)
                                }
                            }
                            check(temporary.renameTo(file))
                        } finally {
                            input.close(); temporary.delete()
                        }
                    }
                    put(source, Uri.fromFile(file).toString())
                }
            }
            vtt.mapImages { source -> imageUris.getValue(source) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Sets stop reason 1 for pause and 0 for resume on the title and on every asset id.
     */
    fun pause(entry: OfflineEntry, paused: Boolean) = listOf(entry.title.id, *entry.title.assetIds.toTypedArray()).forEach {
        DownloadService.sendSetStopReason(
            context, MediaDownloadService::class.java, it,
            if (paused) 1 else 0, false,
        )
    }

    /**
     * Downloads that have not completed are added again and their stop reason is cleared.
     * Subtitles and previews with no download at all are then enqueued, with URLs found by their
     * index in the stored metadata.
     */
    fun retry(entry: OfflineEntry) {
        (listOf(entry.download) + entry.subtitles + entry.previews).filter { it.state != Download.STATE_COMPLETED }.forEach {
            DownloadService.sendAddDownload(context, MediaDownloadService::class.java, it.request, false)
            DownloadService.sendSetStopReason(
                context,
                MediaDownloadService::class.java,
                it.request.id,
                0,
                false,
            )
        }
        entry.title.subtitleIds.forEachIndexed { index, id ->
            if (entry.subtitles.none { it.request.id == id }) {
                val source = entry.title.data.getJSONArray("subtitles").getJSONObject(index).getString("url")
                DownloadService.sendAddDownload(
                    context, MediaDownloadService::class.java,
                    DownloadRequest.Builder(id, Uri.parse(source)).build(), false,
                )
            }
        }
        entry.title.preview?.imageUrls.orEmpty().forEachIndexed { index, source ->
            val id = entry.title.previewIds[index]
            if (entry.previews.none { it.request.id == id }) {
                enqueueAsset(id, source, false)
            }
        }
    }

    /**
     * Removing the title id fires the listener above, which deletes the title's folder.
     */
    fun remove(entry: OfflineEntry) = (entry.title.assetIds + entry.title.id).forEach {
        DownloadService.sendRemoveDownload(context, MediaDownloadService::class.java, it, false)
    }

    companion object {
        /**
         * Volatile together with the synchronized recheck in get means only one instance is ever
         * created.
         */
        @Volatile private var instance: OfflineDownloads? = null
        const val PLAYER_EXTRA = "offline_download_id"
        private const val MAX_MANIFEST_BYTES = 2 * 1024 * 1024
        private const val MAX_IMAGE_BYTES = 32L * 1024 * 1024
        /**
         * The application context is kept, so the singleton holds no Activity.
         */
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: OfflineDownloads(context.applicationContext).also { instance = it }
        }
    }
}
