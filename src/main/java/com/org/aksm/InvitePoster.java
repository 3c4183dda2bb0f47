/*
 * Renders the invite poster on a fixed 750 by 1160 design canvas, scaled to whatever width it is
 * drawn at, both on screen and into a 1080-pixel-wide bitmap for saving. update stores the code,
 * count and status, builds a QR bitmap from the link and refreshes the accessibility description;
 * draw reads those fields, so export always reflects the last update. With no link the QR is null,
 * and the status text replaces the code block.
 */
package com.org.aksm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;

import gov.ambvt.axxuvc.R;

import io.nayuki.qrcodegen.QrCode;

final class InvitePoster extends View {
  private static final int WIDTH = 750;
  private static final int HEIGHT = 1160;

  private final Bitmap hero;
  private final Bitmap headline;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * Null whenever no link is set; each QR module is one pixel here and is stretched when drawn.
   */
  private Bitmap qr;
  private String code = "";
  private String status = "正在加载";
  private String domain = "";
  private int count;

  InvitePoster(final MainActivity activity) {
    super(activity);
    hero = BitmapFactory.decodeResource(getResources(), R.drawable.invite_hero_woman);
    headline = BitmapFactory.decodeResource(getResources(), R.drawable.invite_headline);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
  }

  void update(final String code, final String link, final int count, final String status) {
    this.code = code;
    this.count = count;
    this.status = status;
    qr = null;
    domain = "";
    if (!link.isEmpty()) {
      // getHost can return null, which is why draw checks domain before printing it.
      domain = Uri.parse(link).getHost();
      QrCode qrCode = QrCode.encodeText(link, QrCode.Ecc.MEDIUM);
      // Four-module white quiet zone on every side
      int size = qrCode.size + 8;
      int[] pixels = new int[size * size];
      for (int y = 0; y < size; ++y) for (int x = 0; x < size; ++x) {
        // getModule returns false outside the symbol, so the offset of 4 produces the white
        // border; a 21-module code gives a 29 by 29 bitmap.
        pixels[y * size + x] = qrCode.getModule(x - 4, y - 4) ? 0xff000000 : 0xffffffff;
      }
      qr = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
    setContentDescription("邀请好友海报。"
        + (qr == null ? status : "我的邀请码 " + code + "，累计邀请 " + count + " 人，推广链接二维码"));
    invalidate();
  }

  @Override
  protected void onMeasure(final int widthSpec, final int heightSpec) {
    int width = MeasureSpec.getSize(widthSpec);
    // The height ignores heightSpec and follows the fixed aspect ratio: a width of 1080 gives
    // 1080*1160/750 = 1670.4, rounded to 1670.
    setMeasuredDimension(width, Math.round(width * HEIGHT / (float) WIDTH));
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    draw(canvas, getWidth());
  }

  Bitmap export() {
    int width = 1080;
    Bitmap image = Bitmap.createBitmap(width, Math.round(width * HEIGHT / (float) WIDTH), Bitmap.Config.ARGB_8888);
    draw(new Canvas(image), width);
    return image;
  }

  private void text(final Canvas canvas, final String value, final float x, final float y, final float size,
      final int color, final boolean bold) {
    paint.setColor(color);
    paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    paint.setTextSize(size);
    canvas.drawText(value, x, y, paint);
  }

  private void draw(final Canvas canvas, final int output) {
    canvas.save();
    // All coordinates below are in the 750-unit design space; scale maps them to output pixels,
    // for example 1080/750 = 1.44 on export.
    float scale = output / (float) WIDTH;
    canvas.scale(scale, scale);
    canvas.drawColor(0xff0d0d10);

    paint.setColor(Color.WHITE);
    paint.setFilterBitmap(true);
    // The hero is stretched to the full design width while keeping its own aspect ratio, and
    // shifted up 17 units.
    RectF heroBounds = new RectF(0, -17f, WIDTH, -17f + WIDTH * hero.getHeight() / (float) hero.getWidth());
    canvas.drawBitmap(hero, null, heroBounds, paint);

    text(canvas, "黄果短剧 | 本站推广", 24, 265, 38, 0xffffca24, true);
    RectF badge = new RectF(4, 306, 415, 511);
    paint.setColor(Color.WHITE);
    canvas.drawBitmap(headline, null, badge, paint);

    paint.setColor(0xdd19191d);
    canvas.drawRoundRect(6, 580, WIDTH - 6, 1152, 27, 27, paint);
    text(canvas, "· 邀请好友，一起发现好故事。", 24, 660, 29, 0xffc5c5c7, false);
    text(canvas, "· 精选原创与AI短剧，每日都有新精彩。", 24, 704, 29, 0xffc5c5c7, false);
    text(canvas, "· 长按识别二维码，和我一起追剧。", 24, 748, 29, 0xffc5c5c7, false);

    paint.setColor(0xff333338);
    canvas.drawRect(24, 792, 726, 794, paint);
    text(canvas, "我的邀请码", 25, 903, 28, 0xffc5c5c7, false);
    if (qr == null) {
      text(canvas, status, 25, 978, 31, Color.WHITE, true);
    } else {
      // Shrinks long codes so they stay left of the QR frame: 540 divided by the length, capped at
      // 60, so 6 characters give 60 and 12 give 45.
      float codeSize = Math.min(60f, 540f / Math.max(1, code.length()));
      text(canvas, code, 25, 977f, codeSize, Color.WHITE, true);
      text(canvas, "累计邀请 " + count + " 人", 25, 1054, 32, 0xffc5c5c7, false);
      if (domain != null) text(canvas, domain, 25, 1101, 22, 0xffa0a0a8, false);
      RectF frame = new RectF(440, 837, 718, 1115);
      paint.setColor(Color.WHITE);
      canvas.drawRoundRect(frame, 20, 20, paint);
      // Filtering is turned off so the one-pixel modules stay sharp when enlarged, and it is
      // turned back on for later bitmaps.
      paint.setFilterBitmap(false);
      canvas.drawBitmap(qr, null, new RectF(445, 842, 713, 1110), paint);
      paint.setFilterBitmap(true);
    }
    // Undoes the scale applied at the start, leaving the canvas as the caller passed it in.
    canvas.restore();
  }
}
