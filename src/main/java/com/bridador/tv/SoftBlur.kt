/*
 * Plugs into Glide's transformation pipeline: transform builds the softened bitmap in a pooled
 * buffer, and updateDiskCacheKey feeds a fixed tag so cached results stay apart from untransformed
 * ones.
 */
package com.bridador.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest
import kotlin.text.Charsets

/**
 * Softens the Search lock backdrop by shrinking the image eightfold and
 * drawing it back at full size with bitmap filtering, which removes detail.
 */
internal class SoftBlur : BitmapTransformation() {
    override fun transform(
        pool: BitmapPool,
        source: Bitmap,
        outWidth: Int,
        outHeight: Int,
    ): Bitmap {
        // Integer division gives zero for sides under 8 pixels, so each side is clamped to 1; a
        // 1000x600 source becomes 125x75.
        val reduced = Bitmap.createScaledBitmap(
            source,
            (source.width / 8).coerceAtLeast(1),
            (source.height / 8).coerceAtLeast(1),
            true,
        )
        // The output keeps the source size and ignores outWidth and outHeight.
        val result = pool.get(source.width, source.height, Bitmap.Config.ARGB_8888)
        Canvas(result).drawBitmap(
            reduced,
            null,
            Rect(0, 0, source.width, source.height),
            Paint(Paint.FILTER_BITMAP_FLAG),
        )
        // Scaling can return the source itself, which must not be recycled here.
        if (reduced != source) reduced.recycle()
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("bridador-search-lock-blur-v1".toByteArray(Charsets.UTF_8))
    }
}
