/*
 * Builds a scrolling form view for the activity: a gradient top bar with back and works actions,
 * then a column holding a banner, two media-picking Slot cards, tutorial and preview panels, a
 * collapsible notes box, a quote view and a disabled start label. The constructor assembles
 * everything through the small helpers append, panel, center and art. All of them rely on the
 * activity field, and append also relies on body. Each Slot owns its inner frame and swaps it
 * between a placeholder and a decoded preview. A per-slot request counter ensures that only the
 * newest background load is shown.
 */
package com.org.aksm;

import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

final class FaceForm extends LinearLayout {
    /**
     * Stroke colour that panel() applies to every bordered card, including both Slots and their
     * inner frames.
     */
    private static final int BORDER = 0xFF28272A;
    private static final int CARD_BG = 0xFF151517;
    private final MainActivity activity;
    /**
     * Scrollable column that append() adds to; it is assigned midway through the constructor, so
     * append() may only be called after that point.
     */
    private final LinearLayout body;

    /**
     * Builds the whole view tree once; page supplies the activity and the handler for the works
     * label, and title is shown centred in the bar.
     */
    FaceForm(TechPage page, String title) {
        super(page.activity);
        activity = page.activity;
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF0B0B0D);

        FrameLayout bar = new FrameLayout(activity);
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF0C1A29, 0xFF18122B}));
        ImageView back = art("ai_image_back");
        activity.pad(back, 12, 12);
        back.setContentDescription("\u8fd4\u56de");
        // Back delegates to the activity's own back handling instead of removing this view
        // directly.
        back.setOnClickListener(v -> activity.onBackPressed());
        // Bar children are stacked in a FrameLayout: back is pinned to start at 48dp, the title is
        // centred and works is pinned to end at 76dp, so the title stays centred whatever the side
        // widths are.
        bar.addView(back, new FrameLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        bar.addView(center(title, 18, 0xFFFFFFFF), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        TextView works = center("\u6211\u7684\u4f5c\u54c1", 13, 0xFFFFCF31);
        works.setOnClickListener(v -> page.works());
        bar.addView(works, new FrameLayout.LayoutParams(dp(76), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));

        // content layers a 180dp gradient strip, a matching 180dp fade from transparent to the
        // page background colour, and the scroll view on top, so the top of the scrolling column
        // sits over a tint that blends into the background.
        FrameLayout content = new FrameLayout(activity);
        View strip = new View(activity);
        strip.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF0C1A29, 0xFF11131C, 0xFF18122B}));
        content.addView(strip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(180)));
        View fade = new View(activity);
        fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x000B0B0D, 0xFF0B0B0D}));
        content.addView(fade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(180)));
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        body = activity.column();
        activity.pad(body, 12, 14);
        scroll.addView(body);
        content.addView(scroll);
        // Zero height with weight 1 makes content fill whatever vertical space the 46dp bar
        // leaves.
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        ImageView banner = art("ai_face_banner");
        banner.setAdjustViewBounds(true);
        banner.setContentDescription("AI\u6362\u8138");
        body.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The two Slots share the row through equal weights; only the second gets a 9dp left
        // margin, which forms the gap between them. The first Slot is the source slot.
        LinearLayout row = activity.row();
        append(row, 10);
        row.addView(new Slot(true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams targetParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        targetParams.leftMargin = dp(9);
        row.addView(new Slot(false), targetParams);

        LinearLayout tutorial = activity.column();
        panel(tutorial, 0xFF151517);
        activity.pad(tutorial, 12, 11);
        tutorial.addView(activity.text("\u65b0\u624b\u6559\u7a0b", 15, 0xFFFFFFFF, true));
        TextView step = activity.text("\u2460 \u9009\u62e9\u539f\u59cb\u89c6\u9891\u6216\u56fe\u7247    \u2461 \u9009\u62e9\u76ee\u6807\u4eba\u8138\u56fe\u7247    \u2462 \u67e5\u770b\u9884\u89c8", 11, 0xFFFFCF31, false);
        step.setPadding(0, dp(6), 0, 0);
        tutorial.addView(step);
        append(tutorial, 14);
        TechPage.Tool tool = TechPage.Tool.FACE;
        // Tapping the tutorial passes the step text to studioDisplay.info with tool FACE and true;
        // the preview panel below passes false and a fixed message instead.
        tutorial.setOnClickListener(v -> activity.studioDisplay.info(tool, true, step.getText().toString()));
        // The callback handed to bind enables tutorial clicks only while the tool's tutorial_image
        // field is non-empty, so clickability follows studioDisplay data rather than being fixed
        // here.
        activity.studioDisplay.bind(this, () -> tutorial.setClickable(!activity.studioDisplay.field(tool, "tutorial_image").isEmpty()));
        TextView preview = activity.text("\u751f\u6210\u6548\u679c\u793a\u4f8b  \u203a", 15, 0xFFFFFFFF, false);
        activity.pad(preview, 12, 12);
        panel(preview, 0xFF262016);
        preview.setOnClickListener(v -> activity.studioDisplay.info(tool, false, "\u6682\u65e0\u7ed3\u679c\u9884\u89c8"));
        append(preview, 12);
        append(notes(), 12);
        append(new StudioQuote(activity, "face", "default"), 20);
        TextView start = center("\u5f00\u59cb\u751f\u6210", 16, 0xFF89857A);
        activity.pad(start, 8, 12);
        start.setBackground(activity.shape(0xFF342F26, 5));
        start.setEnabled(false);
        append(start, 8);
    }

    /**
     * Returns a bordered box with a header row and a details column holding a divider, seven
     * numbered lines and three example images. details starts visible with the chevron rotated
     * 180, and the header click toggles both.
     */
    private LinearLayout notes() {
        LinearLayout box = activity.column();
        activity.pad(box, 10, 0);
        GradientDrawable background = activity.shape(0x0EFFFFFF, 10);
        background.setStroke(dp(1), 0x19FFFFFF);
        box.setBackground(background);
        LinearLayout head = activity.row();
        head.addView(art("ai_image_info"), new LinearLayout.LayoutParams(dp(19), dp(19)));
        TextView title = activity.text("\u6ce8\u610f\u4e8b\u9879", 16, 0xFFFFFFFF, false);
        title.setPadding(dp(5), 0, 0, 0);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView toggle = art("ai_image_chevron_down");
        toggle.setRotation(180);
        head.addView(toggle, new LinearLayout.LayoutParams(dp(18), dp(18)));
        activity.pad(head, 0, 12);
        box.addView(head);
        LinearLayout details = activity.column();
        box.addView(details);
        View divider = new View(activity);
        divider.setBackgroundColor(0x17FFFFFF);
        details.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        String[] items = {
                "\u8bf7\u4f7f\u7528\u4e3b\u4f53\u6e05\u6670\u3001\u65e0\u906e\u6321\u7684\u7d20\u6750\u3002",
                "\u89c6\u9891\u652f\u6301 MP4\u3001MOV\uff0c\u5355\u4e2a\u4e0d\u8d85\u8fc750MB\u4e14\u65f6\u957f\u4e0d\u8d85\u8fc730\u79d2\uff1b\u56fe\u7247\u652f\u6301 JPG\u3001PNG\uff0c\u5355\u5f20\u4e0d\u8d85\u8fc710MB\u3002",
                "\u591a\u4eba\u8138\u7d20\u6750\u53ef\u80fd\u65e0\u6cd5\u8bc6\u522b\uff0c\u5efa\u8bae\u4f7f\u7528\u5355\u4eba\u7d20\u6750\u3002",
                "\u6240\u9009\u7d20\u6750\u53ef\u5728\u5f53\u524d\u8bbe\u5907\u4e0a\u9884\u89c8\u3002",
                "\u8bf7\u786e\u4fdd\u62e5\u6709\u7d20\u6750\u4e0e\u8096\u50cf\u4f7f\u7528\u6388\u6743\uff0c\u7981\u6b62\u5192\u5145\u3001\u6b3a\u9a97\u6216\u4fb5\u72af\u4ed6\u4eba\u6743\u76ca\u3002",
                "\u672c\u7ad9\u751f\u6210\u670d\u52a1\u6682\u672a\u5f00\u653e\uff0c\u9884\u89c8\u7d20\u6750\u4e0d\u4f1a\u6263\u9664\u91d1\u5e01\u3002",
                "\u8bf7\u52ff\u4f7f\u7528\u540d\u4eba\u6216\u516c\u4f17\u4eba\u7269\u8096\u50cf\u3002"
        };
        for (int i = 0; i < items.length; i++) {
            LinearLayout line = new LinearLayout(activity);
            line.setGravity(Gravity.TOP);
            // Only the first line gets 12dp top padding to clear the divider; later lines get 2dp.
            // Each label is the index plus one.
            line.setPadding(0, dp(i == 0 ? 12 : 2), 0, 0);
            line.addView(activity.text((i + 1) + ".", 13, 0xFFAAAAAF, false), new LinearLayout.LayoutParams(dp(16), ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView text = activity.text(items[i], 13, 0xFFAAAAAF, false);
            text.setLineSpacing(dp(3), 1);
            line.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            details.addView(line);
        }
        TextView sample = activity.text("\u4e0a\u4f20\u793a\u4f8b", 14, 0xFFFFFFFF, false);
        sample.setPadding(0, dp(32), 0, dp(12));
        details.addView(sample);
        LinearLayout images = new LinearLayout(activity);
        images.setGravity(Gravity.TOP);
        images.setPadding(0, 0, 0, dp(24));
        details.addView(images);
        sample(images, "ai_example_clear", "\u2713 \u6b63\u9762\u65e0\u906e\u6321", true);
        sample(images, "ai_example_hat", "\u00d7 \u4e0d\u80fd\u906e\u6321\u8138\u90e8", false);
        sample(images, "ai_example_glasses", "\u00d7 \u4e0d\u80fd\u906e\u6321\u773c\u775b", false);
        // The initial description matches the expanded state; the listener below swaps it together
        // with visibility.
        head.setContentDescription("\u6536\u8d77\u6ce8\u610f\u4e8b\u9879");
        head.setOnClickListener(v -> {
            // Any state other than VISIBLE counts as closed, so the first tap collapses details to
            // GONE and rotates the chevron to 0, and the next tap reopens it and rotates it back
            // to 180.
            boolean open = details.getVisibility() != VISIBLE;
            details.setVisibility(open ? VISIBLE : GONE);
            toggle.setRotation(open ? 180 : 0);
            head.setContentDescription(open ? "\u6536\u8d77\u6ce8\u610f\u4e8b\u9879" : "\u5c55\u5f00\u6ce8\u610f\u4e8b\u9879");
        });
        return box;
    }

    /**
     * Adds one equal-weight cell to row: a 62dp image with a 14dp ok or no badge at bottom-end,
     * and a label below coloured by ok. Three calls split the row into thirds.
     */
    private void sample(LinearLayout row, String base, String label, boolean ok) {
        LinearLayout item = activity.column();
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        row.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        FrameLayout image = new FrameLayout(activity);
        item.addView(image, new LinearLayout.LayoutParams(dp(62), dp(62)));
        image.addView(art(base), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams mark = new FrameLayout.LayoutParams(dp(14), dp(14), Gravity.BOTTOM | Gravity.END);
        mark.rightMargin = dp(1);
        mark.bottomMargin = dp(2);
        image.addView(art(ok ? "ai_example_ok" : "ai_example_no"), mark);
        TextView text = center(label, 11, ok ? 0xFF58D53B : 0xFFE6545B);
        text.setPadding(0, dp(6), 0, 0);
        item.addView(text);
    }

    private int dp(int value) {
        return activity.dp(value);
    }

    /**
     * Gives view a rounded fill with a 1dp BORDER stroke; the radius 8 is passed through to
     * activity.shape.
     */
    private void panel(View view, int fill) {
        GradientDrawable shape = activity.shape(fill, 8);
        shape.setStroke(dp(1), BORDER);
        view.setBackground(shape);
    }

    private TextView center(String value, int size, int color) {
        TextView view = activity.text(value, size, color, false);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Adds view to body at full width with a top margin converted through dp(); spacing between
     * blocks lives only in these margins.
     */
    private void append(View view, int dpTop) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(dpTop);
        body.addView(view, params);
    }

    /**
     * Loads technology/<base>.webp from assets into a FIT_CENTER ImageView. The stream is closed
     * by try-with-resources; if opening or reading throws IOException, the view is returned
     * without an image, so a missing asset gives a blank view instead of a crash.
     */
    private ImageView art(String base) {
        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try (InputStream input = activity.getAssets().open("technology/" + base + ".webp")) {
            view.setImageBitmap(BitmapFactory.decodeStream(input));
        } catch (IOException ignored) {
        }
        return view;
    }

    /**
     * One pickable media card. inner switches between the placeholder from empty() and the preview
     * from showPreview(), and source selects labels, icons and hints and is passed on to the
     * picker and decoder.
     */
    private final class Slot extends LinearLayout {
        final boolean source;
        final FrameLayout inner;
        /**
         * Generation counter, bumped on every pick result and on close; a background load may
         * update inner only while its captured value still equals this.
         */
        private int request;

        Slot(boolean source) {
            super(activity);
            this.source = source;
            setOrientation(VERTICAL);
            panel(this, CARD_BG);
            activity.pad(this, 8, 9);
            String label = source ? "\u539f\u59cb\u7d20\u6750" : "\u76ee\u6807\u4eba\u8138";
            addView(activity.text(label + " *", 14, 0xFFFFFFFF, true));
            inner = new FrameLayout(activity);
            panel(inner, 0xFF1C1C1E);
            // Clipping to the outline keeps preview images and overlays inside the rounded panel
            // shape.
            inner.setClipToOutline(true);
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            // Height is 0.65 of screen width minus 62dp, clamped to 175 to 282dp. With widthPixels
            // 1080 and dp(n) returning 3n: (1080 - 186) * 0.65 = 581.1, which rounds to 581; that
            // is above 525 and below 846, so the height is 581px.
            int height = Math.max(dp(175), Math.round((width - dp(62)) * 0.65f));
            height = Math.min(dp(282), height);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            params.topMargin = dp(8);
            addView(inner, params);
            inner.setContentDescription("\u9009\u62e9" + label);
            inner.setOnClickListener(v -> choose());
            // The placeholder is built last, once inner is attached and clickable.
            empty();
        }

        /**
         * Clears inner and rebuilds the placeholder: an icon, a plus sign, a label and a size hint
         * chosen by source. Used at construction and by the close button.
         */
        void empty() {
            inner.removeAllViews();
            LinearLayout box = activity.column();
            box.setGravity(Gravity.CENTER);
            activity.pad(box, 2, 3);
            box.addView(art(source ? "ai_face_icon_source" : "ai_face_icon_target"), new LinearLayout.LayoutParams(dp(40), dp(40)));
            box.addView(center("\uff0b", 27, 0xFFFFFFFF));
            box.addView(center("\u9009\u62e9\u7d20\u6750", 13, 0xFFFFFFFF));
            TextView hint = center(source ? "\u56fe\u7247\uff1aJPG / PNG\uff0c\u226410 MB\n\u89c6\u9891\uff1aMP4 / MOV\uff0c\u226450 MB\uff0c30\u79d2" : "JPG / PNG\n\u5355\u5f20 \u226410 MB", 10, 0xFFAAAAAF);
            hint.setPadding(0, dp(12), 0, 0);
            box.addView(hint);
            inner.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        void choose() {
            // Hands the pick to TechFiles with source, decodes the chosen uri on TechFiles.worker,
            // and posts the outcome back to the UI thread.
            TechFiles.from(activity).pick(uri -> {
                // current captures this pick's generation. With picks 1 then 2, result 1 arrives
                // when request is already 2, so its bitmap is recycled and only result 2 is shown.
                int current = ++request;
                TechFiles.worker.execute(() -> {
                    try {
                        TechFiles.Preview preview = TechFiles.localPreview(activity, uri, 10, source);
                        activity.runOnUiThread(() -> {
                            if (current == request) {
                                showPreview(preview);
                            } else {
                                // The superseded bitmap was never attached to a view, so recycling
                                // it here frees it without affecting the display.
                                preview.bitmap.recycle();
                            }
                        });
                    } catch (Exception e) {
                        activity.runOnUiThread(() -> {
                            // Errors from superseded picks are dropped silently; current ones show
                            // the exception message, or fixed fallback text when the message is
                            // null.
                            if (current == request) {
                                activity.toast(e.getMessage() == null ? "\u65e0\u6cd5\u8bfb\u53d6\u7d20\u6750" : e.getMessage());
                            }
                        });
                    }
                });
            }, source);
        }

        /**
         * Replaces the placeholder with the decoded bitmap, an optional duration caption along the
         * bottom and a close button at the top end.
         */
        void showPreview(TechFiles.Preview preview) {
            inner.removeAllViews();
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(preview.bitmap);
            inner.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (preview.duration > 0) {
                // A positive duration marks a video frame; the caption rounds duration/1000 up to
                // one decimal, so 12345 gives ceil(123.45) = 124 and then 12.4.
                TextView time = center("\u89c6\u9891\u9996\u5e27 \u00b7 " + (Math.ceil(preview.duration / 100.0) / 10.0) + " \u79d2", 11, 0xFFFFFFFF);
                time.setBackgroundColor(0xB0000000);
                inner.addView(time, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(24), Gravity.BOTTOM));
            }
            TextView close = center("\u00d7", 22, 0xFFFFFFFF);
            close.setContentDescription(source ? "\u79fb\u9664\u539f\u59cb\u7d20\u6750" : "\u79fb\u9664\u76ee\u6807\u4eba\u8138");
            close.setBackground(activity.shape(0xAD000000, 18));
            close.setOnClickListener(v -> {
                // Bumping request before empty() invalidates any load still running, so a late
                // result cannot replace the placeholder that was just restored.
                request++;
                empty();
            });
            inner.addView(close, new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.END | Gravity.TOP));
        }
    }
}
