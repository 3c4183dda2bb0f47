/*
 * A scrolling form gathers the inputs for one creative tool and saves the result as a work. Image
 * tools get one or two photo slots, while VOICE and STORY get a text body instead. All tools get a
 * name, preset rows, a status line and a submit button. Picked photos are decoded on
 * TechFiles.worker and applied on the UI thread. create checks the inputs, copies them, then
 * writes a draft TechOutput in the background and either finishes or discards it. The busy flag is
 * set in create and cleared by finished or failed, and it blocks taps on samples, photos, presets
 * and submit while a save runs.
 */
package com.org.aksm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import gov.ambvt.axxuvc.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class TechEditor extends ScrollView {
    private final MainActivity activity;
    private final TechPage studio;
    private final TechPage.Tool tool;
    private final String toolTitle;
    private final LinearLayout form;
    private final EditText body;
    private final EditText name;
    private final TextView status;
    private final TextView submit;
    /**
     * One bitmap per slot, where slot 1 is used only by COLLAGE; a slot stays null until a photo
     * is decoded or a sample is applied, and create checks for that.
     */
    private final Bitmap[] input = new Bitmap[2];
    // Counts picture requests per slot so that only the latest decode is applied
    private final int[] loading = new int[2];
    /**
     * Slot 1 stays null unless the tool is COLLAGE, because picture(row, 1) is only called then.
     */
    private final ImageView[] images = new ImageView[2];
    /**
     * Index of the last tapped preset in a non-duration row; the default 0 matches the first
     * button, which starts highlighted, and it indexes per-tool arrays such as the voice speeds in
     * create.
     */
    private int option;
    /**
     * The default 3 matches the first duration button, "3 秒".
     */
    private int seconds = 3;
    private boolean busy;

    TechEditor(TechPage studio, TechPage.Tool tool, String toolTitle) {
        super(studio.activity);
        this.studio = studio;
        this.tool = tool;
        this.toolTitle = toolTitle;
        activity = studio.activity;
        setBackgroundColor(0xff0b0b0d);
        form = TechPage.sheet(activity, toolTitle);
        addView(form);
        form.setFocusableInTouchMode(true);
        // VOICE and STORY take typed text and get no photo slots, while every other tool is
        // treated as an image tool.
        boolean text = tool == TechPage.Tool.VOICE || tool == TechPage.Tool.STORY;

        if (!text) {
            TechPage.section(activity, form, tool == TechPage.Tool.COLLAGE ? "选择两张照片" : "选择照片");
            LinearLayout row = activity.row();
            form.addView(row);
            picture(row, 0);
            if (tool == TechPage.Tool.COLLAGE) {
                picture(row, 1);
            }
            form.addView(activity.button("使用示例素材", () -> {
                if (busy) {
                    return;
                }
                // POSTER and MOTION have their own sample drawables and other image tools fall
                // back to tool.art; COLLAGE also fills slot 1 with the motion sample.
                use(0, tool == TechPage.Tool.POSTER ? R.drawable.studio_sample_poster
                        : tool == TechPage.Tool.MOTION ? R.drawable.studio_sample_motion : tool.art);
                if (tool == TechPage.Tool.COLLAGE) {
                    use(1, R.drawable.studio_sample_motion);
                }
            }));
            options();
        }

        TechPage.section(activity, form, tool == TechPage.Tool.POSTER ? "海报标题" : "作品名称");
        name = new EditText(activity);
        name.setHint("为作品命名");
        name.setHintTextColor(0xffaaaaaf);
        name.setTextColor(0xffffffff);
        name.setTextSize(15);
        name.setSingleLine(true);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(36)});
        form.addView(name);

        if (text) {
            TechPage.section(activity, form, tool == TechPage.Tool.VOICE ? "朗读文本" : "故事正文");
            body = new EditText(activity);
            body.setGravity(Gravity.TOP | Gravity.START);
            body.setTextColor(0xffffffff);
            body.setTextSize(15);
            body.setHintTextColor(0xffaaaaaf);
            body.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            body.setMinLines(5);
            body.setFilters(new InputFilter[]{new InputFilter.LengthFilter(tool == TechPage.Tool.VOICE ? 1800 : 14000)});
            body.setHint(tool == TechPage.Tool.VOICE ? "输入要朗读的文字" : "输入你的短剧故事或分场剧本");
            form.addView(body);
            options();
        } else {
            // A null body marks an image tool, and create relies on this to choose its checks and
            // its text value.
            body = null;
        }

        status = activity.text("", 13, 0xffaaaaaf, false);
        activity.pad(status, 0, 6);
        form.addView(status);
        submit = activity.button(tool == TechPage.Tool.STORY ? "保存故事手稿"
                : tool == TechPage.Tool.MOTION ? "生成短片" : tool == TechPage.Tool.VOICE ? "合成配音" : "生成图片", this::create);
        submit.setBackground(activity.shape(0xffffcf31, 9));
        submit.setTextColor(0xff221806);
        form.addView(submit);
        form.addView(activity.button("我的作品", studio::works));
    }

    void prefillStory(String value) {
        if (tool == TechPage.Tool.STORY) {
            // Only STORY is guarded here, since VOICE also has a body but is never prefilled.
            body.setText(value);
        }
    }

    private void picture(LinearLayout row, int index) {
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackground(activity.shape(0xff1c1c20, 9));
        frame.setClipToOutline(true);
        images[index] = new ImageView(activity);
        images[index].setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(images[index], new FrameLayout.LayoutParams(-1, -1));
        String label = tool == TechPage.Tool.COLLAGE ? "选择照片 " + (index + 1) : "选择照片";
        TextView hint = activity.text("＋ " + label, 14, 0xffffffff, true);
        hint.setGravity(Gravity.CENTER);
        hint.setBackgroundColor(0x99000000);
        frame.addView(hint, new FrameLayout.LayoutParams(-1, activity.dp(36), Gravity.BOTTOM));
        frame.setContentDescription(label);
        frame.setOnClickListener(view -> {
            if (busy) {
                return;
            }
            TechFiles.from(activity).pick(uri -> {
                // Each pick takes a new request number before decoding starts. For example, pick A
                // gets 1 and pick B gets 2; if A finishes last, 1 != 2 and A's bitmap is dropped.
                int request = ++loading[index];
                TechFiles.worker.execute(() -> {
                    try {
                        Bitmap bitmap = TechFiles.decode(activity, uri);
                        activity.runOnUiThread(() -> {
                            if (request == loading[index]) {
                                input[index] = bitmap;
                                images[index].setImageBitmap(bitmap);
                                status.setText("");
                            }
                        });
                    } catch (Exception exception) {
                        // A failed decode reports an error only while no newer request or sample
                        // has replaced it.
                        activity.runOnUiThread(() -> { if (request == loading[index]) status.setText("无法读取这张照片，请重新选择"); });
                    }
                });
            });
        });
        // Zero width with weight 1 lets two slots split the row equally; only the second gets a
        // gap.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.dp(146), 1);
        if (index == 1) {
            params.leftMargin = activity.dp(8);
        }
        row.addView(frame, params);
    }

    private void use(int index, int art) {
        // Bumping the counter makes any photo decode still running for this slot stale, so the
        // sample is not overwritten.
        loading[index]++;
        // The sample is decoded right away on the UI thread, unlike picked photos.
        input[index] = BitmapFactory.decodeResource(activity.getResources(), art);
        images[index].setImageBitmap(input[index]);
        status.setText("");
    }

    /**
     * Image tools get these rows after the photo slots, and text tools get them after the body
     * field; STORY gets a template button instead of presets.
     */
    private void options() {
        switch (tool) {
            case POSTER:
                choices("海报样式", new String[]{"鎏金", "冰蓝", "暖霞"}, false);
                break;
            case STYLE:
                choices("照片风格", new String[]{"暖色电影", "黑白", "复古棕"}, false);
                break;
            case MOTION:
                choices("镜头运动", new String[]{"缓慢推进", "缓慢拉远", "水平移动"}, false);
                choices("短片时长", new String[]{"3 秒", "5 秒", "8 秒"}, true);
                break;
            case COLLAGE:
                choices("拼图布局", new String[]{"左右并列", "上下排列", "画中画"}, false);
                break;
            case EDIT:
                choices("构图方式", new String[]{"镜像翻转", "正方形裁切", "竖屏裁切"}, false);
                break;
            case VOICE:
                choices("朗读语速", new String[]{"标准", "舒缓", "轻快"}, false);
                break;
            case STORY:
                form.addView(activity.button("插入分场模板", () -> body.append(
                        (body.length() == 0 ? "" : "\n\n") + "场景：\n人物：\n动作：\n对白：")));
                break;
            default:
                break;
        }
    }

    private void choices(String title, String[] labels, boolean duration) {
        TechPage.section(activity, form, title);
        LinearLayout row = activity.row();
        form.addView(row);
        for (int i = 0; i < labels.length; i++) {
            int index = i;
            TextView button = activity.button(labels[i], () -> {
                if (busy) {
                    return;
                }
                if (duration) {
                    // Duration rows map the tapped index to seconds, so "5 秒" at index 1 gives 5,
                    // while other rows only store the index in option.
                    seconds = new int[]{3, 5, 8}[index];
                } else {
                    option = index;
                }
                // Only buttons in this row are recolored, so MOTION's movement and duration rows
                // keep separate highlights.
                for (int child = 0; child < row.getChildCount(); child++) {
                    ((TextView) row.getChildAt(child)).setTextColor(child == index ? 0xffffcf31 : 0xffaaaaaf);
                }
            });
            button.setTextSize(13);
            button.setTextColor(i == 0 ? 0xffffcf31 : 0xffaaaaaf);
            activity.pad(button, 2, 9);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (i > 0) {
                params.leftMargin = activity.dp(6);
            }
            row.addView(button, params);
        }
    }

    private void create() {
        if (busy) {
            return;
        }
        // Image tools have no body, so their text is empty and only their photo slots are checked.
        String text = body == null ? "" : body.getText().toString().trim();
        String typed = name.getText().toString().trim();
        // A blank name falls back to the tool title, which also becomes the draft and poster
        // title.
        String title = typed.isEmpty() ? toolTitle : typed;
        if (body == null && input[0] == null) {
            status.setText("请选择照片，或使用示例素材");
            return;
        }
        if (tool == TechPage.Tool.COLLAGE && input[1] == null) {
            status.setText("请选择第二张照片");
            return;
        }
        // An empty body blocks saving, but whitespace-only text is caught too because it was
        // trimmed.
        if (body != null && text.isEmpty()) {
            status.setText("请先填写" + (tool == TechPage.Tool.VOICE ? "朗读文本" : "故事正文"));
            return;
        }
        // Setting busy and disabling submit before the background work stops a second tap from
        // starting a parallel save.
        busy = true;
        submit.setEnabled(false);
        status.setText("正在保存作品…");
        // The inputs and choices are copied on the UI thread so the background code reads fixed
        // values.
        Bitmap first = input[0];
        Bitmap second = input[1];
        int selected = option;
        int duration = seconds;
        // The first callback receives the root that the draft is created in, and the second
        // receives a message that is shown through failed.
        studio.owner(this, root -> TechFiles.worker.execute(() -> {
            TechOutput output = null;
            try {
                output = TechOutput.draft(root, title, toolTitle, tool.ext);
                if (tool == TechPage.Tool.VOICE) {
                    TechOutput finalOutput = output;
                    // Synthesis is started on the UI thread with a speed taken from the option, so
                    // "舒缓" at index 1 gives 0.78. Its callback goes back to the worker to finish
                    // or discard the draft file.
                    activity.runOnUiThread(() -> TechOutput.voice(activity, text,
                            new float[]{1f, .78f, 1.2f}[selected], finalOutput.file, error ->
                                    TechFiles.worker.execute(() -> {
                                        if (error != null) {
                                            finalOutput.discard();
                                            activity.runOnUiThread(() -> failed(error));
                                        } else {
                                            try {
                                                finished(finalOutput.finish());
                                            } catch (Exception exception) {
                                                finalOutput.discard();
                                                activity.runOnUiThread(() -> failed("配音保存失败"));
                                            }
                                        }
                                    })));
                    // Returning here leaves finishing to the voice callback, so the shared finish
                    // below never runs for VOICE.
                    return;
                }
                if (tool == TechPage.Tool.STORY) {
                    try (FileOutputStream stream = new FileOutputStream(output.file)) {
                        // The story file holds the title, a blank line, the body and a final
                        // newline, encoded as UTF-8.
                        stream.write((title + "\n\n" + text + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                } else if (tool == TechPage.Tool.MOTION) {
                    TechMovie.encode(output.file, first, selected, duration);
                } else {
                    // The rendered bitmap is recycled in finally, even when compress fails or
                    // throws.
                    Bitmap result = TechOutput.render(tool.key, first, second, selected, title);
                    try (FileOutputStream stream = new FileOutputStream(output.file)) {
                        // A false return from compress becomes an exception whose message ends up
                        // in the status line.
                        if (!result.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                            throw new IOException("图片保存失败");
                        }
                    } finally {
                        result.recycle();
                    }
                }
                finished(output.finish());
            } catch (Exception exception) {
                // output is null when draft itself threw, so there is nothing to discard.
                if (output != null) {
                    output.discard();
                }
                String message = exception.getMessage();
                activity.runOnUiThread(() -> failed(message == null ? "作品保存失败，请重试" : message));
            }
        }), this::failed);
    }

    /**
     * finished is called from the worker and posts its UI changes to the main thread. The preview
     * opens only if this editor is still the visible page, but the status is updated either way.
     */
    private void finished(TechOutput output) {
        activity.runOnUiThread(() -> {
            busy = false;
            submit.setEnabled(true);
            status.setText("已保存到我的作品");
            if (activity.visible() == this) {
                studio.preview(output);
            }
        });
    }

    /**
     * failed touches views directly, so every background caller posts it to the UI thread.
     */
    private void failed(String message) {
        busy = false;
        submit.setEnabled(true);
        status.setText(message);
    }
}
