/*
 * Draws a small line-art icon chosen by its kind string, scaling a 24×24 design grid to fit the
 * view. On each draw the canvas is centred and scaled, then a round-capped stroke paint traces
 * either a path or circles for that kind. The colour can change later and triggers a redraw only
 * when it actually differs. Unknown kinds fall back to a circled cross.
 */
package com.torsatec.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Векторные символы, рисуемые контуром в сетке 24×24. */
final class GlyphView extends View {
  /**
   * Fixed at construction and read on every draw. "shield" and "kill" share one outline, and any
   * value not listed draws the default cross.
   */
  final String kind;
  private int color;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Decorative only, so the view is hidden from accessibility services.
   */
  GlyphView(Context context, String kind, int color) { super(context); this.kind = kind; this.color = color; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }

  /**
   * Skips the redraw when the colour is unchanged.
   */
  void color(int value) { if (color != value) { color = value; invalidate(); } }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas); canvas.save();
    // The grid fits the largest centred square. For a 48×36 view, size is 36, the shift is (6, 0)
    // and the scale is 1.5.
    float size = Math.min(getWidth(), getHeight());
    canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f); canvas.scale(size / 24f, size / 24f);
    // The stroke width is in grid units, so lines thicken as the view grows. A fresh path each
    // draw keeps shapes from piling up.
    paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.65f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); Path path = new Path();
    switch (kind) {
      // Each of the 32 points is 11.25° apart, starting at the top because of the −90° offset.
      case "settings" -> { for (int index = 0; index < 32; index++) {
        // Шестерёнка: чередование внешнего и внутреннего радиусов по 32 точкам.
        double angle = (index * 360d / 32 - 90d) * Math.PI / 180d; float r = index % 4 == 0 || index % 4 == 3 ? 10f : 8f;
        // Indices with remainder 0 or 3 mod 4 sit on radius 10, and the others on 8. This gives
        // pairs such as 3–4 and 31–0, which form 8 flat-topped teeth.
        float x = 12f + (float) Math.cos(angle) * r, y = 12f + (float) Math.sin(angle) * r; if (index == 0) path.moveTo(x, y); else path.lineTo(x, y);
      } path.close(); canvas.drawCircle(12,12,3.5f,paint); }
      // The ring is drawn at once; only the tick goes into the shared path.
      case "check" -> { canvas.drawCircle(12,12,10,paint); path.moveTo(7,12); path.lineTo(10,15); path.lineTo(17,8); }
      case "waiting" -> { canvas.drawCircle(12,12,10,paint); path.moveTo(12,6); path.lineTo(12,12); path.lineTo(16,14); }
      case "gauge" -> { path.moveTo(3,17); path.cubicTo(2,10,6,4,12,4); path.cubicTo(18,4,22,10,21,17); path.moveTo(12,14); path.lineTo(17,8); path.moveTo(5,14); path.lineTo(6,14); path.moveTo(12,6); path.lineTo(12,7); path.moveTo(19,14); path.lineTo(18,14); }
      case "split" -> { path.moveTo(7,22); path.cubicTo(7,17,10,17,10,12); path.lineTo(10,7); path.cubicTo(10,4,7,4,3,4); path.moveTo(6,1); path.lineTo(3,4); path.lineTo(6,7); path.moveTo(17,22); path.cubicTo(17,17,14,17,14,12); path.lineTo(14,7); path.cubicTo(14,4,17,4,21,4); path.moveTo(18,1); path.lineTo(21,4); path.lineTo(18,7); }
      case "power" -> { path.moveTo(12,2); path.lineTo(12,11); path.moveTo(6.2f,6.2f); path.cubicTo(1.3f,10.9f,4.6f,20,12,20); path.cubicTo(19.4f,20,22.7f,10.9f,17.8f,6.2f); }
      case "chevron" -> { path.moveTo(5,9); path.lineTo(12,16); path.lineTo(19,9); }
      case "chevron-right" -> { path.moveTo(9,5); path.lineTo(16,12); path.lineTo(9,19); }
      case "refresh" -> { path.moveTo(19,7); path.cubicTo(16,2,8,2,5,7); path.cubicTo(2,12,5,19,11,20); path.cubicTo(16,21,20,17,20,12); path.moveTo(19,3); path.lineTo(19,8); path.lineTo(14,8); }
      // "kill" adds the tick from "check" inside the shield outline.
      case "shield", "kill" -> { path.moveTo(12,2); path.lineTo(21,6); path.lineTo(21,12); path.cubicTo(21,17,17,21,12,23); path.cubicTo(7,21,3,17,3,12); path.lineTo(3,6); path.close(); if (kind.equals("kill")) { path.moveTo(7,12); path.lineTo(10,15); path.lineTo(17,8); } }
      case "home" -> { path.moveTo(2,10); path.lineTo(12,2); path.lineTo(22,10); path.moveTo(5,8); path.lineTo(5,22); path.lineTo(10,22); path.lineTo(10,15); path.lineTo(14,15); path.lineTo(14,22); path.lineTo(19,22); path.lineTo(19,8); }
      case "sort" -> { path.moveTo(7,21); path.lineTo(7,3); path.moveTo(3,7); path.lineTo(7,3); path.lineTo(11,7); path.moveTo(17,3); path.lineTo(17,21); path.moveTo(13,17); path.lineTo(17,21); path.lineTo(21,17); }
      default -> { canvas.drawCircle(12,12,10,paint); path.moveTo(8,8); path.lineTo(16,16); path.moveTo(16,8); path.lineTo(8,16); }
    }
    // Every case's path is stroked here. Restore undoes the translate and scale so later drawing
    // is not affected.
    canvas.drawPath(path, paint); canvas.restore();
  }
}
