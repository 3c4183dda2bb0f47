/*
 * Draws a round fruit-style profile avatar chosen by a string key. setKey maps the key to an index
 * shared by the parallel KEYS, LABELS and COLORS arrays, updates the accessibility description and
 * requests a redraw. onDraw then paints that index in a fixed 100 by 100 design space, scaled and
 * centred into the view.
 */
package com.org.aksm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

import gov.ambvt.axxuvc.R;

import java.util.Arrays;

final class AccountAvatar extends View {

    /**
     * KEYS, LABELS and COLORS are parallel: the same index picks a key, its label and its gradient
     * pair, so all three must keep the same order and length.
     */
    static final String[] KEYS = {
            "fruit", "peach", "lemon", "berry", "kiwi", "grape"
    };
    static final String[] LABELS = {
            "黄果", "蜜桃", "柠檬", "草莓", "奇异果", "葡萄"
    };
    /**
     * Each row is a two-stop gradient for the matching key. Row 0 is never read because index 0
     * draws the logo drawable instead, and row 4's first colour is also used as a solid fill.
     */
    private static final int[][] COLORS = {
            {0xffffd24c, 0xffffaa18},
            {0xffffb58d, 0xffed6d88},
            {0xffffe962, 0xffeda732},
            {0xffff8c79, 0xffde3f60},
            {0xffb1dd62, 0xff72ad46},
            {0xffca9eff, 0xff8154ca}
    };

    private final Drawable logo;
    /**
     * One Paint is reused for every shape, so each branch sets or clears the shader before
     * drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int index;

    AccountAvatar(Context context) {
        super(context);
        logo = context.getDrawable(R.drawable.profile_avatar);
        setKey("fruit");
    }

    void setKey(String key) {
        // indexOf returns -1 for an unknown or null key, and Math.max turns that into 0, so any
        // unrecognised key falls back to the first entry and draws the logo.
        index = Math.max(0, Arrays.asList(KEYS).indexOf(key));
        setContentDescription(LABELS[index] + "头像");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The largest centred square is used. For example, a 200 by 100 view gives size 100, a
        // shift of 50 on x, and a scale of 1.
        float size = Math.min(getWidth(), getHeight());
        canvas.save();
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        float scale = size / 100f;
        canvas.scale(scale, scale);

        Path circle = new Path();
        circle.addCircle(50, 50, 50, Path.Direction.CW);
        // Everything after this is clipped to a circle of radius 50 in design units, so shapes
        // that run past it are cut off.
        canvas.clipPath(circle);

        if (index == 0) {
            logo.setBounds(0, 0, 100, 100);
            logo.draw(canvas);
        } else {
            canvas.drawColor(0xff262427);
            // The gradient runs diagonally across the fruit's bounds. The paint colour is set to
            // opaque white because a Paint's alpha still applies to shader output.
            paint.setShader(new LinearGradient(25, 26, 65, 79,
                    COLORS[index], null, Shader.TileMode.CLAMP));
            paint.setColor(Color.WHITE);
            if (index == 2) {
                canvas.save();
                canvas.rotate(-28, 50, 54);
                canvas.drawOval(18, 33, 82, 74, paint);
                canvas.restore();
            } else if (index == 5) {
                int[][] points = {{39, 44}, {58, 43}, {34, 58}, {51, 59}, {67, 55}, {45, 72}, {60, 68}, {53, 80}};
                for (int[] point : points) canvas.drawCircle(point[0], point[1], 10, paint);
            } else if (index == 4) {
                paint.setShader(null);
                paint.setColor(0xffae8056);
                canvas.drawCircle(50, 53, 31, paint);
                paint.setColor(COLORS[index][0]);
                canvas.drawCircle(50, 53, 27, paint);
                paint.setColor(0xffffefd1);
                canvas.drawOval(44, 42, 56, 65, paint);
                paint.setColor(0xff493f32);
                // Sixteen dots at steps of pi/8 lie on an ellipse 15 wide and 18 tall around (50,
                // 53).
                for (int i = 0; i < 16; i++) {
                    double angle = Math.PI * i / 8;
                    canvas.drawCircle(50 + (float) Math.cos(angle) * 15, 53 + (float) Math.sin(angle) * 18, 1.5f, paint);
                }
            } else {
                Path fruit = new Path();
                fruit.moveTo(50, 35);
                fruit.cubicTo(21, 18, 4, 56, 41, 78);
                fruit.quadTo(50, 84, 59, 77);
                fruit.cubicTo(93, 49, 79, 20, 50, 35);
                canvas.drawPath(fruit, paint);
                if (index == 3) {
                    paint.setShader(null);
                    paint.setColor(0xffffd1a3);
                    // Each point gets a small oval 2.4 wide and 4 tall, drawn over the shared
                    // path.
                    int[][] points = {{34, 47}, {49, 51}, {64, 46}, {40, 59}, {57, 61}, {49, 70}};
                    for (int[] point : points) canvas.drawOval(point[0] - 1.2f, point[1] - 2, point[0] + 1.2f, point[1] + 2, paint);
                }
            }
            // The shader is cleared before the leaf so it draws in flat colour and does not carry
            // into the next frame. Index 4 gets no leaf.
            paint.setShader(null);
            if (index != 4) {
                paint.setColor(0xff9dc75a);
                Path leaf = new Path();
                leaf.moveTo(49, 35);
                leaf.quadTo(47, 17, 70, 18);
                leaf.quadTo(67, 34, 49, 35);
                canvas.drawPath(leaf, paint);
            }
        }
        // This pairs with the save at the start, so the translate, scale and clip do not leak into
        // later drawing on this canvas.
        canvas.restore();
    }
}
