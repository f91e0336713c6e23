package com.tallario.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.ColorUtils

/**
 * Draws the text twice: a thick stroke in a darker shade of the text colour, then the normal fill
 * on top.
 */
class OutlineTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    // Swapping the colour inside onDraw must not schedule another draw.
    private var drawing = false

    override fun invalidate() {
        if (!drawing) super.invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val colors = textColors
        drawing = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = textSize / 8
        setTextColor(ColorUtils.blendARGB(currentTextColor, Color.BLACK, 0.7f))
        super.onDraw(canvas)
        paint.style = Paint.Style.FILL
        setTextColor(colors)
        super.onDraw(canvas)
        drawing = false
    }
}
