/*
 * Draws a decorative round badge with a stroked glyph picked by name. The constructor parses the
 * glyph's path data once, and onDraw fills a circle and then strokes that path, scaled and
 * centered inside it. Unknown names fall back to a default glyph.
 */
package com.org.aksm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import androidx.core.graphics.PathParser;

final class BenefitIcon extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mark;

    BenefitIcon(Context context, String name) {
        super(context);
        // Purely visual, so accessibility services skip it; any label belongs on the surrounding
        // view.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Parsed once here so that onDraw, which can run often, does no string parsing.
        mark = PathParser.createPathFromPathData(symbol(name));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Path data uses a 24x24 coordinate grid; any name not listed returns the default glyph.
     */
    private static String symbol(String name) {
        switch (name) {
            case "ai": return "M5 5h14v14H5z M8 2v3 M12 2v3 M16 2v3 M8 19v3 M12 19v3 M16 19v3 M2 8h3 M2 12h3 M2 16h3 M19 8h3 M19 12h3 M19 16h3 M7.5 15l2.5 -7 2.5 7 M8.5 12h3 M15.5 8v7";
            case "coin": return "M3 12a9 9 0 1 0 18 0a9 9 0 1 0 -18 0 M8 7l4 5 4 -5 M8 12h8 M8 15h8 M12 12v6";
            case "film": return "M4 3h16v18H4z M7 3v18 M17 3v18 M4 7h3 M4 12h3 M4 17h3 M17 7h3 M17 12h3 M17 17h3 M10 9l5 3 -5 3z";
            case "ad": return "M3 5h18v14H3z M2 21L22 2 M6 14l2 -5 2 5 M7 12h2 M13 9h2q4 0 3 3t-5 2z";
            case "gift": return "M3 9h18v4H3z M5 13v8h14v-8 M12 9v12 M12 9Q4 9 6 5q3 -4 6 4Q15 1 18 5q2 4 -6 4z";
            case "speed": return "M3 16a9 9 0 1 1 18 0 M3 16h4 M17 16h4 M12 6v2 M5.5 8.5l1.7 1.7 M17.5 8.5l-5.5 6.5 M10.5 17a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0";
            case "play": return "M4 4h16v16H4z M9 8l7 4 -7 4z";
            case "library": return "M2 7h3v13H2z M8 4h3v16H8z M14 6l3 -1 5 14 -3 1z";
            case "signature": return "M4 16l1 -5L15 1l3 3 -10 10z M13 4l3 3 M3 20q4 -4 7 -1t6 -1q2 2 5 0";
            case "profile": return "M8 9a4 4 0 1 0 8 0a4 4 0 1 0 -8 0 M3 20q0 -6 7 -6h3 M15 19l5 -5 2 2 -5 5 -3 1z";
            case "calendar": return "M4 5h16v16H4z M8 3v4 M16 3v4 M4 10h16 M8 15l3 3 5 -5";
            default: return "M2 8l5 4 5 -8 5 8 5 -4 -3 11H5z M6 21h12";
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        // Sizing uses the shorter side so the badge stays circular in non-square views. A radius
        // of 49% leaves a small margin inside the bounds.
        float size = Math.min(getWidth(), getHeight());
        float radius = size * 0.49f;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // One Paint is shared between fill and stroke, so style and color are reset before each
        // draw.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF30291C);
        canvas.drawCircle(centerX, centerY, radius, paint);

        // Glyph paths are drawn on a 24x24 grid, scaled to 53% of the icon and centered.
        float glyph = size * 0.53f;
        float left = centerX - glyph / 2f;
        float top = centerY - glyph / 2f;
        // save/restore keeps the translate and scale from leaking into later drawing on this
        // canvas.
        canvas.save();
        canvas.translate(left, top);
        float scale = glyph / 24f;
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFE3C67C);
        // The width is set after scaling, so it is in grid units. A 48px view gives a glyph of
        // 25.44px, a scale of 1.06, and a stroke of about 1.59px.
        paint.setStrokeWidth(1.5f);
        canvas.drawPath(mark, paint);
        canvas.restore();
    }
}
