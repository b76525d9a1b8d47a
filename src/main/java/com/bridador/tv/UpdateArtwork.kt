/*
 * Draws a fixed decorative illustration for the update screen and hides it from accessibility
 * services. Every shape is placed in a 168 by 166 unit space that onDraw scales to the view's
 * size, so the art stretches when the bounds are not square.
 */
package com.bridador.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

class UpdateArtwork(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Saving here and restoring to this count keeps the scale from affecting later drawing on
        // the same canvas.
        val save = canvas.save()
        canvas.scale(width / 168f, height / 166f)
        paint.shader = RadialGradient(84f, 83f, 80f, intArrayOf(0x45FF6B35, 0), null, Shader.TileMode.CLAMP)
        canvas.drawCircle(84f, 83f, 80f, paint)
        // All shapes share one paint, so each group must set every property it relies on; clearing
        // the shader here stops the glow gradient from tinting the rings.
        paint.shader = null; paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f; paint.color = 0xFF51403D.toInt()
        canvas.drawCircle(84f, 83f, 68f, paint); canvas.drawCircle(84f, 83f, 53f, paint)
        paint.color = 0xFFFF6B35.toInt(); paint.strokeWidth = 2.5f; paint.strokeCap = Paint.Cap.ROUND
        canvas.drawArc(16f, 15f, 152f, 151f, 208f, 68f, false, paint)
        paint.style = Paint.Style.FILL; paint.color = 0xFF2A2426.toInt(); canvas.drawRoundRect(45f, 44f, 123f, 122f, 24f, 24f, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.2f; paint.color = 0xFF925039.toInt(); canvas.drawRoundRect(45f, 44f, 123f, 122f, 24f, 24f, paint)
        // The line, chevron and open tray below together form a downward arrow.
        paint.color = 0xFFFF9465.toInt(); paint.strokeWidth = 3.5f; canvas.drawLine(84f, 63f, 84f, 92f, paint)
        canvas.drawPath(Path().apply { moveTo(73f, 83f); lineTo(84f, 94f); lineTo(95f, 83f) }, paint)
        canvas.drawPath(Path().apply { moveTo(66f, 98f); lineTo(66f, 105f); lineTo(102f, 105f); lineTo(102f, 98f) }, paint)
        paint.style = Paint.Style.FILL; canvas.drawCircle(146f, 110f, 4f, paint); paint.color = 0xFFAD7560.toInt(); canvas.drawCircle(30f, 43f, 2.5f, paint)
        canvas.restoreToCount(save)
    }
}
