/*
 * Shows a bottom-sheet dialog that lists one item's comments page by page and lets a signed-in
 * user post comments, reply to top-level comments and toggle likes. The constructor builds the
 * whole view tree once. open() shows the dialog and triggers load(true), and taps on the footer
 * fetch later pages. load, send and the like handler all call activity.api asynchronously, and
 * their callbacks restore state before checking whether the dialog is still showing. The fields
 * page, rendered, loading, refreshAfterLoad, sending and replyId link these flows: a reset asked
 * for during a load is deferred, and a published post triggers a reset reload.
 */
package com.org.aksm;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import gov.ambvt.axxuvc.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;

import org.json.JSONObject;

final class CommentSheet {
    // 评论正文每页加载条数。
    private static final int PAGE_SIZE = 20;

    /**
     * Palette shared by the sheet, input fields, dividers, primary and secondary text; ACCENT also
     * colours the send button and liked hearts.
     */
    private static final int PANEL = 0xFF1E1E1F;
    private static final int FIELD = 0xFF303032;
    private static final int LINE = 0xFF343436;
    private static final int TEXT = 0xFFF2F2F2;
    private static final int SUB = 0xFFA6A6AB;
    private static final int ACCENT = 0xFFFFC329;

    private final MainActivity activity;
    /**
     * id and episode choose which comments are fetched, while postEpisode is the episode sent when
     * posting, so reading and posting may target different episodes.
     */
    private final int id;
    private final int episode;
    private final int postEpisode;
    /**
     * Receives the displayed total after every successful page load.
     */
    private final IntConsumer count;
    private final Dialog dialog;
    private final FrameLayout root;
    private final LinearLayout sheet;
    private final TextView title;
    private final LinearLayout rows;
    private final ScrollView scroll;
    private final TextView more;
    private final LinearLayout replyBar;
    private final TextView recipient;
    private final EditText input;
    private final TextView submit;
    /**
     * Ids of top-level comments already drawn, so a thread returned again on a later page is
     * skipped; cleared on every reset.
     */
    private final Set<Integer> rendered = new HashSet<>();

    /**
     * Number of pages loaded so far; requests ask for page + 1, so 0 means nothing has loaded yet.
     */
    private int page;
    /**
     * loading blocks overlapping fetches, refreshAfterLoad remembers a reset that arrived during
     * one, and sending blocks double submission.
     */
    private boolean loading, sending, refreshAfterLoad;
    /**
     * parent_id for the next post; 0 means a top-level comment.
     */
    private int replyId;

    CommentSheet(MainActivity activity, int id, int episode, int postEpisode, IntConsumer count) {
        this.activity = activity;
        this.id = id;
        this.episode = episode;
        this.postEpisode = postEpisode;
        this.count = count;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        root = new FrameLayout(activity);
        // Taps outside the sheet dismiss; the sheet is clickable so taps inside it are consumed
        // instead of reaching root.
        root.setOnClickListener(view -> dialog.dismiss());
        sheet = activity.column();
        sheet.setClickable(true);
        // Lets open() and send() move focus onto the sheet and away from the EditText.
        sheet.setFocusableInTouchMode(true);
        GradientDrawable shape = activity.shape(PANEL, 0);
        int radius = activity.dp(17);
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded.
        shape.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        sheet.setBackground(shape);
        // Starts at 1 pixel tall; the layout listener sets the real height once root has a size.
        root.addView(sheet, new FrameLayout.LayoutParams(-1, 1, Gravity.BOTTOM));
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int availableHeight = bottom - top;
            // Skips passes where root's size is unchanged, so the relayout this listener causes
            // does not loop.
            if (availableHeight == oldBottom - oldTop && right - left == oldRight - oldLeft) return;
            // 65% of screen height, capped at root's height: on a 2400px screen the target is
            // 1560, but if the keyboard resizes root to 1200 the sheet shrinks to 1200.
            int target = Math.min(Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.65F),
                    availableHeight);
            FrameLayout.LayoutParams parameters =
                    (FrameLayout.LayoutParams) sheet.getLayoutParams();
            // Ignores the zero-size first pass and avoids re-requesting layout for an unchanged
            // height.
            if (target > 0 && target != parameters.height) {
                parameters.height = target;
                // Apply the height change only after this layout pass completes.
                sheet.post(() -> sheet.setLayoutParams(parameters));
            }
        });

        FrameLayout handle = new FrameLayout(activity);
        sheet.addView(handle, new LinearLayout.LayoutParams(-1, activity.dp(22)));
        View mark = new View(activity);
        mark.setBackground(activity.shape(0xFF535354, 2));
        handle.addView(mark, new FrameLayout.LayoutParams(activity.dp(30), activity.dp(3), Gravity.CENTER));
        // Dragging the handle moves the sheet down by the finger's travel, clamped at 0 so it
        // cannot rise; releasing beyond 64dp dismisses, otherwise it animates back, and a cancel
        // snaps back.
        handle.setOnTouchListener(new View.OnTouchListener() {
            // Raw screen Y is used because the sheet itself moves during the drag, which would
            // shift view-relative coordinates.
            float down;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        down = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        sheet.setTranslationY(Math.max(0, event.getRawY() - down));
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (sheet.getTranslationY() > activity.dp(64)) dialog.dismiss();
                        else sheet.animate().translationY(0).setDuration(120).start();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        sheet.setTranslationY(0);
                        return true;
                }
                return false;
            }
        });

        LinearLayout top = activity.row();
        activity.pad(top, 14, 0);
        // Replaced with the comment count after each successful load.
        title = activity.text("评论", 17, TEXT, true);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout close = new FrameLayout(activity);
        TextView closeText = activity.text("×", 20, SUB, false);
        closeText.setGravity(Gravity.CENTER);
        closeText.setIncludeFontPadding(false);
        closeText.setBackground(activity.shape(FIELD, 20));
        close.addView(closeText, new FrameLayout.LayoutParams(activity.dp(30), activity.dp(30), Gravity.CENTER));
        close.setContentDescription("关闭评论");
        close.setOnClickListener(view -> dialog.dismiss());
        top.addView(close, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
        sheet.addView(top);
        divider(sheet);

        scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(false);
        LinearLayout contentColumn = activity.column();
        rows = activity.column();
        contentColumn.addView(rows);
        // Footer that serves as the loading indicator, the load-more button and the retry button;
        // a tap always loads the next page without reset.
        more = activity.text("", 14, SUB, false);
        more.setGravity(Gravity.CENTER);
        more.setVisibility(View.GONE);
        more.setOnClickListener(view -> load(false));
        contentColumn.addView(more, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        scroll.addView(contentColumn);
        // Zero height with weight 1 gives the list whatever space the header, reply bar and
        // composer leave, keeping the composer at the bottom.
        sheet.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        divider(sheet);

        // Visible only while replyId is positive; its cancel action returns to posting a top-level
        // comment.
        replyBar = activity.row();
        activity.pad(replyBar, 16, 0);
        replyBar.setVisibility(View.GONE);
        recipient = activity.text("", 12, SUB, false);
        recipient.setSingleLine();
        recipient.setEllipsize(TextUtils.TruncateAt.END);
        replyBar.addView(recipient, new LinearLayout.LayoutParams(0, -2, 1));
        TextView cancel = activity.text("取消回复", 12, SUB, false);
        activity.pad(cancel, 5, 9);
        cancel.setOnClickListener(view -> setReply(0, ""));
        replyBar.addView(cancel);
        sheet.addView(replyBar);

        LinearLayout composer = activity.row();
        activity.pad(composer, 16, 10);
        input = new EditText(activity);
        input.setTextSize(15);
        input.setTextColor(TEXT);
        input.setHintTextColor(SUB);
        input.setHint("说点什么…");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMaxLines(3);
        input.setMinHeight(activity.dp(40));
        input.setBackground(activity.shape(FIELD, 10));
        activity.pad(input, 13, 7);
        // The filter caps typing at 300 characters; send() still rechecks the trimmed length.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
        composer.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        submit = activity.text("发送", 15, 0xFF18140C, true);
        submit.setGravity(Gravity.CENTER);
        submit.setBackground(activity.shape(ACCENT, 24));
        LinearLayout.LayoutParams sendParams =
                new LinearLayout.LayoutParams(activity.dp(71), activity.dp(40));
        sendParams.leftMargin = activity.dp(12);
        submit.setOnClickListener(view -> send());
        composer.addView(submit, sendParams);
        sheet.addView(composer);
        dialog.setContentView(root);
    }

    void open() {
        Window window = dialog.getWindow();
        // A transparent window background leaves only the rounded sheet drawn over the dim.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setNavigationBarColor(PANEL);
        window.setDimAmount(0.54F);
        // Keep the keyboard hidden on open and resize the content area when it shows.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(-1, -1);
        dialog.show();
        // Re-apply the full-screen size after the dialog is shown.
        window.setLayout(-1, -1);
        // Focus goes to the sheet rather than the EditText so the keyboard stays hidden on open.
        sheet.requestFocus();
        load(true);
    }

    /**
     * Adds a 1-pixel line, used between header sections and after each comment thread.
     */
    private void divider(LinearLayout parent) {
        View line = new View(activity);
        line.setBackgroundColor(LINE);
        parent.addView(line, new LinearLayout.LayoutParams(-1, 1));
    }

    /**
     * reset=true restarts from the first page, clearing rows, the dedup set and scroll; false
     * appends the next page. During a request, a reset is stored in refreshAfterLoad and replayed
     * when the response arrives, while a non-reset call is dropped.
     */
    private void load(boolean reset) {
        if (loading) {
            if (reset) refreshAfterLoad = true;
            return;
        }
        if (reset) {
            page = 0;
            rendered.clear();
            rows.removeAllViews();
            scroll.scrollTo(0, 0);
        }
        loading = true;
        more.setText("正在加载…");
        more.setEnabled(false);
        more.setVisibility(View.VISIBLE);
        // page only increases on success, so a failed page is requested again with the same
        // number.
        activity.api.get("/comments/" + id + "?ep=" + episode + "&size=" + PAGE_SIZE + "&page=" + (page + 1),
                response -> {
            // Cleared before the isShowing check so a later load is never blocked.
            loading = false;
            // The user may close quickly while the network is still returning.
            if (!dialog.isShowing()) return;
            // A reset was requested while this page was loading, so its data is dropped and
            // loading starts over.
            if (refreshAfterLoad) {
                refreshAfterLoad = false;
                load(true);
                return;
            }
            page++;
            int raw = response.optInt("total");
            // The displayed total falls back to the raw total when display_total is absent.
            int visible = response.optInt("display_total", raw);
            title.setText(visible + " 条评论");
            title.setContentDescription((episode == 0 ? "全剧评论" : "第 " + episode + " 集评论") +
                    "，共 " + visible + " 条");
            count.accept(visible);
            List<JSONObject> comments = NativeApi.items(response, "items");
            // Placeholder only on the first page; its text tells counted comments with no
            // displayable body apart from no comments at all.
            if (page == 1 && comments.isEmpty()) {
                TextView empty = activity.text(visible > 0 ? "暂无可展示的评论正文" : "还没有评论",
                        14, SUB, false);
                empty.setGravity(Gravity.CENTER);
                activity.pad(empty, 16, 44);
                rows.addView(empty);
            }
            for (JSONObject comment : comments) {
                // Set.add returns false for an id already drawn, skipping that thread and its
                // replies; comments without an id all read as 0, so only the first is kept.
                if (!rendered.add(comment.optInt("id"))) continue;
                append(comment, false);
                // Replies follow their parent, indented, and are not deduplicated.
                for (JSONObject reply : NativeApi.items(comment, "replies")) {
                    append(reply, true);
                }
                divider(rows);
            }
            more.setText("加载更多");
            more.setEnabled(true);
            // 接口未给出 has_more 时，按本页条数与总数推断是否还有下一页。
            int displayedTotal = response.optBoolean("source_available") ? visible : raw;
            // With PAGE_SIZE 20, after page 2 (40 shown) and a total of 45, a full page gives 40 <
            // 45 and keeps the footer; a 15-item page hides it whatever the total.
            boolean fallbackHasMore = comments.size() == PAGE_SIZE && page * PAGE_SIZE < displayedTotal;
            // A server-sent has_more always overrides the inference.
            more.setVisibility(response.optBoolean("has_more", fallbackHasMore) ?
                    View.VISIBLE : View.GONE);
        }, message -> {
            // page is not advanced, so the retry footer requests the same page again.
            loading = false;
            if (!dialog.isShowing()) return;
            if (refreshAfterLoad) {
                refreshAfterLoad = false;
                load(true);
                return;
            }
            more.setEnabled(true);
            more.setText("重新加载");
            activity.toast(message);
        });
    }

    /**
     * Builds one row for a comment or reply: avatar, name, content, time, a reply action only on
     * top-level comments, and a like column. Replies get deeper indentation and smaller sizes; a
     * blank nickname becomes a fixed fallback name.
     */
    private void append(JSONObject comment, boolean isReply) {
        String nickname = comment.optString("nickname").trim();
        if (nickname.isEmpty()) nickname = "匿名";
        LinearLayout row = activity.row();
        row.setGravity(Gravity.TOP);
        row.setPadding(activity.dp(isReply ? 54 : 14), activity.dp(isReply ? 6 : 16),
                activity.dp(8), activity.dp(isReply ? 10 : 9));
        AccountAvatar avatar = new AccountAvatar(activity);
        // 未知的头像 key 退回按昵称哈希选取。
        String requestedAvatar = comment.optString("avatar_key");
        // floorMod keeps the index non-negative for negative hash codes, and the same nickname
        // always maps to the same key.
        String avatarKey = Arrays.asList(AccountAvatar.KEYS).contains(requestedAvatar)
                ? requestedAvatar
                : AccountAvatar.KEYS[Math.floorMod(nickname.hashCode(), AccountAvatar.KEYS.length)];
        avatar.setKey(avatarKey);
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int avatarSize = activity.dp(isReply ? 26 : 34);
        row.addView(avatar, new LinearLayout.LayoutParams(avatarSize, avatarSize));
        LinearLayout body = activity.column();
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(0, -2, 1);
        bodyParams.leftMargin = activity.dp(10);
        row.addView(body, bodyParams);
        TextView name = activity.text(nickname, isReply ? 12 : 13, SUB, false);
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(name);
        TextView content = activity.text(comment.optString("content"), isReply ? 14 : 16, TEXT, false);
        content.setLineSpacing(activity.dp(2), 1);
        content.setPadding(0, activity.dp(4), 0, 0);
        body.addView(content);
        LinearLayout meta = activity.row();
        TextView time = activity.text(comment.optString("time"), 12, SUB, false);
        meta.addView(time);
        if (!isReply) {
            TextView reply = activity.text("回复", 12, SUB, false);
            activity.pad(reply, 10, 7);
            reply.setContentDescription("回复 " + nickname);
            // Copied because nickname is reassigned above and so cannot be captured by the lambda.
            String recipientName = nickname;
            // Requires sign-in, targets this comment as the parent, then focuses the input and
            // asks for the keyboard.
            reply.setOnClickListener(view -> {
                if (!loggedIn()) return;
                setReply(comment.optInt("id"), recipientName);
                input.requestFocus();
                keyboard().showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            });
            meta.addView(reply);
        } else {
            time.setPadding(0, activity.dp(5), 0, 0);
        }
        body.addView(meta);
        LinearLayout like = activity.column();
        like.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        ImageView heart = new ImageView(activity);
        heart.setImageResource(R.drawable.ic_like);
        TextView likes = activity.text("", 11, SUB, false);
        likes.setPadding(0, activity.dp(2), 0, 0);
        like.addView(heart, new LinearLayout.LayoutParams(activity.dp(18), activity.dp(18)));
        like.addView(likes);
        renderLike(like, heart, likes, comment.optBoolean("liked"), comment.optInt("likes"));
        // Sends the opposite of the selected state and disables the control until the reply
        // arrives so taps cannot stack; the view is redrawn from the server's liked and likes, and
        // is left unchanged on failure.
        like.setOnClickListener(view -> {
            if (!loggedIn()) return;
            like.setEnabled(false);
            activity.api.send("POST", "/comment/like", NativeApi.body(
                    "comment_id", comment.optInt("id"), "liked", !like.isSelected()), saved -> {
                like.setEnabled(true);
                renderLike(like, heart, likes, saved.optBoolean("liked"), saved.optInt("likes"));
            }, message -> {
                like.setEnabled(true);
                activity.toast(message);
            });
        });
        row.addView(like, new LinearLayout.LayoutParams(activity.dp(43), activity.dp(44)));
        rows.addView(row);
    }

    /**
     * The container's selected flag stores the current liked state, which the like handler reads
     * to choose what to send.
     */
    private void renderLike(View container, ImageView icon, TextView text, boolean liked, int value) {
        icon.setColorFilter(liked ? ACCENT : 0xFF959598);
        text.setTextColor(liked ? ACCENT : SUB);
        text.setText(String.valueOf(value));
        container.setSelected(liked);
        container.setContentDescription((liked ? "取消点赞" : "点赞") + "，" + value + " 赞");
    }

    /**
     * An empty token means signed out: the sheet closes and sign-in is started through
     * activity.account; callers must stop when this returns false.
     */
    private boolean loggedIn() {
        if (!activity.api.token.isEmpty()) return true;
        dialog.dismiss();
        activity.account.auth(false);
        return false;
    }

    private InputMethodManager keyboard() {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * replyTo 0 clears the reply target; the recipient text is still set, but the bar is hidden.
     */
    private void setReply(int replyTo, String nickname) {
        replyId = replyTo;
        replyBar.setVisibility(replyTo > 0 ? View.VISIBLE : View.GONE);
        recipient.setText("回复 " + nickname);
        input.setHint(replyTo > 0 ? "回复 " + nickname + "…" : "说点什么…");
    }

    private void send() {
        if (sending || !loggedIn()) return;
        String text = input.getText().toString().trim();
        // Length is checked after trimming, so "  a  " counts as 1 and is rejected.
        if (text.length() < 2 || text.length() > 300) {
            activity.toast("请输入 2 至 300 字");
            return;
        }
        sending = true;
        submit.setEnabled(false);
        activity.api.send("POST", "/comments/" + id, NativeApi.body(
                "ep", postEpisode, "parent_id", replyId, "content", text), response -> {
            // Flags are reset before the isShowing check so the submit button is re-enabled even
            // after the sheet was closed.
            sending = false;
            submit.setEnabled(true);
            if (!dialog.isShowing()) return;
            input.setText("");
            setReply(0, "");
            keyboard().hideSoftInputFromWindow(input.getWindowToken(), 0);
            sheet.requestFocus();
            // A post held for review only shows a notice; the list is reloaded from the first page
            // only when the post is published.
            boolean needsReview = response.optBoolean("pending");
            activity.toast(needsReview ? "评论已提交审核" : "评论已发布");
            if (!needsReview) load(true);
        }, message -> {
            sending = false;
            submit.setEnabled(true);
            activity.toast(message);
        });
    }

}
