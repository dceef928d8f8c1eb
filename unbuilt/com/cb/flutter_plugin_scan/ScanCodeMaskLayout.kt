/*
 * Draws a scan-window overlay over its children. The whole area is filled with a mask color, and
 * the bounds of the one child flagged as the scan rect are cleared to transparent. Four corner
 * brackets outline that hole, and an optional drawable line sweeps down inside it. Children set
 * the flag through a layout attribute read into the nested LayoutParams, and onViewAdded records
 * the child that set it. A Scroller drives the sweep: scanLineVisible starts it, computeScroll
 * turns its offset into a 0 to 1 progress, and onDraw places the line from that progress.
 * getClipRectF reports the same child's bounds as fractions of the layout's size.
 */
package com.cb.flutter_plugin_scan

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.Scroller
import androidx.constraintlayout.widget.ConstraintLayout

class ScanCodeMaskLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // A ViewGroup skips onDraw by default, so drawing is turned on here.
        setWillNotDraw(false)
        // The hardware layer gives the view its own offscreen buffer, so the CLEAR paint in onDraw
        // erases the mask in that buffer and the hole shows what lies behind the view.
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    /**
     * Only the XML constructor reads the isScanRectView flag, so params built from a size or
     * copied from other params start with it false.
     */
    class LayoutParams : ConstraintLayout.LayoutParams {
        private var scanRectView = false

        constructor(width: Int, height: Int) : super(width, height)

        constructor(c: Context, attrs: AttributeSet) : super(c, attrs) {
            c.obtainStyledAttributes(attrs, R.styleable.ScanCodeMaskLayout_Layout).run {
                scanRectView = getBoolean(R.styleable.ScanCodeMaskLayout_Layout_isScanRectView, false)
                recycle()
            }
        }

        constructor(source: ViewGroup.LayoutParams) : super(source)

        fun isScanRectView(): Boolean {
            return scanRectView
        }
    }

    /**
     * Accepting only this type makes the framework convert other params through
     * generateLayoutParams before a child is added, and the cast in onViewAdded relies on that.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return p is ScanCodeMaskLayout.LayoutParams
    }

    override fun generateDefaultLayoutParams(): ScanCodeMaskLayout.LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        return LayoutParams(p)
    }

    override fun generateLayoutParams(attrs: AttributeSet): ScanCodeMaskLayout.LayoutParams {
        return LayoutParams(context, attrs)
    }

    private val borderPaint = Paint().apply {
        color = getResources().getColor(R.color.green)
        style = Paint.Style.STROKE
        strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 4f, context.resources.displayMetrics
        )
    }

    private val textPaint = Paint().apply {
        color = getResources().getColor(R.color.green)
        style = Paint.Style.FILL
        strokeWidth = borderPaint.strokeWidth * 8
        textSize = 24F
    }

    private var layerColor = getResources().getColor(R.color.mask)

    private val clearXfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    private val clearPaint = Paint().apply {
        color = Color.TRANSPARENT
        xfermode = clearXfermode
    }

    private val cornerLength = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 16f,
        context.resources.displayMetrics
    )

    private val borderPath = Path()

    private val scanLineDrawable: Drawable?
    private val scanLineHeight: Int

    private var scanRectView: View? = null

    /**
     * Setting true restarts the sweep from the top, and setting false freezes computeScroll and
     * redraws without the line. Assigning the current value does nothing, so a running sweep is
     * not reset.
     */
    var scanLineVisible: Boolean = false
        set(value) {
            if (field == value) return
            if (value) {
                field = true
                restartScan()
            } else {
                field = false
                scrollProgress = 0F
                invalidate()
            }
        }

    /**
     * Line height is a positive scanLineHeight attribute, else the drawable's positive intrinsic
     * height, else 2dp. Without attributes there is no drawable, so no line is drawn.
     */
    init {
        var defaultScanLineHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 2f,
            context.resources.displayMetrics
        ).toInt()
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, R.styleable.ScanCodeMaskLayout).run {
                scanLineDrawable = getDrawable(R.styleable.ScanCodeMaskLayout_scanLineDrawable)
                getDimensionPixelSize(R.styleable.ScanCodeMaskLayout_scanLineHeight, -1).run {
                    if (this > 0) {
                        defaultScanLineHeight = this
                    } else if (scanLineDrawable != null && scanLineDrawable.intrinsicHeight > 0) {
                        defaultScanLineHeight = scanLineDrawable.intrinsicHeight
                    }
                }
                scanLineHeight = defaultScanLineHeight
                recycle()
            }
        } else {
            scanLineDrawable = null
            scanLineHeight = defaultScanLineHeight
        }
    }

    override fun onViewAdded(view: View) {
        super.onViewAdded(view)
        if (view == scanRectView) {
            return
        }
        with(view.layoutParams as LayoutParams) {
            if (isScanRectView()) {
                // A second flagged child makes the add throw IllegalStateException. The slot is
                // freed only when the recorded child is removed.
                if (scanRectView != null) {
                    throw IllegalStateException("只能有一个子View的isScanRectView的值为true")
                }
                scanRectView = view
            }
        }
    }

    override fun onViewRemoved(view: View?) {
        super.onViewRemoved(view)
        if (view == scanRectView) {
            scanRectView = null
            invalidate()
        }
    }

    private val points = mutableListOf<Triple<Float, Float, Int>>()

    /**
     * Used only as a timer: restartScan runs its Y offset from 0 to 1000 over 1800 ms at a linear
     * rate.
     */
    private val scroller = Scroller(context, LinearInterpolator())

    private var scrollProgress = 0F

    private fun restartScan() {
        scrollProgress = 0F
        scroller.startScroll(
            0, 0, 0, 1000, 1800
        )
        invalidate()
    }

    /**
     * The framework calls this while drawing. Each call during the run stores the progress and
     * invalidates, which brings the next call, and a finished run loops through restartScan. For
     * example, 900 ms in, currY is 500 and scrollProgress is 0.5.
     */
    override fun computeScroll() {
        if (!scanLineVisible) {
            return
        }
        if (scroller.computeScrollOffset()) {
            scrollProgress = scroller.currY.toFloat() / 1000
            invalidate()
        } else {
            restartScan()
        }
    }

    /**
     * Inside run, the bare left, top, right and bottom are the child's. In landscape, a 1000 by
     * 500 layout with a child at 250, 100, 750, 400 gives 0.25, 0.2, 0.75, 0.8. In portrait the
     * axes are swapped and flipped: a 500 by 1000 layout with a child at 100, 250, 400, 750 gives
     * left 0.25, top (500 - 400) / 500 = 0.2, right 0.75 and bottom (500 - 100) / 500 = 0.8.
     */
    fun getClipRectF(): RectF? {
        scanRectView?.run {
            val width = this@ScanCodeMaskLayout.getWidth().toFloat()
            val height = this@ScanCodeMaskLayout.getHeight().toFloat()
            return RectF().also {
                if (this@ScanCodeMaskLayout.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // 横屏将View所在坐标映射到0 - 1
                    it.left = left / width
                    it.top = top / height
                    it.right = right / width
                    it.bottom = bottom / height
                } else {
                    // 竖屏将View所在坐标旋转后映射
                    // top -> left, right -> top, bottom -> right, left -> bottom
                    // mapping -> 0 - 1
                    it.left = top / height
                    it.top = (width - right) / width
                    it.right = bottom / height
                    it.bottom = (width - left) / width
                }
            }
        }
        return null
    }

    var mLayerColor
        get() = layerColor
        set(value) {
            this.layerColor = value
            invalidate()
        }

    /**
     * Nothing is drawn without a scan rect child. Inside run, left, top, right, bottom, width and
     * height belong to that child.
     */
    override fun onDraw(canvas: Canvas) {
        scanRectView?.run {
            val left = left.toFloat()
            val right = right.toFloat()
            val top = top.toFloat()
            val bottom = bottom.toFloat()

            val clipWidth = width
            val clipHeight = height
            val path = borderPath

            val length = cornerLength

            //绘制公共区域
            canvas.drawColor(layerColor)

            //绘制透明区域
            canvas.drawRect(left, top, right, bottom, clearPaint)

            // One path is reused for each corner, and each bracket is cornerLength long on both
            // arms. The stroke is centered on the rect edge, so half of it falls inside the hole.
            path.reset()
            path.moveTo(left, top + length)
            path.lineTo(left, top)
            path.lineTo(left + length, top)
            canvas.drawPath(path, borderPaint)

            path.reset()
            path.moveTo(right - length, top)
            path.lineTo(right, top)
            path.lineTo(right, top + length)
            canvas.drawPath(path, borderPaint)

            path.reset()
            path.moveTo(right, bottom - length)
            path.lineTo(right, bottom)
            path.lineTo(right - length, bottom)
            canvas.drawPath(path, borderPaint)

            path.reset()
            path.moveTo(left + length, bottom)
            path.lineTo(left, bottom)
            path.lineTo(left, bottom - length)
            canvas.drawPath(path, borderPaint)

            // Each entry's first two values mark a dot, sized by textPaint's stroke of eight times
            // the border width.
            points.forEach {
                canvas.drawPoint(it.first, it.second, textPaint)
            }

            if (scanLineVisible) {
                scanLineDrawable?.let { scanLine ->
                    val realScrollProgress = scrollProgress * clipHeight
                    // While the line enters, only its part below the child's top gets bounds. With
                    // a 20px line in a 400px child, progress 0.025 gives 10px and startY 10. The
                    // bounds run from 10 to 20, and after translating by top - 10 the slice covers
                    // top to top + 10.
                    val startY = if (realScrollProgress >= scanLineHeight) {
                        0
                    } else {
                        (scanLineHeight - realScrollProgress).toInt()
                    }
                    val endY = scanLineHeight
                    scanLine.run {
                        setBounds(0, startY, clipWidth, endY)
                    }
                    canvas.run {
                        // Puts the bounds' bottom at the child's top plus the progress. The
                        // translate back restores the canvas.
                        val translateY = top - endY + realScrollProgress
                        translate(left, translateY)
                        scanLine.draw(this)
                        translate(-left, -translateY)
                    }

                }
            }

        }
    }

}
