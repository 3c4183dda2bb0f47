/*
 * The 科技 tab's root page. A header drawn from the studio display's header_image sits above tiles
 * that open the online tools (CreativeForm, FaceForm, NovelForm) and the local tools (TechEditor),
 * and rows that open the account's works (StudioShelfPage) and the works saved on this device.
 * Local works live in one folder per signed-in user, or a guest folder, under the app's files;
 * owner hands that folder to an editor, and preview shows one work with an export through
 * TechFiles.save. refreshLinks re-reads /profile/links for the page's service contact line.
 */
package com.org.aksm;

import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import gov.ambvt.axxuvc.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class TechPage extends ScrollView {
    /**
     * key names the tool's entry under settings.tools in /ai/display, which StudioDisplay reads, and
     * picks TechOutput.render's drawing; art is the bundled picture of its tile and the sample
     * TechEditor falls back to; ext is the file type of its local work.
     */
    enum Tool {
        POSTER("poster", R.drawable.studio_sample_poster, "png"),
        STYLE("style", R.drawable.studio_sample_poster, "png"),
        MOTION("motion", R.drawable.studio_sample_motion, "mp4"),
        COLLAGE("collage", R.drawable.studio_sample_motion, "png"),
        EDIT("edit", R.drawable.studio_sample_motion, "png"),
        VOICE("voice", R.drawable.ic_comment, "wav"),
        STORY("story", R.drawable.ic_comment, "txt"),
        FACE("face", R.drawable.profile_avatar, "png"),
        UNDRESS("undress", R.drawable.profile_avatar, "png");

        final String key;
        final int art;
        final String ext;

        Tool(String key, int art, String ext) { this.key = key; this.art = art; this.ext = ext; }
    }

    /** Receives the folder that holds the current account's local works. */
    interface Owner { void root(File folder); }

    private static final String[] ONLINE = {"AI生图", "图生视频", "AI换脸", "AI脱衣", "AI小说"};
    private static final Tool[] ONLINE_TOOLS = {Tool.POSTER, Tool.MOTION, Tool.FACE, Tool.UNDRESS, Tool.STORY};
    private static final String[] LOCAL = {"海报生图", "照片风格", "动态短片", "照片拼图", "构图裁切", "AI配音", "故事手稿"};
    private static final Tool[] LOCAL_TOOLS = {Tool.POSTER, Tool.STYLE, Tool.MOTION, Tool.COLLAGE, Tool.EDIT, Tool.VOICE, Tool.STORY};

    final MainActivity activity;
    private final TextView service;

    TechPage(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(0xff0b0b0d);
        LinearLayout page = activity.column();
        addView(page);

        // The header runs under the transparent status bar that MainActivity gives this page.
        FrameLayout header = new FrameLayout(activity);
        header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff2b2452, 0xff0b0b0d}));
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        header.addView(image, new FrameLayout.LayoutParams(-1, -1));
        TextView title = activity.text("AI 创作工坊", 24, 0xffffffff, true);
        activity.pad(title, 16, 14);
        header.addView(title, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.BOTTOM));
        page.addView(header, new LinearLayout.LayoutParams(-1, activity.dp(170)));

        LinearLayout body = activity.column();
        activity.pad(body, 14, 4);
        page.addView(body);
        section(activity, body, "在线创作");
        ImageView[] online = tiles(body, ONLINE, ONLINE_TOOLS, true);
        section(activity, body, "本机工具");
        tiles(body, LOCAL, LOCAL_TOOLS, false);
        section(activity, body, "作品");
        activity.menu(body, "我的作品", this::works);
        activity.menu(body, "本机作品", () -> worksLocal(this));
        service = activity.text("", 12, 0xffaaaaaf, false);
        body.addView(service);

        // Non-https images leave the bundled header and tile pictures in place.
        activity.studioDisplay.bind(this, () -> {
            activity.studioDisplay.image(image, activity.studioDisplay.header(), null);
            for (int i = 0; i < online.length; i++) {
                activity.studioDisplay.image(online[i], activity.studioDisplay.field(ONLINE_TOOLS[i], "example_image"), null);
            }
        });
    }

    /** Lays the tools out three to a row; each tile opens its form. */
    private ImageView[] tiles(LinearLayout parent, String[] titles, Tool[] tools, boolean online) {
        ImageView[] images = new ImageView[tools.length];
        LinearLayout row = null;
        for (int i = 0; i < tools.length; i++) {
            if (i % 3 == 0) {
                row = activity.row();
                parent.addView(row);
            }
            Tool tool = tools[i];
            String title = titles[i];
            LinearLayout tile = activity.column();
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setBackground(activity.shape(MainActivity.CARD, 9));
            activity.pad(tile, 6, 8);
            images[i] = new ImageView(activity);
            images[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            images[i].setImageResource(tool.art);
            tile.addView(images[i], new LinearLayout.LayoutParams(-1, activity.dp(64)));
            TextView label = activity.text(title, 13, 0xffffffff, false);
            label.setGravity(Gravity.CENTER);
            activity.pad(label, 0, 4);
            tile.addView(label);
            tile.setContentDescription(title);
            tile.setOnClickListener(view -> activity.push(online ? tool == Tool.FACE ? new FaceForm(this, title)
                    : tool == Tool.STORY ? new NovelForm(this, title) : new CreativeForm(this, tool, title)
                    : new TechEditor(this, tool, title)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.setMargins(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3));
            row.addView(tile, params);
        }
        // Empty cells keep the last row's tiles as wide as the others.
        for (int i = tools.length; i % 3 != 0; i++) row.addView(new View(activity), new LinearLayout.LayoutParams(0, 0, 1));
        return images;
    }

    /** A padded column with a back heading, the frame of TechEditor's form and of the works pages. */
    static LinearLayout sheet(MainActivity activity, String title) { return activity.account.page(title, true); }

    static void section(MainActivity activity, LinearLayout form, String title) {
        TextView label = activity.text(title, 15, 0xffffffff, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.topMargin = activity.dp(14);
        params.bottomMargin = activity.dp(6);
        form.addView(label, params);
    }

    void works() { activity.push(new StudioShelfPage(this)); }

    /**
     * Lists the saved local works, newest first, only if from, the page it was asked from, still
     * shows when the owner is known; a tap reopens one.
     */
    void worksLocal(View from) {
        owner(from, root -> {
            if (activity.visible() != from) return;
            LinearLayout sheet = sheet(activity, "本机作品");
            List<TechOutput> works = TechOutput.saved(root);
            if (works.isEmpty()) sheet.addView(activity.text("暂无本机作品", 14, 0xffaaaaaf, false));
            for (TechOutput work : works) activity.menu(sheet, work.title + "  ·  " + work.tool + "  ·  " + stamp(work), () -> preview(work));
            activity.push(activity.account.scroll(sheet));
        }, activity::toast);
    }

    /**
     * Logged out, works go to the guest folder at once; logged in, /auth/me names the user's
     * folder, and a failed or userless reply reaches failed instead.
     */
    void owner(View from, Owner ready, NativeApi.Failed failed) {
        File works = new File(from.getContext().getFilesDir(), "tech-works");
        if (activity.api.token.isEmpty()) { ready.root(folder(works, "guest")); return; }
        activity.api.get("/auth/me", data -> {
            JSONObject user = data.optJSONObject("user");
            if (user == null || user.optInt("id") <= 0) failed.receive("账号信息读取失败，请重试");
            else ready.root(folder(works, "user-" + user.optInt("id")));
        }, failed);
    }

    private static File folder(File works, String name) {
        File folder = new File(works, name);
        folder.mkdirs();
        return folder;
    }

    private static String stamp(TechOutput work) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(work.time));
    }

    /** Shows a saved work by its type and offers it to the system document creator. */
    void preview(TechOutput work) {
        LinearLayout sheet = sheet(activity, work.title);
        sheet.addView(activity.text(work.tool + "  ·  " + stamp(work), 12, 0xffaaaaaf, false));
        String name = work.file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String mime;
        if (ext.equals("png")) {
            mime = "image/png";
            ImageView image = new ImageView(activity);
            image.setAdjustViewBounds(true);
            image.setImageBitmap(BitmapFactory.decodeFile(work.file.getPath()));
            sheet.addView(image, new LinearLayout.LayoutParams(-1, -2));
        } else if (ext.equals("txt")) {
            mime = "text/plain";
            String text;
            try { text = new String(Files.readAllBytes(work.file.toPath()), StandardCharsets.UTF_8); }
            catch (IOException error) { text = "作品读取失败"; }
            sheet.addView(activity.text(text, 15, 0xffffffff, false));
        } else {
            mime = ext.equals("mp4") ? "video/mp4" : "audio/wav";
            VideoView player = new VideoView(activity);
            player.setVideoPath(work.file.getPath());
            player.setMediaController(new MediaController(activity));
            sheet.addView(player, new LinearLayout.LayoutParams(-1, activity.dp(ext.equals("mp4") ? 240 : 64)));
            sheet.addView(activity.button("播放", player::start));
        }
        TextView export = activity.button("导出到文件", () -> TechFiles.from(activity).save(work.file, work.title + "." + ext, mime));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = activity.dp(12);
        sheet.addView(export, params);
        activity.push(activity.account.scroll(sheet));
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshLinks();
    }

    void refreshLinks() {
        activity.api.get("/profile/links", links -> {
            String value = links.optString("customer_service").trim();
            service.setText(value.isEmpty() ? "" : "客服联系方式  " + value);
        }, ignored -> { });
    }
}
