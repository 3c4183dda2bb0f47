/*
 * Builds a scrollable creation form that runs in one of three modes, chosen once from the tool it
 * is given: motion video, outfit change, or a text-described image. The constructor adds a top bar
 * with back and works actions. It then adds a picker and a tutorial tile side by side, and after
 * them the mode's own sections in a set order, ending with a StudioQuote and a generate button.
 * State shared across methods is the selected ratio index and a pick counter that lets late image
 * decodes be thrown away. The prompt field exists only outside outfit mode, and suggest and
 * examples touch it only when it was built.
 */
package com.org.aksm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The flags video and clothes are fixed at construction and decide which sections exist. prompt is
 * null whenever clothes is true, so any new code that reads prompt must check for null or be
 * reachable only from the other modes.
 */
final class CreativeForm extends LinearLayout {
    /**
     * panel fills cards with SURFACE and strokes them 1dp in LINE; the duration and ratio rows
     * reuse LINE as the border of unselected options.
     */
    private static final int SURFACE = 0xFF141414;
    private static final int LINE = 0xFF252525;

    private final MainActivity activity;
    private final TechPage.Tool tool;
    private final boolean video, clothes;
    private final LinearLayout content;
    private final FrameLayout picker;
    private final EditText prompt;
    private final StudioQuote quote;
    /**
     * The indexes match the shapes array in ratios(), and ratio holds one of these indexes.
     */
    private final String[] ratioNames = {"正方形", "横版", "竖版"};
    /**
     * ratio starts at 2, so the third option is painted selected on first show. pictureRequest is
     * bumped by every pick and every removal; a decode compares its own number with it before
     * showing anything.
     */
    private int ratio = 2, pictureRequest = 0;

    /**
     * The order matters: content must be assigned before any helper that calls add(content, ...).
     * quote must be built before duration(), whose buttons call quote.select. Sections follow the
     * mode: video gets sample button, notes, prompt, then durations; outfit gets sample button and
     * notes only; image gets prompt, sample button, notes and ratios.
     */
    CreativeForm(TechPage page, TechPage.Tool tool, String title) {
        super(page.activity);
        this.activity = page.activity;
        this.tool = tool;
        this.video = tool == TechPage.Tool.MOTION;
        this.clothes = tool == TechPage.Tool.UNDRESS;
        setOrientation(VERTICAL);
        setFocusableInTouchMode(true);
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF101827, 0xFF0C0B11, 0xFF0C0C0C}));

        FrameLayout top = new FrameLayout(activity);
        ImageView back = asset("ai_image_back");
        activity.pad(back, 12, 12); back.setOnClickListener(view -> activity.onBackPressed());
        back.setContentDescription("返回");
        top.addView(back, new FrameLayout.LayoutParams(activity.dp(48), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        top.addView(center(title, 17, 0xFFFFFFFF), new FrameLayout.LayoutParams(-2, -1, Gravity.CENTER));
        top.addView(action("我的作品", 12, 0xFFFFCF31, page::works), new FrameLayout.LayoutParams(activity.dp(74), -1, Gravity.END));
        addView(top, new LayoutParams(-1, activity.dp(46)));

        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        content = activity.column(); activity.pad(content, 13, 5);
        // A height of 0 with weight 1 makes the scroll view fill whatever height is left under the
        // 46dp top bar.
        scroll.addView(content); addView(scroll, new LayoutParams(-1, 0, 1));

        if (!video) {
            content.addView(activity.text(clothes ? "上传图片，轻松换装" : "用文字描绘你的画面", 18, 0xFFFFFFFF, true));
            add(content, activity.text(clothes ? "选择穿搭照片，在本机预览" : "描述主体、场景或风格，让灵感变成图片", 12, 0xFFAAAAAF, false), 4);
        }

        LinearLayout pictureRow = activity.row(); add(content, pictureRow, 9);
        picker = new FrameLayout(activity); panel(picker, SURFACE);
        picker.setOnClickListener(view -> chooseImage());
        picker.setContentDescription(video || clothes ? "上传参考图片" : "上传参考图片（选填）");
        uploadEmpty();
        // The height is 66% of the screen width less 36dp, clamped to 160–305dp. For example, at
        // 1080px wide and density 3: (1080 − 108) × .66 = 641.52, rounded to 642, which lies
        // between 480 and 915, so it stays 642.
        int pictureHeight = Math.max(activity.dp(160), Math.min(activity.dp(305), Math.round((activity.getResources().getDisplayMetrics().widthPixels - activity.dp(36)) * .66f)));
        pictureRow.addView(picker, new LinearLayout.LayoutParams(0, pictureHeight, 1));
        String tutorial = clothes ? "ai_clothes_tutorial" : (video ? "ai_video_tutorial" : "ai_image_tutorial");
        ImageView tutorialView = asset(tutorial); panel(tutorialView, 0xFF171121);
        tutorialView.setClipToOutline(true); tutorialView.setContentDescription("新手教程");
        tutorialView.setOnClickListener(view -> tutorial(tutorial));
        LinearLayout.LayoutParams tutorialParams = new LinearLayout.LayoutParams(0, pictureHeight, 1);
        tutorialParams.leftMargin = activity.dp(8); pictureRow.addView(tutorialView, tutorialParams);
        // The bundled drawable is captured before binding, so each run of the bound callback first
        // restores it and only then hands the view to studioDisplay.image with the tool's
        // tutorial_image field.
        Drawable tutorialDefault = tutorialView.getDrawable();
        activity.studioDisplay.bind(this, () -> {
            tutorialView.setImageDrawable(tutorialDefault);
            activity.studioDisplay.image(tutorialView, activity.studioDisplay.field(tool, "tutorial_image"), null);
        });

        if (video || clothes) { sampleButton(); notes(); }
        // Outfit mode has no text prompt, which leaves prompt null.
        prompt = clothes ? null : makeField();
        String assetType = clothes ? "outfit" : (video ? "motion" : "poster");
        // Video passes a null backend type to StudioQuote; the other two modes pass "default".
        String backendType = video ? null : "default";
        quote = new StudioQuote(activity, assetType, backendType);
        if (video) duration();
        else if (!clothes) { sampleButton(); notes(); ratios(); }
        add(content, quote, 14);
        TextView generate = center("开始生成", 16, 0xFF77726A);
        generate.setEnabled(false); activity.pad(generate, 8, 12);
        generate.setBackground(activity.shape(0xFF342F26, 4)); add(content, generate, 8);
    }

    /**
     * In video mode the header and field go inside their own padded card; in the other modes they
     * are added straight to content. Either way the field is placed before the caller adds
     * anything after it.
     */
    private EditText makeField() {
        LinearLayout holder = video ? activity.column() : content;
        if (video) { panel(holder, SURFACE); activity.pad(holder, 10, 10); add(content, holder, 15); }
        LinearLayout header = activity.row(); add(holder, header, video ? 0 : 10);
        if (video) header.addView(asset("ai_video_prompt_icon"), iconSize(16, 4));
        header.addView(activity.text(video ? "视频内容描述" : "画面描述", 15, 0xFFFFFFFF, false));
        header.addView(activity.text(video ? " *" : " 必填", video ? 15 : 11, video ? 0xFFE76B67 : 0xFFFFCF31, false), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout wand = activity.row();
        wand.addView(asset("ai_image_wand"), iconSize(15, 3));
        wand.addView(activity.text("提示词优化", 12, 0xFFFFCF31, false));
        wand.addView(asset("ai_image_chevron_right"), iconSize(13, 0));
        activity.pad(wand, 2, 8); wand.setContentDescription("提示词优化");
        wand.setOnClickListener(view -> suggest()); header.addView(wand);

        FrameLayout fieldFrame = new FrameLayout(activity);
        panel(fieldFrame, video ? 0xFF1A1A1A : SURFACE); add(holder, fieldFrame, video ? 5 : 3);
        EditText field = new EditText(activity);
        field.setTextSize(video ? 13 : 14); field.setTextColor(0xFFFFFFFF); field.setHintTextColor(0xFFAAAAAF);
        field.setHint(video ? "例如：人物微笑着缓缓转身，微风吹动头发，镜头逐渐拉近" : "请输入画面描述");
        field.setBackgroundColor(Color.TRANSPARENT); field.setGravity(Gravity.TOP | Gravity.START);
        activity.pad(field, 10, 9); field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Every edit, whether typed, pasted or set with setText, goes through limit, so the text
        // can never pass 200 code points.
        field.setFilters(new InputFilter[] {CreativeForm::limit});
        // The bottom margin keeps the bottom row free for the counter and, in video mode, the
        // clear button, so typed text does not run under them.
        FrameLayout.LayoutParams fieldParams = new FrameLayout.LayoutParams(-1, dp(video ? 68 : 66));
        fieldParams.bottomMargin = dp(video ? 28 : 19); fieldFrame.addView(field, fieldParams);
        TextView count = center("0/200", 11, 0xFFAAAAAF); activity.pad(count, 10, 6);
        fieldFrame.addView(count, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END));
        // setText("") triggers onTextChanged, so the counter falls back to 0/200 by itself.
        if (video) { TextView clear = center("清空", 12, 0xFFC56563); clear.setOnClickListener(view -> field.setText("")); fieldFrame.addView(clear, new FrameLayout.LayoutParams(dp(44), dp(30), Gravity.BOTTOM | Gravity.START)); }
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence value, int start, int before, int after) {
                // The counter counts code points, as limit does, so a surrogate pair counts once.
                // For example, "a" followed by an emoji has a length of 3 but shows 2/200.
                count.setText(Character.codePointCount(value, 0, value.length()) + "/200");
            }
            @Override public void afterTextChanged(Editable value) { }
        });
        return field;
    }

    private int dp(int value) { return activity.dp(value); }
    private LinearLayout.LayoutParams iconSize(int size, int right) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(size), dp(size)); params.rightMargin = dp(right); params.gravity = Gravity.CENTER_VERTICAL; return params; }
    /**
     * All cards share a 9dp corner radius and a 1dp LINE border; only the fill color varies.
     */
    private void panel(View view, int color) { GradientDrawable drawable = activity.shape(color, 9); drawable.setStroke(dp(1), LINE); view.setBackground(drawable); }
    private TextView center(String text, int size, int color) { TextView view = activity.text(text, size, color, false); view.setGravity(Gravity.CENTER); return view; }
    private TextView action(String text, int size, int color, Runnable action) { TextView view = center(text, size, color); activity.pad(view, 4, 8); view.setOnClickListener(ignored -> action.run()); return view; }
    /**
     * Children are full width with wrapped height, and top is a margin in dp.
     */
    private void add(LinearLayout parent, View view, int top) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(top); parent.addView(view, params); }
    /**
     * Assets load from technology/<name>.webp. On an IOException the view is still returned, only
     * without an image, so a missing file leaves a blank spot rather than a crash.
     */
    private ImageView asset(String name) { ImageView view = new ImageView(activity); view.setScaleType(ImageView.ScaleType.FIT_CENTER); try (InputStream input = activity.getAssets().open("technology/" + name + ".webp")) { view.setImageBitmap(BitmapFactory.decodeStream(input)); } catch (IOException ignored) { } return view; }

    // Keeps the prompt at no more than 200 code points.
    private static CharSequence limit(CharSequence source, int start, int end, Spanned dest, int destStart, int destEnd) {
        // Only the text outside the range being replaced, [destStart, destEnd), is counted.
        // Replacing a selection therefore frees the room it held.
        int existing = Character.codePointCount(dest, 0, destStart) + Character.codePointCount(dest, destEnd, dest.length());
        int allowed = 200 - existing;
        int inserted = Character.codePointCount(source, start, end);
        // Returning null keeps the input exactly as entered.
        if (inserted <= allowed) return null;
        // An empty string rejects the whole insertion once the field is already full.
        if (allowed <= 0) return "";
        // The cut is made on a code point boundary so a surrogate pair is never split. For
        // example, with 198 existing and 5 pasted, allowed is 2 and only the first two code points
        // are kept.
        return source.subSequence(start, Character.offsetByCodePoints(source, start, allowed));
    }

    /**
     * Clears the picker and rebuilds the placeholder. It also runs when the user removes a chosen
     * image.
     */
    private void uploadEmpty() {
        picker.removeAllViews();
        LinearLayout empty = activity.column(); empty.setGravity(Gravity.CENTER);
        empty.addView(center("＋", 27, 0xFFAAAAAF));
        empty.addView(center("点击上传图片", 15, 0xFFFFFFFF));
        TextView hint = center("支持 JPG、PNG\n单张 ≤ 5 MB", 12, 0xFFAAAAAF); hint.setLineSpacing(dp(4), 1); activity.pad(hint, 1, 8);
        empty.addView(hint); picker.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        // Video and outfit modes need a picture, so only image mode gets the optional badge in the
        // corner.
        if (video || clothes) return;
        TextView optional = center("选填", 11, 0xFFFFFFFF); activity.pad(optional, 5, 2);
        optional.setBackground(activity.shape(0xDD111111, 4));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
        params.topMargin = dp(8); params.leftMargin = dp(8); picker.addView(optional, params);
    }

    /**
     * The pick callback takes a fresh request number on the main thread, decodes the image through
     * TechFiles.creativeImage on TechFiles.worker, and posts the result back with runOnUiThread.
     */
    private void chooseImage() {
        TechFiles.from(activity).pick(source -> {
            int request = ++pictureRequest;
            TechFiles.worker.execute(() -> {
                try {
                    Bitmap bitmap = TechFiles.creativeImage(activity, source);
                    activity.runOnUiThread(() -> {
                        // A newer pick or a removal has changed pictureRequest in the meantime, so
                        // this bitmap is recycled and never shown.
                        if (request != pictureRequest) { bitmap.recycle(); return; }
                        picker.removeAllViews();
                        ImageView imageView = new ImageView(activity);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER); imageView.setImageBitmap(bitmap);
                        picker.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
                        // Removing bumps the counter before restoring the placeholder. A decode
                        // still in progress then finds its number stale and does not overwrite the
                        // placeholder.
                        TextView remove = action("×", 19, 0xFFFFFFFF, () -> { pictureRequest++; uploadEmpty(); });
                        remove.setContentDescription("移除参考图片");
                        remove.setBackground(activity.shape(0x99000000, 18));
                        picker.addView(remove, new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.TOP | Gravity.END));
                    });
                } catch (Exception e) {
                    // Errors are shown only for the latest request, using the exception message or
                    // a fixed fallback when the message is null.
                    activity.runOnUiThread(() -> { if (request == pictureRequest) activity.toast(e.getMessage() == null ? "无法读取图片" : e.getMessage()); });
                }
            });
        });
    }

    /**
     * Opens the bundled tutorial asset in a dialog at a fixed height of 330dp, passing the same
     * tutorial_image field as the tile to studioDisplay.image.
     */
    private void tutorial(String name) {
        ImageView imageView = asset(name);
        imageView.setAdjustViewBounds(true);
        activity.studioDisplay.image(imageView, activity.studioDisplay.field(tool, "tutorial_image"), null);
        LinearLayout body = activity.column(); activity.pad(body, 22, 8);
        body.addView(imageView, new LinearLayout.LayoutParams(-1, dp(330)));
        new AlertDialog.Builder(activity).setTitle("新手教程").setView(body).setPositiveButton("知道了", null).show();
    }

    /**
     * Only the prompt-optimize row built in makeField calls this, so prompt is never null here.
     * labels and values are parallel arrays, and the choose callback gets the value of the chosen
     * label.
     */
    private void suggest() {
        String second = video ? "跟随主体" : "电影色调", third = video ? "镜头拉远" : "细腻画面";
        String[] labels = video ? new String[] {"缓慢推进", second, third} : new String[] {"自然光", second, third};
        String[] values = video ? new String[] {"镜头缓慢向前推进，画面平稳。", "镜头跟随主体移动，保持主体清晰。", "镜头逐渐拉远，展现周围环境。"}
                : new String[] {"柔和的自然光，明暗层次分明。", "电影感色调，主体突出，背景柔和。", "细腻的纹理与清晰的画面细节。"};
        activity.studioDisplay.choose(tool, "选择描述提示", labels, values, value -> {
            // A space goes in only when the text ends in a non-whitespace character. For example,
            // "海边" becomes "海边 " followed by the value, while an empty prompt gets no leading
            // space. The filter may still shorten the appended text.
            if (prompt.length() > 0 && !Character.isWhitespace(prompt.getText().charAt(prompt.length() - 1))) prompt.append(" ");
            prompt.append(value); prompt.setSelection(prompt.length());
        });
    }

    /**
     * Builds the tappable card that opens the examples dialog.
     */
    private void sampleButton() {
        LinearLayout button = activity.row(); panel(button, 0xFF252014); activity.pad(button, 10, 11);
        button.addView(asset("ai_image_spark"), iconSize(18, 5));
        button.addView(activity.text("生成效果示例", 14, 0xFFFFFFFF, false), new LinearLayout.LayoutParams(0, -2, 1));
        button.addView(asset("ai_image_chevron_right"), iconSize(17, 0));
        button.setContentDescription("生成效果示例"); button.setOnClickListener(view -> examples());
        add(content, button, 12);
    }

    /**
     * There are three options: 5, 10 and 15 seconds. None is painted as selected until the first
     * tap.
     */
    private void duration() {
        add(content, activity.text("视频时长", 15, 0xFFFFFFFF, false), 15);
        LinearLayout durations = activity.row(); add(content, durations, 8);
        int[] values = {5, 10, 15};
        for (int i = 0; i < values.length; i++) {
            int seconds = values[i];
            TextView option = center(seconds + " 秒", 13, 0xFFAAAAAF); panel(option, SURFACE);
            option.setOnClickListener(ignored -> {
                // The quote receives the seconds as a string, for example "10".
                quote.select(Integer.toString(seconds));
                for (int j = 0; j < durations.getChildCount(); j++) {
                    // The cast holds because this loop adds only TextViews to durations. Every
                    // child is repainted on each tap, so exactly one keeps the highlight.
                    TextView child = (TextView) durations.getChildAt(j); child.setSelected(child == option);
                    child.setTextColor(child == option ? 0xFFFFCF31 : 0xFFAAAAAF);
                    GradientDrawable background = activity.shape(SURFACE, 9);
                    background.setStroke(dp(1), child == option ? 0xFFFFCF31 : LINE); child.setBackground(background);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(36), 1);
            if (i != 0) params.leftMargin = dp(8);
            durations.addView(option, params);
        }
    }

    /**
     * The notes card starts expanded with its arrow turned 180°. Tapping the header toggles the
     * body between VISIBLE and GONE and turns the arrow to match.
     */
    private void notes() {
        LinearLayout panel = activity.column(); activity.pad(panel, 10, 4); panel(panel, SURFACE); add(content, panel, 12);
        LinearLayout body = activity.column(); LinearLayout header = activity.row(); activity.pad(header, 2, 12);
        header.addView(asset("ai_image_info"), iconSize(18, 6));
        header.addView(activity.text("注意事项", 14, 0xFFFFFFFF, false), new LinearLayout.LayoutParams(0, -2, 1));
        ImageView handle = asset("ai_image_chevron_down"); handle.setRotation(180);
        header.addView(handle, iconSize(16, 0));
        panel.addView(header); panel.addView(body);
        header.setOnClickListener(ignored -> { boolean hidden = body.getVisibility() != View.VISIBLE; body.setVisibility(hidden ? View.VISIBLE : View.GONE); handle.setRotation(hidden ? 180 : 0); });
        String text = clothes ? "1. 请选择正面清晰、衣着完整的照片。\n2. 请使用本人或已获授权的素材。\n3. 当前可在本机预览穿搭照片。"
                : (video ? "1. 上传图片需清晰，主体明确，避免严重模糊或遮挡。\n2. 描述人物动作、场景变化或镜头效果。\n3. AI 生成结果可能存在差异，以实际效果为准。\n4. 请确保素材具有合法使用权并符合平台规范。\n5. 本站生成服务待开通，当前不会扣除金币。\n6. 请勿使用名人或公众人物肖像。"
                : "1. 请尽量详细描述人物、场景、动作及画面风格，描述越清晰，生成效果越符合预期。\n2. 参考图片请使用清晰、符合平台规范且有权使用的图片。\n3. AI 生成结果具有一定随机性，实际画面可能与描述存在差异。\n4. 本站生成服务待开通，当前不会扣除金币。\n5. 请勿使用名人或公众人物肖像。");
        TextView bodyText = activity.text(text, 12, 0xFFAAAAAF, false); bodyText.setLineSpacing(dp(4), 1);
        body.addView(bodyText); add(body, activity.text("上传示例", 12, 0xFFFFFFFF, false), 26);
        LinearLayout samples = activity.row(); add(body, samples, 8);
        String[] names = {"ai_example_clear", "ai_example_hat", "ai_example_glasses"}, labels = {"✓ 正面无遮挡", "× 不能遮挡脸部", "× 不能遮挡眼睛"};
        for (int i = 0; i < names.length; i++) {
            // Start, center and end gravity spread the three equal-width columns evenly across the
            // row.
            LinearLayout column = activity.column(); column.setGravity(i == 0 ? Gravity.START : (i == 2 ? Gravity.END : Gravity.CENTER_HORIZONTAL));
            samples.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
            ImageView sample = asset(names[i]); sample.setClipToOutline(true); sample.setBackground(activity.shape(0xFF1C1C20, 40));
            FrameLayout sampleBox = new FrameLayout(activity); sampleBox.addView(sample, new FrameLayout.LayoutParams(-1, -1));
            // Only the first sample gets the ok badge; the other two get the no badge.
            sampleBox.addView(asset(i == 0 ? "ai_example_ok" : "ai_example_no"), new FrameLayout.LayoutParams(dp(14), dp(14), Gravity.END | Gravity.BOTTOM));
            column.addView(sampleBox, new LinearLayout.LayoutParams(dp(60), dp(60)));
            TextView caption = center(labels[i], 10, i == 0 ? 0xFF68CE78 : 0xFFEC7272);
            activity.pad(caption, 1, 8); column.addView(caption, new LinearLayout.LayoutParams(-2, -2));
        }
    }

    /**
     * Each option's child 0 is the label column and child 1 is the check image. paintRatios
     * depends on this order.
     */
    private void ratios() {
        add(content, activity.text((video ? "视频比例" : "图片比例") + "  必填", 15, 0xFFFFFFFF, false), 16);
        LinearLayout parent = activity.row(); add(content, parent, 7);
        String[] shapes = {"■", "▬", "▮"};
        for (int i = 0; i < ratioNames.length; i++) {
            int index = i;
            FrameLayout option = new FrameLayout(activity); option.setClipToOutline(true);
            LinearLayout labels = activity.column(); labels.setGravity(Gravity.CENTER); option.addView(labels, new FrameLayout.LayoutParams(-1, -1));
            labels.addView(center(shapes[i], 24, 0xFFFFFFFF)); labels.addView(center(ratioNames[i], 12, 0xFFFFFFFF));
            option.addView(asset("ai_image_aspect_check"), new FrameLayout.LayoutParams(dp(17), dp(14), Gravity.TOP | Gravity.END));
            // A tap stores the index and then repaints the whole row.
            option.setContentDescription(ratioNames[i]); option.setOnClickListener(ignored -> { ratio = index; paintRatios(parent); });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(69), 1); if (i != 0) params.leftMargin = dp(8); parent.addView(option, params);
        }
        paintRatios(parent);
    }

    /**
     * Each pass shows the check only on the option at index ratio and gives each child a fresh
     * background with a highlighted or plain border.
     */
    private void paintRatios(LinearLayout parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i); child.setSelected(i == ratio);
            ((FrameLayout) child).getChildAt(1).setVisibility(i == ratio ? View.VISIBLE : View.GONE);
            GradientDrawable background = activity.shape(0xFF202022, 9); background.setStroke(dp(1), i == ratio ? 0xFFFFCF31 : LINE); child.setBackground(background);
        }
    }

    /**
     * Builds a bottom-aligned dialog showing an input sample beside a result preview, then an
     * example description and, in outfit mode, templates.
     */
    private void examples() {
        Dialog dialog = new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = activity.column(); activity.pad(root, 14, 14); root.setBackground(activity.shape(0xFF202023, 16));
        FrameLayout header = new FrameLayout(activity); header.addView(center("生成效果示例", 16, 0xFFFFFFFF), new FrameLayout.LayoutParams(-1, -1));
        TextView close = action("×", 23, 0xFFAAAAAF, dialog::dismiss); close.setContentDescription("关闭");
        header.addView(close, new FrameLayout.LayoutParams(dp(44), -1, Gravity.END));
        root.addView(header, new LinearLayout.LayoutParams(-1, dp(44)));
        LinearLayout preview = activity.row(); add(root, preview, 10);
        // Before layout getWidth() is 0, so the screen width is used instead.
        int width = getWidth() > 0 ? getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        // For example, at width 1080, density 3 and screen height 2340: (1080 − 108) × 2 / 3 =
        // 648, and 2340 / 3 = 780. The smaller, 648, is above the 240px floor, so it is used.
        int height = Math.max(dp(80), Math.min(((width - dp(36)) * 2) / 3, activity.getResources().getDisplayMetrics().heightPixels / 3));
        for (int i = 0; i < 2; i++) {
            FrameLayout previewBox = new FrameLayout(activity); panel(previewBox, SURFACE); previewBox.setClipToOutline(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height, 1); if (i != 0) params.leftMargin = dp(8); preview.addView(previewBox, params);
            if (i == 0) { previewBox.addView(asset(video || clothes ? "tech_example_still" : "ai_example_clear"), new FrameLayout.LayoutParams(-1, -1)); TextView caption = center(video || clothes ? "输入图" : "上传参考", 11, 0xFFFFFFFF); activity.pad(caption, 6, 3); caption.setBackground(activity.shape(0xBB181818, 4));
                FrameLayout.LayoutParams captionParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START); captionParams.leftMargin = dp(5); captionParams.bottomMargin = dp(5); previewBox.addView(caption, captionParams);
            } else activity.studioDisplay.preview(previewBox, activity.studioDisplay.field(tool, "example_image"), "暂无结果预览");
        }
        String explanation = activity.studioDisplay.field(tool, "example_prompt");
        // Outfit mode shows this section only when the example_prompt field has text; the other
        // modes fall back to a built-in sentence.
        if (!clothes || !explanation.isEmpty()) {
            if (explanation.isEmpty()) explanation = video ? "镜头缓慢向人物推进，保持面部清晰，背景平稳。" : "保留人物和构图，增加暖色自然光，柔化暗部阴影。";
            add(root, activity.text("示例描述", 14, 0xFFFFFFFF, true), 12);
            add(root, activity.text(explanation, 13, 0xFFAAAAAF, false), 5);
            // The button replaces the whole prompt, not just appending to it, and setText still
            // passes through limit, so any text over 200 code points is cut. It then closes the
            // dialog.
            if (prompt != null) { String example = explanation; TextView use = action("使用示例描述", 14, 0xFFFFCF31, () -> { prompt.setText(example); prompt.setSelection(prompt.length()); dialog.dismiss(); }); LinearLayout.LayoutParams useParams = new LinearLayout.LayoutParams(-2, -2); useParams.gravity = Gravity.END; useParams.topMargin = dp(7); root.addView(use, useParams); }
        }
        if (clothes) activity.studioDisplay.addTemplates(root, tool);
        ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false); scroll.addView(root);
        dialog.setContentView(scroll); dialog.setCanceledOnTouchOutside(true);
        // The transparent window background lets the rounded root show its corners. Bottom gravity
        // with full width and wrapped height makes it sit like a sheet.
        Window window = dialog.getWindow(); window.setBackgroundDrawable(new ColorDrawable(0)); window.setGravity(Gravity.BOTTOM); window.setLayout(-1, -2); dialog.show();
    }

}
