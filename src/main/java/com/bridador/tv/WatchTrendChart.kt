/*
 * Draws daily watch minutes as a line chart. Setting points triggers a redraw. Each onDraw then
 * sizes the vertical axis with WatchTrend.axisMax, draws three labelled gridlines, draws the line
 * over a gradient fill, and adds dots and date labels chosen by WatchTrend.labelIndexes. The plot
 * box is computed once per draw and passed to xAt and yAt, so gridlines, line, dots and labels
 * share one coordinate mapping.
 */
package com.bridador.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View
import androidx.core.content.res.ResourcesCompat
import java.util.Locale

/**
 * Draws a line chart of [WatchTrend.Point]s, laid out left to right and hidden from accessibility.
 */
class WatchTrendChart(context: Context) : View(context) {
    /**
     * The setter calls invalidate so that a new list repaints without the caller asking.
     */
    var points: List<WatchTrend.Point> = emptyList()
        set(value) { field = value; invalidate() }

    private val density = resources.displayMetrics.density
    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x10FFFFFF; strokeWidth = dp(1f)
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFF6B35.toInt(); style = Paint.Style.STROKE
        strokeWidth = dp(2.2f); strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF6B35.toInt(); style = Paint.Style.FILL }
    private val hole = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF15171F.toInt(); style = Paint.Style.FILL }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF8E93A1.toInt(); textSize = dp(9f)
        typeface = ResourcesCompat.getFont(context, R.font.iranyekan_400)
    }

    init {
        layoutDirection = LAYOUT_DIRECTION_LTR
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        val source = points
        if (source.isEmpty() || width <= 0 || height <= 0) return
        val peak = source.maxOf { it.minutes }
        // The floor of 1 keeps the divisions in the gridline loop and yAt away from zero.
        val max = WatchTrend.axisMax(peak).toFloat().coerceAtLeast(1f)
        // The left margin holds the right-aligned value labels, and the bottom margin holds the
        // date labels drawn 17dp below the plot.
        val left = dp(28f); val right = width - dp(10f)
        val top = dp(10f); val bottom = height - dp(23f)
        // Skips drawing when the margins leave no room in a small view.
        if (right <= left || bottom <= top) return

        // Three gridlines: zero, half and the axis maximum.
        val ticks = listOf(0f, max / 2f, max)

        ticks.forEach { value ->
            val y = bottom - (bottom - top) * (value / max)
            canvas.drawLine(left, y, right, y, grid)
            label.textAlign = Paint.Align.RIGHT
            // Whole values print as integers and others with one decimal. For example, an axis
            // maximum of 5 gives labels 0, 2.5 and 5.
            canvas.drawText(RailCaption.fa(
                if (value % 1f == 0f) value.toInt().toString() else "%.1f".format(Locale.US, value)
            ), left - dp(8f), y + dp(4f), label)
        }

        val path = Path()
        source.forEachIndexed { index, point ->
            val x = xAt(source, left, right, index)
            val y = yAt(bottom, top, max, point.minutes)
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // A single point gets no line or fill, only its dot.
        if (source.size > 1) {
            // Copies the line path and closes it down to the baseline, so the gradient fills only
            // the area under the line.
            val area = Path(path).apply {
                lineTo(xAt(source, left, right, source.lastIndex), bottom)
                lineTo(xAt(source, left, right, 0), bottom); close()
            }
            val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(0f, top, 0f, bottom, 0x50FF8B54, 0x00FF8B54, Shader.TileMode.CLAMP)
            }
            canvas.drawPath(area, fill)
            canvas.drawPath(path, line)
        }
        source.forEachIndexed { index, point ->
            val x = xAt(source, left, right, index)
            val y = yAt(bottom, top, max, point.minutes)
            // With more than four points, only the last point gets a dot.
            if (source.size <= 4 || index == source.lastIndex) {
                canvas.drawCircle(x, y, dp(4f), dot)
                canvas.drawCircle(x, y, dp(1.8f), hole)
            }
        }

        label.textAlign = Paint.Align.CENTER
        WatchTrend.labelIndexes(source.size).forEach { index ->
            val text = RailCaption.fa(
                source[index].date.replace('-', '/').split('/').takeLast(2).joinToString("/")
            )
            val x = xAt(source, left, right, index)
            // The first and last labels are aligned inward so they extend into the chart rather
            // than past its ends. This overrides the CENTER set before the loop.
            label.textAlign = when (index) {
                0 -> Paint.Align.LEFT
                source.lastIndex -> Paint.Align.RIGHT
                else -> Paint.Align.CENTER
            }
            canvas.drawText(text, x, bottom + dp(17f), label)
        }
    }

    private fun xAt(points: List<WatchTrend.Point>, left: Float, right: Float, index: Int): Float {
        if (points.size == 1) return (left + right) / 2f
        // Points are spaced evenly across the plot. For example, with three points and left 28 and
        // right 128, index 1 sits at x 78.
        return left + (right - left) * index / (points.size - 1)
    }

    private fun yAt(bottom: Float, top: Float, max: Float, value: Double): Float =
        bottom - (bottom - top) * (value.toFloat() / max).coerceIn(0f, 1f)

    /**
     * Converts dp to pixels using the display density read at construction.
     */
    private fun dp(value: Float) = value * density
}
