/*
 * Loads profile pictures into image views with Glide, resolving the address first and sending SVG
 * addresses through a bitmap pipeline. Before the first SVG load, a decoder is appended to Glide's
 * registry. It sniffs the stream for an svg tag and renders the SVG into a square pooled bitmap.
 * The synchronized registered flag keeps that registration to once per process.
 */
package com.bridador.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.caverock.androidsvg.SVG
import java.io.InputStream

object ProfileImages {
    @Volatile private var registered = false

    fun load(view: ImageView, image: String, base: String, avatarKey: String = "") {
        val url = ProfileImageUrls.resolve(base, image, avatarKey)
        // An address that resolves blank is dropped without touching the view, so whatever it
        // already shows stays.
        if (url.isBlank()) return
        if (ProfileImageUrls.isSvg(url)) loadSvg(view, url) else Glide.with(view).load(url).into(view)
    }

    fun loadSvg(view: ImageView, url: String) {
        register(view)
        Glide.with(view).asBitmap().load(url).into(view)
    }

    // SVG decoder is added to Glide's registry only once per process
    @Synchronized
    private fun register(view: ImageView) {
        if (registered) return
        val glide = Glide.get(view.context.applicationContext)
        val pool: BitmapPool = glide.bitmapPool
        glide.registry.append(InputStream::class.java, Bitmap::class.java, object : ResourceDecoder<InputStream, Bitmap> {
            override fun handles(source: InputStream, options: Options): Boolean {
                // Sniffing must rewind the stream, so streams without mark support are left to
                // other decoders.
                if (!source.markSupported()) return false
                source.mark(2048)
                return try {
                    val bytes = ByteArray(2048)
                    val read = source.read(bytes)
                    // Only the bytes from a single read, up to 2048, are checked, ignoring case.
                    read > 0 && String(bytes, 0, read, Charsets.UTF_8).contains("<svg", true)
                } finally {
                    source.reset()
                }
            }

            override fun decode(source: InputStream, width: Int, height: Int, options: Options): Resource<Bitmap> {
                val svg = SVG.getFromInputStream(source)
                // A 300 by 200 target gives a 200-pixel square, and an unknown size falls back to
                // 240.
                val size = if (width > 0 && height > 0) minOf(width, height) else 240
                val bitmap = pool.get(size, size, Bitmap.Config.ARGB_8888)
                return try {
                    Canvas(bitmap).drawPicture(svg.renderToPicture(size, size))
                    BitmapResource.obtain(bitmap, pool)!!
                } catch (error: Exception) {
                    // The bitmap goes back to the pool before the error propagates, so it is not
                    // leaked.
                    pool.put(bitmap)
                    throw error
                }
            }
        })
        // The flag is set only after append succeeds, so a failed registration is tried again on
        // the next call.
        registered = true
    }
}
