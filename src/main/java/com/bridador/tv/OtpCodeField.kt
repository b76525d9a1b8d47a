/*
 * A focusable EditText for a four-digit code that keeps its text and hint transparent and draws
 * four rounded slots through a custom background drawable. A LengthFilter caps the text at four
 * characters. Each slot shows its digit, after LoginDigits.ascii and ui.fa, or a dash.
 */
package com.bridador.tv

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText

class OtpCodeField(context: Context) : EditText(context) {
    /**
     * Throws ClassCastException unless the field is created with an Activity context.
     */
    private val ui = TvUi(context as Activity)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Redraws immediately, so the slots' outline colour follows the flag.
     */
    var invalid = false
        set(value) { field = value; invalidate() }

    init {
        id = generateViewId()
        inputType = InputType.TYPE_NULL
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        isSingleLine = true
        setHorizontallyScrolling(false)
        isCursorVisible = false
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        textDirection = View.TEXT_DIRECTION_LTR
        gravity = Gravity.CENTER
        typeface = ui.bold; textSize = 25f; setTextColor(Color.TRANSPARENT)
        setHintTextColor(Color.TRANSPARENT)
        background = object : Drawable() {
            override fun draw(canvas: Canvas) = drawSlots(canvas)
            override fun setAlpha(alpha: Int) = Unit
            override fun setColorFilter(colorFilter: ColorFilter?) = Unit
            @Deprecated("Legacy Drawable API")
            override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        }
        setPadding(0, 0, 0, 0); contentDescription = "کد تأیید چهاررقمی"
        filters = arrayOf(InputFilter.LengthFilter(4))
    }

    /**
     * Pins the scroll at the origin so the drawn slots never shift as text is entered.
     */
    override fun scrollTo(x: Int, y: Int) = super.scrollTo(0, 0)

    private fun drawSlots(canvas: Canvas) {
        val gap = ui.dp(10).toFloat()
        // Three gaps sit between four equal slots. For example, at width 400 with a 20 px gap,
        // slotWidth is 85 and slots start at 0, 105, 210 and 315.
        val slotWidth = (width - gap * 3f) / 4f
        val digits = LoginDigits.ascii(text.toString())
        repeat(4) { index ->
            val left = index * (slotWidth + gap)
            val box = RectF(left, 2f, left + slotWidth, height - 2f)
            paint.style = Paint.Style.FILL; paint.color = Color.rgb(23, 26, 35)
            canvas.drawRoundRect(box, ui.dp(10).toFloat(), ui.dp(10).toFloat(), paint)
            paint.style = Paint.Style.STROKE
            // The thick outline marks the next empty slot. Once four digits are entered,
            // coerceAtMost keeps the last slot highlighted.
            paint.strokeWidth = ui.dp(if (hasFocus() && index == digits.length.coerceAtMost(3)) 2 else 1).toFloat()
            paint.color = when {
                invalid -> Color.rgb(255, 172, 145)
                index < digits.length || hasFocus() && index == digits.length -> Color.rgb(230, 181, 143)
                else -> Color.rgb(59, 61, 73)
            }
            canvas.drawRoundRect(box, ui.dp(10).toFloat(), ui.dp(10).toFloat(), paint)
            paint.style = Paint.Style.FILL; paint.typeface = ui.bold; paint.textSize = ui.dp(25).toFloat()
            paint.textAlign = Paint.Align.CENTER
            paint.color = if (index < digits.length) Color.rgb(244, 240, 234) else Color.rgb(85, 88, 99)
            val char = digits.getOrNull(index)?.toString()?.let(ui::fa) ?: "—"
            // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs
            // vertically on the box.
            canvas.drawText(char, box.centerX(), box.centerY() - (paint.ascent() + paint.descent()) / 2f, paint)
        }
    }
}
