// Stand-in for the pattern lock library's PatternLockView (com.itsxtt.patternlock), which no
// registry serves: written for this project from its callers, not the library's code.
// A 3x3 grid of dots; cell ids are 0..8, row by row from the top left (0 1 2 / 3 4 5 / 6 7 8).
// Each cell is a third of the view's width and height. A touch (ACTION_DOWN, then ACTION_MOVE)
// selects every cell whose centre the finger passes within a hit radius of, in order and each
// once; the stretch between two touch points is followed too, so a fast stroke from 0 to 2 also
// selects 1. ACTION_UP hands the ids to OnPatternListener.onComplete (when at least one cell was
// selected) and clears the pattern. The drawn path (lines and selected dots) is hidden in secure mode.
package com.itsxtt.patternlock

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

class PatternLockView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface OnPatternListener {
        /** Called with the selected cell ids when the finger is lifted. */
        fun onComplete(ids: ArrayList<Int>): Boolean
    }

    private var listener: OnPatternListener? = null
    private var secureMode = false
    private val selected = ArrayList<Int>()
    private var drawing = false
    private var fingerX = 0f
    private var fingerY = 0f

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = SELECTED_COLOR }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = SELECTED_COLOR
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    fun setOnPatternListener(listener: OnPatternListener) {
        this.listener = listener
    }

    /** Hides the path while it is drawn. */
    fun enableSecureMode() {
        secureMode = true
        invalidate()
    }

    /** Shows the path while it is drawn. */
    fun disableSecureMode() {
        secureMode = false
        invalidate()
    }

    private val cellWidth get() = width / 3f
    private val cellHeight get() = height / 3f
    private val hitRadius get() = min(cellWidth, cellHeight) * 0.35f

    private fun centerX(id: Int) = (id % 3 + 0.5f) * cellWidth
    private fun centerY(id: Int) = (id / 3 + 0.5f) * cellHeight

    /** The cell whose centre is within the hit radius of (x, y), or -1. */
    private fun cellAt(x: Float, y: Float): Int {
        if (width == 0 || height == 0) return -1
        val col = (x / cellWidth).toInt()
        val row = (y / cellHeight).toInt()
        if (col !in 0..2 || row !in 0..2) return -1
        val id = row * 3 + col
        return if (hypot(x - centerX(id), y - centerY(id)) <= hitRadius) id else -1
    }

    /** Selects the cells met on the straight stretch from the last finger position to (x, y). */
    private fun followTo(x: Float, y: Float) {
        val step = max(hitRadius / 2f, 1f)
        val steps = max(1, (hypot(x - fingerX, y - fingerY) / step).toInt())
        for (i in 1..steps) {
            val t = i.toFloat() / steps
            val id = cellAt(fingerX + (x - fingerX) * t, fingerY + (y - fingerY) * t)
            if (id >= 0 && id !in selected) selected.add(id)
        }
        fingerX = x
        fingerY = y
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                selected.clear()
                drawing = true
                fingerX = event.x
                fingerY = event.y
                cellAt(event.x, event.y).let { if (it >= 0) selected.add(it) }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!drawing) return true
                for (h in 0 until event.historySize) followTo(event.getHistoricalX(h), event.getHistoricalY(h))
                followTo(event.x, event.y)
            }
            MotionEvent.ACTION_UP -> {
                if (!drawing) return true
                followTo(event.x, event.y)
                drawing = false
                if (selected.isNotEmpty()) listener?.onComplete(ArrayList(selected))
                selected.clear()
            }
            MotionEvent.ACTION_CANCEL -> {
                drawing = false
                selected.clear()
            }
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val unit = min(cellWidth, cellHeight)
        val showPath = !secureMode
        if (showPath && selected.isNotEmpty()) {
            linePaint.strokeWidth = unit * 0.05f
            for (i in 1 until selected.size) {
                canvas.drawLine(centerX(selected[i - 1]), centerY(selected[i - 1]),
                    centerX(selected[i]), centerY(selected[i]), linePaint)
            }
            if (drawing) {
                canvas.drawLine(centerX(selected.last()), centerY(selected.last()), fingerX, fingerY, linePaint)
            }
        }
        for (id in 0..8) {
            if (showPath && id in selected) {
                canvas.drawCircle(centerX(id), centerY(id), unit * 0.12f, selectedPaint)
            } else {
                canvas.drawCircle(centerX(id), centerY(id), unit * 0.08f, dotPaint)
            }
        }
    }

    private companion object {
        const val SELECTED_COLOR = 0xFF2196F3.toInt()
    }
}
