/*
 * Draws a four-node horizontal path joined by line segments, lighting the nodes and segments up to
 * the active stage. Unless the view is marked failed, a dot moves along the segment that leaves
 * the active node. An endlessly repeating animator writes the dot's progress into pulse and
 * redraws on every frame. showStage only sets the stage and failure flag. The animator is
 * cancelled when the view leaves its window.
 */
package za.co.belrazo.linescope

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import android.view.animation.LinearInterpolator

class DiagnosticPathView(context: Context) : View(context) {
    /**
     * The array size sets the node count, and lastIndex (3) is the number of connecting segments.
     */
    private val labels = arrayOf("DEVICE", "LOCAL", "ISP", "JHB SERVER")
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var active = 0
    private var failed = false
    /**
     * Runs from 0 to 1 as the fraction of a segment the dot has covered, and restarts every 1100
     * ms.
     */
    private var pulse = 0f
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1100L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { pulse = it.animatedValue as Float; invalidate() }
    }

    init { minimumHeight = 190; animator.start() }

    fun showStage(stage: Int, isFailed: Boolean = false) {
        // Clamping keeps array indexing valid: a stage of 7 becomes 3 and a stage of -1 becomes 0.
        active = stage.coerceIn(0, labels.lastIndex)
        failed = isFailed
        invalidate()
    }

    fun stopAnimation() = animator.cancel()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = height * .43f
        val left = width * .11f
        // For example, at a width of 1000: left is 110 and gap is (1000 - 220) / 3 = 260, so the
        // nodes sit at 110, 370, 630 and 890.
        val gap = (width - 2 * left) / labels.lastIndex
        val x = FloatArray(labels.size) { left + it * gap }

        paint.strokeWidth = 7f; paint.style = Paint.Style.STROKE; paint.strokeCap = Paint.Cap.ROUND
        for (i in 0 until labels.lastIndex) {
            paint.color = if (i < active) Color.rgb(0, 190, 255) else Color.rgb(42, 75, 98)
            // The 24px inset at each end keeps the segment ends under the node circles, which are
            // drawn afterwards.
            canvas.drawLine(x[i] + 24f, y, x[i + 1] - 24f, y, paint)
            // The dot appears only on the segment leaving the active node, so there is none at the
            // last node or after a failure.
            if (i == active && active < labels.lastIndex && !failed) {
                paint.color = Color.rgb(120, 230, 255)
                // With a gap of 260 the dot can travel 212px, so a pulse of 0.5 puts it 106px past
                // the inset start.
                val travel = (x[i + 1] - x[i] - 48f) * pulse
                canvas.drawCircle(x[i] + 24f + travel, y, 8f, paint)
            }
        }

        for (i in labels.indices) {
            paint.style = Paint.Style.FILL
            paint.color = when {
                // Only the active node turns red, and earlier nodes keep the completed blue.
                failed && i == active -> Color.rgb(225, 70, 70)
                i <= active -> Color.rgb(0, 150, 245)
                else -> Color.rgb(31, 62, 84)
            }
            canvas.drawCircle(x[i], y, 27f, paint)
            paint.color = Color.WHITE; paint.textAlign = Paint.Align.CENTER
            paint.textSize = 27f; paint.typeface = Typeface.DEFAULT_BOLD
            // Each index gets its own glyph, and any index from 3 up gets the last one.
            canvas.drawText(when (i) { 0 -> "▣"; 1 -> "⌂"; 2 -> "⇄"; else -> "◎" }, x[i], y + 10f, paint)
            paint.textSize = 13f; paint.color = if (i <= active) Color.WHITE else Color.rgb(135, 165, 185)
            canvas.drawText(labels[i], x[i], y + 58f, paint)
        }
    }

    override fun onDetachedFromWindow() { stopAnimation(); super.onDetachedFromWindow() }
}
