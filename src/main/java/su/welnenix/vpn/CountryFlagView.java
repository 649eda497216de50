/*
 * Paints a small rounded flag for a two-letter country code. Five codes get hand-drawn tricolours,
 * and any other code is shown as bold white text on a dark tile. setCountryCode normalises the
 * code, hides the view when it is not two characters long, and redraws only on a change. onDraw
 * clips to a rounded rectangle, fills bands through the helper methods, then outlines the same
 * shape with a faint border. All drawing shares one Paint, so each step sets the colour and style
 * it needs.
 */
package su.welnenix.vpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public final class CountryFlagView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path clipPath = new Path();
    public final RectF bounds = new RectF();
    /**
     * setCountryCode keeps this empty or two upper-case characters; the empty value goes with GONE
     * visibility.
     */
    public String countryCode = "";

    public CountryFlagView(MainActivity activity) {
        super(activity);
    }

    public void setCountryCode(String value) {
        // Null becomes empty; trimming and Locale.ROOT upper-casing make " de" match "DE" whatever
        // the device language.
        String code = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        // Only the length is checked, so "DEU" or "D" hide the view while "12" still shows, as
        // text.
        if (code.length() != 2) {
            code = "";
        }
        // Visibility and redraw change only when the normalised code differs, so repeated calls do
        // nothing.
        if (!code.equals(countryCode)) {
            countryCode = code;
            setVisibility(code.isEmpty() ? View.GONE : View.VISIBLE);
            invalidate();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bounds.set(0, 0, getWidth(), getHeight());
        // The corner radius is 23% of the shorter side, e.g. 9.2 px for a 60x40 view.
        float radius = Math.min(getWidth(), getHeight()) * 0.23f;
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        int save = canvas.save();
        // Clipping rounds the corners of the bands; the canvas is restored before the border so
        // the outline is not clipped.
        canvas.clipPath(clipPath);
        if ("DE".equals(countryCode)) {
            drawHorizontalTricolor(canvas, Color.rgb(25, 25, 25), Color.rgb(207, 35, 47), Color.rgb(255, 206, 0));
        } else if ("NL".equals(countryCode)) {
            drawHorizontalTricolor(canvas, Color.rgb(174, 28, 40), Color.WHITE, Color.rgb(33, 70, 139));
        } else if ("FR".equals(countryCode)) {
            int left = Color.rgb(0, 85, 164);
            int right = Color.rgb(239, 65, 53);
            // The width is split into thirds; the last band ends at getWidth() itself, so the
            // right edge is covered even if 3*third rounds short.
            float third = getWidth() / 3f;
            drawVerticalBand(canvas, 0, left, third);
            float twoThirds = third * 2f;
            drawVerticalBand(canvas, third, Color.WHITE, twoThirds);
            drawVerticalBand(canvas, twoThirds, right, getWidth());
        } else if ("IT".equals(countryCode)) {
            int left = Color.rgb(0, 146, 70);
            int right = Color.rgb(206, 43, 55);
            float third = getWidth() / 3f;
            drawVerticalBand(canvas, 0, left, third);
            float twoThirds = third * 2f;
            drawVerticalBand(canvas, third, Color.WHITE, twoThirds);
            drawVerticalBand(canvas, twoThirds, right, getWidth());
        } else if ("RU".equals(countryCode)) {
            drawHorizontalTricolor(canvas, Color.WHITE, Color.rgb(0, 57, 166), Color.rgb(213, 43, 30));
        } else {
            // Unknown country: show the code as text.
            paint.setColor(Color.rgb(74, 69, 63));
            canvas.drawRect(bounds, paint);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(getHeight() * 0.48f);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Centres the text vertically: ascent is negative, so subtracting the mean of ascent
            // and descent puts the baseline below the midline; height 40, ascent -18 and descent 5
            // give 20 + 6.5 = 26.5.
            float baseline = getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(countryCode, getWidth() / 2f, baseline, paint);
        }
        canvas.restoreToCount(save);
        paint.setStyle(Paint.Style.STROKE);
        // The border is one dp wide but never under 1 px.
        paint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        // Black at alpha 42 of 255 gives a faint edge that still shows against white bands.
        paint.setColor(Color.argb(42, 0, 0, 0));
        canvas.drawRoundRect(bounds, radius, radius, paint);
        // Style goes back to FILL because the bands and text in the next onDraw reuse this Paint
        // and expect a fill.
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The height is split into thirds from top to bottom; the bottom band ends at getHeight()
     * itself.
     */
    public final void drawHorizontalTricolor(Canvas canvas, int top, int middle, int bottom) {
        float third = getHeight() / 3f;
        drawHorizontalBand(canvas, 0, top, third);
        drawHorizontalBand(canvas, third, middle, third * 2f);
        drawHorizontalBand(canvas, third * 2f, bottom, getHeight());
    }

    /**
     * Bands span the full width; top and bottom are y coordinates.
     */
    public final void drawHorizontalBand(Canvas canvas, float top, int color, float bottom) {
        paint.setColor(color);
        canvas.drawRect(0, top, getWidth(), bottom, paint);
    }

    /**
     * Bands span the full height; left and right are x coordinates.
     */
    public final void drawVerticalBand(Canvas canvas, float left, int color, float right) {
        paint.setColor(color);
        canvas.drawRect(left, 0, right, getHeight(), paint);
    }

    public CountryFlagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
