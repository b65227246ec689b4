/*
 * Draws a small two- or three-band or crossed flag for one of five two-letter codes, centered in
 * the view and clipped to a rounded rectangle. Callers can check a code with supported() before
 * building the view, and onDraw switches on the same five codes, so a code outside them leaves the
 * view blank. The view is marked as not important for accessibility, so it carries no spoken
 * content of its own.
 */
package com.torsatec.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class CountryFlagView extends View {
    private final String country;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    CountryFlagView(Context context, String country) {
        super(context);
        this.country = country;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * This list has to stay in step with the switch cases in onDraw, or a code reported as
     * supported would draw nothing; equals is called on the argument, so a null code throws here.
     */
    static boolean supported(String country) {
        return country.equals("FI") || country.equals("SE") || country.equals("NL") || country.equals("DE") || country.equals("PL");
    }

    /**
     * Shares the single Paint, so each call overwrites the colour left by the previous rectangle.
     */
    private void fill(Canvas canvas, int color, float left, float top, float right, float bottom) {
        paint.setColor(color);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density;
        // Width is capped at 27dp and height is 0.67 of the width; at density 2 in a 100px wide
        // view, width is 54px and height about 36.2px.
        float width = Math.min(getWidth(), 27f * d), height = width * .67f;
        float left = (getWidth() - width) / 2f, top = (getHeight() - height) / 2f;
        // The clip is set between save and restore so the rounded corners do not carry over to
        // anything drawn later on the same canvas.
        canvas.save();
        Path clip = new Path();
        clip.addRoundRect(left, top, left + width, top + height, 2f * d, 2f * d, Path.Direction.CW);
        canvas.clipPath(clip);
        switch (country) {
            case "FI":
                fill(canvas, 0xFFF9FAF7, left, top, left + width, top + height);
                // A full background, then a vertical bar from 27% to 42% of the width and a
                // horizontal bar from 42% to 59% of the height, form a cross set toward the left
                // edge.
                fill(canvas, 0xFF1453A5, left + width * .27f, top, left + width * .42f, top + height);
                fill(canvas, 0xFF1453A5, left, top + height * .42f, left + width, top + height * .59f);
                break;
            case "SE":
                fill(canvas, 0xFF1563B0, left, top, left + width, top + height);
                fill(canvas, 0xFFFFD22F, left + width * .27f, top, left + width * .42f, top + height);
                fill(canvas, 0xFFFFD22F, left, top + height * .42f, left + width, top + height * .59f);
                break;
            case "NL":
                // Three equal thirds of the height, top to bottom.
                fill(canvas, 0xFFB81931, left, top, left + width, top + height / 3f);
                fill(canvas, 0xFFF9FAF7, left, top + height / 3f, left + width, top + 2f * height / 3f);
                fill(canvas, 0xFF18478E, left, top + 2f * height / 3f, left + width, top + height);
                break;
            case "DE":
                fill(canvas, 0xFF171C18, left, top, left + width, top + height / 3f);
                fill(canvas, 0xFFD11731, left, top + height / 3f, left + width, top + 2f * height / 3f);
                fill(canvas, 0xFFFFC92A, left, top + 2f * height / 3f, left + width, top + height);
                break;
            case "PL":
                fill(canvas, 0xFFF9FAF7, left, top, left + width, top + height / 2f);
                fill(canvas, 0xFFCE1433, left, top + height / 2f, left + width, top + height);
                break;
        }
        canvas.restore();
    }
}
