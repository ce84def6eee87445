/*
 * Shows a fixed test card on a secondary display through Android's Presentation: a dark
 * full-screen FrameLayout holds a centered vertical column of TextViews. onCreate adds, in order,
 * a bold headline, a subtitle, one muted row per entry of lines, then a closing line. Each row is
 * built by text(). The lines list is read only when onCreate runs.
 */
package com.solverex.pos.display

import android.app.Presentation
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * ป้ายทดสอบที่แสดงบนจอฝั่งลูกค้า — **ข้อความภาษาไทยคงที่**
 */
class TestCardPresentation(
  outerContext: Context,
  display: Display,
  private val lines: List<String>,
) : Presentation(outerContext, display) {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val root =
      FrameLayout(context).apply {
        setBackgroundColor(INK)
        layoutParams =
          ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
          )
      }
    val column =
      LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        // setPadding takes raw pixels, not dp, so the 48 px inset looks smaller on denser screens.
        setPadding(48, 48, 48, 48)
        layoutParams =
          FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
          ).apply {
            gravity = Gravity.CENTER
          }
      }
    column.addView(
      text(
        "จอหลังใช้งานได้",
        size = 54f,
        color = TEAL,
        bold = true,
      ),
    )
    column.addView(
      text(
        "YOD POS · ป้ายทดสอบจอลูกค้า",
        size = 26f,
        color = Color.WHITE,
        bold = false,
        margin = 18,
      ),
    )
    // An empty list adds no rows, so the closing line sits directly under the subtitle, separated
    // only by its own 28 px top margin.
    for (line in lines) {
      column.addView(
        text(
          line,
          size = 20f,
          color = MUTED,
          bold = false,
          margin = 10,
        ),
      )
    }
    column.addView(
      text(
        "ถ่ายรูปจอนี้ส่งให้ทีมได้เลย",
        size = 22f,
        color = Color.WHITE,
        bold = false,
        margin = 28,
      ),
    )
    root.addView(column)
    setContentView(root)
  }

  /**
   * margin becomes the row's topMargin in pixels. Its default of 0 lets the headline start flush
   * at the top of the centered block.
   */
  private fun text(
    s: String,
    size: Float,
    color: Int,
    bold: Boolean,
    margin: Int = 0,
  ): TextView =
    TextView(context).apply {
      text = s
      setTextColor(color)
      // Sizes are in sp, so they scale with the system font-size setting as well as density.
      setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
      // typeface is the TextView's current typeface, so bold keeps the font family and changes
      // only the style.
      if (bold) setTypeface(typeface, Typeface.BOLD)
      gravity = Gravity.CENTER
      layoutParams =
        LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = margin }
    }

  companion object {
    /**
     * These are ARGB literals with a full-alpha top byte. They exceed Int.MAX_VALUE, so Kotlin
     * types them as Long, and toInt() is needed to get the Int that the color setters take.
     */
    private const val INK = 0xFF12332D.toInt()
    private const val MUTED = 0xFFB9CFC8.toInt()
    private const val TEAL = 0xFF3FBF9C.toInt()
  }
}
