/*
 * Draws a decorative emblem in the largest square centered in the view, and hides it from
 * accessibility services. The shapes are laid out on a 100-unit grid that onDraw scales to fit
 * that square. onSizeChanged must run before drawing: it creates the disc's gradient shader and
 * sets the icon's pixel bounds. One Paint is reused, with style, color and shader reset before
 * each shape.
 */
package com.bridador.tv

import android.app.Activity
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/** Decorative seal: gradient disc, orbit ring, cinema icon and three star points. */
internal class SignatureSeal(
    activity: Activity
) : View(activity) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val icon =
        CinemaIcon("movies", 0xFFFFCEAF.toInt())

    /**
     * An ellipse on the 100-unit grid that extends past the disc's radius of 36 on each side.
     */
    private val orbit = RectF(4f, 15f, 96f, 85f)
    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

    private var fill: Shader? = null

    /** Rebuilds the gradient and sizes the icon for the new bounds. */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The coordinates are grid units, because the shader is applied under onDraw's scale.
        fill = LinearGradient(
            15f,15f,85f,90f,intArrayOf(0xFF634737.toInt(), 0xFF30213F.toInt()),
            null,Shader.TileMode.CLAMP
        )
        // The icon bounds are pixel offsets inside the centered square. For a side of 200 they are
        // 60, 58, 140 and 138, giving an 80-pixel square.
        val side = minOf(w, h).toFloat()
        icon.setBounds(
            (side * 0.30f).toInt(),
            (side * 0.29f).toInt(),
            (side * 0.70f).toInt(),
            (side * 0.69f).toInt()
        )
    }

    /**
     * Draws in a 100×100 space centered in the view; the icon is drawn
     * in view pixels.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val save = canvas.save()
        val side = minOf(width, height).toFloat()
        // For example, a 300×200 view gives a side of 200. That shifts the origin by (50, 0) and
        // scales by 2.
        canvas.translate((width - side) / 2f, (height - side) / 2f)
        val scale = side / 100f
        canvas.scale(scale, scale)
        paint.style = Paint.Style.FILL; paint.shader = fill
        // The shader is cleared so the later ring and dots use solid colors.
        canvas.drawCircle(50f, 50f, 36f, paint); paint.shader = null
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 0.8f
        paint.color = 0x887E6086.toInt()
        canvas.drawOval(orbit, paint)
        paint.color = 0x99FFB58B.toInt(); canvas.drawCircle(50f,50f,36f,paint)
        // Undoing only the scale keeps the centering translation. The icon therefore draws at its
        // pixel bounds inside the centered square.
        val iconSave = canvas.save(); canvas.scale(100f / side, 100f / side); icon.draw(canvas); canvas.restoreToCount(iconSave)
        paint.style = Paint.Style.FILL; paint.color = 0xFFFFC19D.toInt(); canvas.drawCircle(15f,28f,3f,paint)
        paint.color = 0xFFC5ACFF.toInt(); canvas.drawCircle(88f,68f,2.5f,paint)
        paint.color = 0xFFFFE3C5.toInt(); canvas.drawCircle(76f,12f,1.8f,paint)
        canvas.restoreToCount(save)
    }
}
