/*
 * Draws one of a fixed set of line icons, picked by the kind string, on a 24-by-24 unit grid that
 * draw scales to the drawable's bounds. One shared paint strokes by default. Branches that fill
 * switch its style, and the end of draw sets it back to stroke, so each draw starts from the same
 * state. setTint replaces the stored color, while the level from setAlpha is multiplied into that
 * color's own alpha at draw time. A color filter set on the paint applies to every later draw.
 */
package com.bridador.tv

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * A kind that matches no branch in draw draws nothing.
 */
class CinemaIcon(private val kind: String, private var color: Int = Color.WHITE) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The width is in grid units, not pixels, because draw scales the canvas before stroking.
        strokeWidth = 1.65f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Holds the alpha from setAlpha, kept apart from color so that a later tint does not lose it;
     * it is expected to be in 0..255.
     */
    private var level = 255

    /**
     * Assigning paint.color also overwrites the paint's alpha, so the alpha has to be set after
     * it. With a color alpha of 255 and a level of 128, the paint alpha is 255*128/255 = 128. With
     * both at 128 it is 64.
     */
    override fun draw(canvas: Canvas) {
        // Scaling stretches the stroke too: 48 by 48 bounds give a factor of 2, so the 1.65 stroke
        // becomes 3.3 px. Non-square bounds distort the shape. The color and then the alpha are
        // applied on every draw, so a tint or alpha set earlier takes effect here.
        val count = canvas.save(); canvas.translate(bounds.left.toFloat(), bounds.top.toFloat()); canvas.scale(bounds.width() / 24f, bounds.height() / 24f); paint.color = color; paint.alpha = Color.alpha(color) * level / 255
        // Each kind is matched as an exact string. The pairs subtitle/subtitle_off, like/dislike
        // and saved/bookmark share a branch and differ only by one extra stroke or a rotation.
        when (kind) {
            "home" -> { canvas.drawPath(path(3f,11f,12f,3f,21f,11f), paint); canvas.drawPath(path(5f,10f,5f,21f,10f,21f,10f,15f,14f,15f,14f,21f,19f,21f,19f,10f), paint) }
            "play" -> { paint.style = Paint.Style.FILL; canvas.drawPath(path(8f,5f,19f,12f,8f,19f).apply { close() }, paint) }
            "back" -> { canvas.drawPath(path(13f,5f,6f,12f,13f,19f), paint); canvas.drawLine(6f,12f,21f,12f,paint) }
            "next" -> canvas.drawPath(path(9f,5f,16f,12f,9f,19f), paint)
            "search" -> { canvas.drawCircle(10f,10f,6.5f,paint); canvas.drawLine(15f,15f,21f,21f,paint) }
            "bell" -> {
                // The bell body is a closed outline with a rounded top and a flared rim at y 16.6.
                val bell = Path().apply {
                    moveTo(12f, 3.2f)
                    cubicTo(8.4f, 3.2f, 6.4f, 6.2f, 6.4f, 10.4f)
                    lineTo(6.4f, 14.2f)
                    lineTo(4.4f, 16.6f)
                    lineTo(19.6f, 16.6f)
                    lineTo(17.6f, 14.2f)
                    lineTo(17.6f, 10.4f)
                    cubicTo(17.6f, 6.2f, 15.6f, 3.2f, 12f, 3.2f)
                    close()
                }
                canvas.drawPath(bell, paint)
                // Angles run clockwise from the positive x axis with y pointing down, so a start
                // of 20° sweeping 140° traces the lower part of the oval, the clapper under the
                // rim.
                canvas.drawArc(9.2f, 16.2f, 14.8f, 20.8f, 20f, 140f, false, paint)
            }
            "close" -> { canvas.drawLine(6f,6f,18f,18f,paint); canvas.drawLine(18f,6f,6f,18f,paint) }
            "movies" -> { canvas.drawRoundRect(3f,8f,21f,21f,2f,2f,paint); canvas.drawPath(path(3f,8f,3f,4f,21f,4f,21f,8f), paint); canvas.drawLine(8f,4f,10f,8f,paint); canvas.drawLine(14f,4f,16f,8f,paint) }
            "series" -> { canvas.drawRoundRect(3f,6f,21f,19f,2f,2f,paint); canvas.drawPath(path(8f,2f,12f,6f,16f,2f), paint); canvas.drawLine(9f,22f,15f,22f,paint) }
            "kids" -> {
                // This closed outline draws the head with both ears, and its first and last points
                // meet at (5.3, 8.6).
                val face = Path().apply {
                    moveTo(5.3f, 8.6f)
                    cubicTo(0.7f, 7.8f, 2.0f, 1.5f, 5.8f, 2.7f)
                    cubicTo(7.0f, 3.0f, 7.8f, 4.0f, 7.9f, 5.2f)
                    cubicTo(10.5f, 4.1f, 13.5f, 4.1f, 16.1f, 5.2f)
                    cubicTo(16.2f, 4.0f, 17.0f, 3.0f, 18.2f, 2.7f)
                    cubicTo(22.0f, 1.5f, 23.3f, 7.8f, 18.7f, 8.6f)
                    cubicTo(20.2f, 10.1f, 21.0f, 12.0f, 21.0f, 14.1f)
                    cubicTo(21.0f, 18.9f, 17.1f, 21.5f, 12.0f, 21.5f)
                    cubicTo(6.9f, 21.5f, 3.0f, 18.9f, 3.0f, 14.1f)
                    cubicTo(3.0f, 12.0f, 3.8f, 10.1f, 5.3f, 8.6f)
                    close()
                }
                canvas.drawPath(face, paint)
                // The eyes and nose are filled, then stroke is set again before the smile and the
                // line that joins it to the nose.
                paint.style = Paint.Style.FILL
                canvas.drawCircle(8.1f, 11.7f, 1.1f, paint)
                canvas.drawCircle(15.9f, 11.7f, 1.1f, paint)
                canvas.drawRoundRect(10.4f, 13.5f, 13.6f, 15.6f, 1.0f, 1.0f, paint)
                paint.style = Paint.Style.STROKE
                // This open curve has two lobes that meet at (12, 16.8), where the short vertical
                // line below reaches up to the nose at y 15.6.
                val smile = Path().apply {
                    moveTo(8.7f, 16.3f)
                    cubicTo(9.2f, 18.2f, 11.1f, 18.4f, 12.0f, 16.8f)
                    cubicTo(12.9f, 18.4f, 14.8f, 18.2f, 15.3f, 16.3f)
                }
                canvas.drawPath(smile, paint)
                canvas.drawLine(12.0f, 15.6f, 12.0f, 16.8f, paint)
            }
            "lock" -> { canvas.drawRoundRect(6f,11f,18f,20f,2f,2f,paint); canvas.drawArc(8f,5f,16f,13f,180f,180f,false,paint) }
            "account" -> { canvas.drawCircle(12f,7.5f,3.5f,paint); canvas.drawArc(5f,12f,19f,24f,200f,140f,false,paint) }
            "settings" -> { canvas.drawCircle(12f,12f,4f,paint); canvas.drawCircle(12f,12f,8f,paint); for (i in 0 until 8) { val a = Math.toRadians(i * 45.0); canvas.drawLine(Math.cos(a).toFloat()*8f+12f, Math.sin(a).toFloat()*8f+12f, Math.cos(a).toFloat()*10.5f+12f, Math.sin(a).toFloat()*10.5f+12f, paint) } }
            "clock" -> { canvas.drawCircle(12f,12f,9f,paint); canvas.drawPath(path(12f,6f,12f,12f,16f,14f), paint) }
            "filter" -> { canvas.drawLine(4f,6f,20f,6f,paint); canvas.drawLine(7f,12f,17f,12f,paint); canvas.drawLine(10f,18f,14f,18f,paint) }
            "grid" -> { for (x in listOf(4f,14f)) for (y in listOf(4f,14f)) canvas.drawRoundRect(x,y,x+6f,y+6f,1f,1f,paint) }
            "audio" -> { canvas.drawRoundRect(9f,3f,15f,15f,3f,3f,paint); canvas.drawArc(6f,7f,18f,18f,0f,180f,false,paint); canvas.drawLine(12f,18f,12f,22f,paint); canvas.drawLine(9f,22f,15f,22f,paint) }
            "subtitle", "subtitle_off" -> { canvas.drawRoundRect(2f,5f,22f,20f,3f,3f,paint); canvas.drawLine(6f,11f,10f,11f,paint); canvas.drawLine(14f,11f,18f,11f,paint); canvas.drawLine(6f,15f,18f,15f,paint); if (kind=="subtitle_off") canvas.drawLine(3f,3f,21f,22f,paint) }
            "star" -> { val p=Path(); repeat(10){ val r=if(it%2==0)9f else 4f; val a=Math.toRadians((-90+36*it).toDouble()); val x=12+r*Math.cos(a).toFloat(); val y=12+r*Math.sin(a).toFloat(); if(it==0)p.moveTo(x,y) else p.lineTo(x,y) }; p.close(); canvas.drawPath(p,paint) }
            "info" -> { canvas.drawCircle(12f,12f,9f,paint); canvas.drawLine(12f,11f,12f,17f,paint); canvas.drawCircle(12f,7f,.5f,paint) }
            "globe" -> { canvas.drawCircle(12f,12f,9f,paint); canvas.drawOval(8f,3f,16f,21f,paint); canvas.drawLine(3f,12f,21f,12f,paint) }
            "image" -> { canvas.drawRoundRect(3f,4f,21f,20f,3f,3f,paint); canvas.drawCircle(8f,9f,1.5f,paint); canvas.drawPath(path(4f,18f,10f,12f,14f,16f,17f,13f,21f,17f), paint) }
            "wifi-off" -> { canvas.drawArc(2f,4f,22f,22f,224f,92f,false,paint); canvas.drawArc(6f,9f,18f,21f,225f,90f,false,paint); canvas.drawCircle(12f,19f,.8f,paint); canvas.drawLine(3f,3f,21f,21f,paint) }
            "lists" -> { canvas.drawRoundRect(3f,3f,21f,21f,3f,3f,paint); listOf(7.5f,12f,16.5f).forEach { y-> canvas.drawLine(11f,y,17f,y,paint); paint.style=Paint.Style.FILL; canvas.drawCircle(7.5f,y,.8f,paint); paint.style=Paint.Style.STROKE } }
            "comment" -> { canvas.drawPath(path(4f,4f,20f,4f,20f,17f,10f,17f,5f,21f,5f,17f,4f,17f,4f,4f), paint); canvas.drawLine(8f,9f,16f,9f,paint); canvas.drawLine(8f,13f,13f,13f,paint) }
            "like", "dislike" -> { if (kind == "dislike") canvas.rotate(180f,12f,12f); canvas.drawPath(path(8f,10f,12f,4f,14f,4f,14f,10f,20f,10f,21f,12f,18f,21f,8f,21f,8f,10f), paint); canvas.drawRoundRect(3f,10f,6f,21f,1f,1f,paint) }
            "saved", "bookmark" -> { canvas.drawPath(path(6f,4f,18f,4f,18f,21f,12f,17f,6f,21f,6f,4f), paint); if(kind=="saved") canvas.drawPath(path(9f,10f,11f,12f,15f,8f), paint) }
            "people" -> { canvas.drawCircle(10f,8f,4f,paint); canvas.drawArc(3f,13f,17f,25f,180f,180f,false,paint); canvas.drawArc(15f,5f,22f,12f,-85f,170f,false,paint); canvas.drawArc(16f,14f,25f,23f,180f,85f,false,paint) }
            "calendar" -> { canvas.drawRoundRect(3f,5f,21f,21f,3f,3f,paint); canvas.drawLine(3f,10f,21f,10f,paint); canvas.drawLine(8f,3f,8f,7f,paint); canvas.drawLine(16f,3f,16f,7f,paint) }
            "magazine" -> { canvas.drawPath(path(12f,6f,8f,4f,3f,4f,3f,18f,8f,18f,12f,20f,16f,18f,21f,18f,21f,4f,16f,4f,12f,6f,12f,20f), paint); canvas.drawPath(path(6f,8f,9f,9f), paint); canvas.drawPath(path(6f,12f,9f,13f), paint); canvas.drawPath(path(18f,8f,15f,9f), paint); canvas.drawPath(path(18f,12f,15f,13f), paint) }
            "skip" -> { paint.style = Paint.Style.FILL; canvas.drawPath(path(4f,6f,14f,12f,4f,18f).apply { close() }, paint); canvas.drawRect(16f,6f,20f,18f,paint) }
            "download" -> { canvas.drawPath(path(12f,3f,12f,15f), paint); canvas.drawPath(path(7f,10f,12f,15f,17f,10f), paint); canvas.drawPath(path(4f,16f,4f,21f,20f,21f,20f,16f), paint) }
        }
        // Setting stroke here undoes the FILL left by play, skip or kids. Restoring the canvas
        // undoes the translate, the scale and the rotate used for dislike, so the caller's canvas
        // and the next draw are unaffected.
        paint.style = Paint.Style.STROKE; canvas.restoreToCount(count)
    }
    /**
     * Replaces the whole color, including its alpha, and requests a redraw; the level from
     * setAlpha is kept and multiplied in at draw time.
     */
    override fun setTint(tintColor: Int) { color = tintColor; invalidateSelf() }
    /**
     * The level is only stored here and reaches the paint at the next draw.
     */
    override fun setAlpha(alpha: Int) { level = alpha }
    /**
     * The filter stays on the shared paint and applies to every later draw until it is replaced.
     */
    override fun setColorFilter(filter: ColorFilter?) { paint.colorFilter = filter }
    /**
     * Always reports translucent, whatever the tint or alpha.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    // Open polyline through the given x/y pairs
    private fun path(vararg points: Float): Path = Path().apply { moveTo(points[0], points[1]); var i = 2; while (i < points.size) { lineTo(points[i], points[i+1]); i += 2 } }
}
