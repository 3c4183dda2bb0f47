/*
 * Shows a vertical, swipeable video page that plays the episodes of one title, or, when built
 * without a title, a paged feed of titles. The flow runs from wake to either fetchFeed and
 * selectFilm or straight to loadDetail, then through a stream grant (PreviewGrant or authorize) to
 * prepareGranted and prepare, which builds the ExoPlayer. Swipes animate through settle, which
 * calls move, and move picks the adjacent film or episode. The counters epoch, feedEpoch and
 * socialEpoch are bumped whenever the selection changes, so late network responses see a mismatch
 * and are dropped. While the page is active, the tick runnable refreshes the controls every 450
 * ms.
 */
package com.org.aksm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import gov.ambvt.axxuvc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONObject;

final class WatchPage extends FrameLayout {
    final MainActivity activity;

    /**
     * Id of the film that was showing when an append fetch was asked for in order to advance. If
     * that film is still selected when the page arrives, the first new item is selected. -1 means
     * no advance is pending.
     */
    int advanceFrom = -1;

    /**
     * Feed titles gathered across every page fetched so far; emptied only by resetFeed.
     */
    final List<JSONObject> films = new ArrayList<>();

    /**
     * True when the constructor received a null film; it fixes the mode for the page's whole life.
     */
    final boolean feed;

    JSONObject film;

    /**
     * Episodes of the current film, sorted by their "ep" number in loadDetail.
     */
    List<JSONObject> eps = new ArrayList<>();

    /**
     * Video object from the last successful detail load; null until one arrives and after
     * clearSelection.
     */
    JSONObject detail;

    /**
     * Position of film within films; used only in feed mode.
     */
    int index;

    /**
     * Episode number as stored in "ep", not a list position; epIndex maps it to a position in eps.
     */
    int ep;

    /**
     * Selected tab: 0 and 1 index into streams, and 2 uses the recommendations endpoint.
     */
    int channel = 2;

    /**
     * Number of feed pages loaded; the next request asks for page listPage + 1.
     */
    int listPage;

    /**
     * How many feed items can exist. Comparing films.size() < total decides whether another page
     * may be fetched.
     */
    int total;

    /**
     * True between wake and sleep; the tick and every async callback check it first.
     */
    boolean active;

    /**
     * Playback generation, raised by loadDetail, authorize, selectEpisode, resetFeed and sleep, so
     * that current() rejects responses meant for an older request.
     */
    int epoch;

    /**
     * Playback position in milliseconds, kept while no player exists and used as the start
     * position in prepare.
     */
    long position;

    /**
     * Set while the seek bar is being touched, so tickDisplay does not move the thumb under the
     * finger.
     */
    boolean dragging;

    /**
     * Pause that the user asked for; it sets playWhenReady in prepare and blocks autoplay of the
     * next episode.
     */
    boolean paused;

    /**
     * Marks that the mid-roll ad was already requested for this episode; clearSelection and
     * selectEpisode reset it.
     */
    boolean adSeen;

    boolean expanded;

    /**
     * Video width divided by height, updated when the player reports a size; placeFull uses it to
     * find the bottom edge of the video.
     */
    float aspect = 16 / 9f;

    ExoPlayer player;

    /**
     * Set only while the ad dialog is showing; cleared by its dismiss listener.
     */
    ExoPlayer adPlayer;

    /**
     * Pending 25-second slow-loading notice; at most one is posted at a time.
     */
    Runnable playbackTimeout;

    Dialog adDialog;

    /**
     * Running settle animation. A touch that starts while it is non-null is ignored, and its end
     * listener does nothing unless slide still points to it.
     */
    ValueAnimator slide;

    /**
     * Current vertical drag offset in pixels that is applied to the page stack.
     */
    float offset;

    /**
     * Generation for feed fetches; a response whose generation no longer matches is dropped.
     */
    int feedEpoch;

    /**
     * Generation for like, comment and favourite responses, raised whenever the selection or
     * episode changes.
     */
    int socialEpoch;

    /**
     * Keeps to one feed request at a time; cleared on response, error, reset or sleep.
     */
    boolean feedLoading;

    /**
     * media is the absolute stream URL of the granted episode, empty when there is none; a mode of
     * "hls" makes prepare set the HLS MIME type.
     */
    String media = "", mode = "";

    /**
     * elapsedRealtime value of the last periodic progress save.
     */
    long lastSave;

    /**
     * likeReady turns true once the like state for the current selection has arrived; like and
     * favorite wait for it. The busy flags stop overlapping requests.
     */
    boolean likeReady, likeBusy, starBusy, liked, starred;

    /**
     * Query paths for tabs 0 and 1; fetchFeed appends the page number.
     */
    final String[] streams = {
            "/catalog?size=20&sort=new",
            "/catalog?size=20&q=" + Uri.encode("漫剧")
    };

    /**
     * next_cursor from the last recommendations page; empty before the first page and once the
     * list is used up.
     */
    String recommendationCursor = "";

    /**
     * Random seed sent with every recommendations page, so that the pages of one shuffle share one
     * order.
     */
    int recommendationSeed;

    /**
     * Id of the first item of the previous shuffle, read from preferences and sent as "previous".
     */
    int previousOpening;

    /**
     * Holds the player surface and its poster. It moves with the drag while the neighbour posters
     * sit one page height above and below.
     */
    final FrameLayout currentPage;

    /**
     * Cover of neighbor(-1), revealed when dragging down.
     */
    final ImageView previousPoster;

    /**
     * Cover of neighbor(1), revealed when dragging up.
     */
    final ImageView nextPoster;

    final PlayerView screen;

    final TextView title;

    /**
     * Fullscreen button, placed just under the video by placeFull; hidden in feed mode.
     */
    final TextView full;

    /**
     * Cover laid over the video until the first frame renders; shown again on release and on
     * playback errors.
     */
    final ImageView poster;

    /**
     * Header row whose contents header() rebuilds.
     */
    final LinearLayout top;

    final LinearLayout actions;

    /**
     * Label of the like item. color() reaches the icon next to it through the parent layout, so
     * these labels must stay inside the items built by action().
     */
    final TextView like;

    final TextView comment;

    final TextView favorite;

    final LinearLayout bottom;

    final TextView description;

    final TextView tags;

    final TextView episodes;

    final LinearLayout controls;

    final LinearLayout meta;

    final TextView play;

    final TextView clock;

    /**
     * Status line that doubles as a retry button; it is clickable only when info was called with
     * retry set.
     */
    final TextView message;

    /**
     * Progress is kept in thousandths of the duration (max 1000).
     */
    final SeekBar seek;

    // Periodic UI refresh; also saves progress every 15 s and triggers the mid-roll ad.
    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Returns without rescheduling, so sleep's removeCallbacks together with this check
            // stops the loop.
            if (!active) return;
            tickDisplay();
            if (player != null && player.isPlaying()) {
                position = player.getCurrentPosition();
                long now = SystemClock.elapsedRealtime();
                // Saves progress at most once every 15 s of wall time while playing, so a crash
                // loses little resume position.
                if (now - lastSave > 15000) { lastSave = now; saveProgress(); }
                // The ad position comes from the "at" setting in seconds (default 30). advert sets
                // adSeen at once, so the ad is asked for only once per episode.
                if (!adSeen && activity.ads.optBoolean("enabled")
                        && position >= activity.ads.optInt("at", 30) * 1000L) advert();
            }
            // Reposts itself roughly twice a second; wake starts the loop once, and the active
            // guard there keeps a second loop from starting.
            postDelayed(this, 450);
        }
    };

    /**
     * When film is null the page runs as a feed. ep and position are the resume point for a single
     * film.
     */
    WatchPage(MainActivity activity, JSONObject film, int ep, long position) {
        super(activity);
        this.activity = activity;
        this.film = film;
        feed = film == null;
        this.ep = ep;
        this.position = position;
        setBackgroundColor(Color.BLACK);

        // Add order sets the stacking: the neighbour posters sit under currentPage, the tap layer
        // sits over the video, and the controls added later sit over the tap layer.
        previousPoster = posterView();
        nextPoster = posterView();
        addView(previousPoster, new LayoutParams(-1, -1));
        addView(nextPoster, new LayoutParams(-1, -1));

        currentPage = new FrameLayout(activity);
        currentPage.setBackgroundColor(Color.BLACK);
        addView(currentPage, new LayoutParams(-1, -1));

        // Inflated against currentPage only for its layout params; it is attached on the next
        // line.
        screen = (PlayerView) LayoutInflater.from(activity).inflate(R.layout.watch_player, currentPage, false);
        screen.setUseController(false);
        screen.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        currentPage.addView(screen, new LayoutParams(-1, -1));
        poster = posterView();
        currentPage.addView(poster, new LayoutParams(-1, -1));

        // Transparent full-size layer that turns taps into play and pause and vertical drags into
        // page swipes.
        View tap = new View(activity);
        tap.setContentDescription("视频，点按暂停或播放，上下滑动切换");
        tap.setOnClickListener(v -> toggle());
        tap.setOnTouchListener(new OnTouchListener() {
            float x, y;
            boolean swiping, ignore;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    x = event.getX(); y = event.getY(); swiping = false;
                    // A gesture that begins while a settle animation is running is ignored until
                    // the next ACTION_DOWN.
                    ignore = slide != null;
                    return true;
                }
                if (ignore) return true;
                float dy = event.getY() - y, dx = event.getX() - x;
                // Swiping is off in landscape. A drag counts as a swipe once it passes 8 dp
                // vertically and is more vertical than horizontal.
                if (action == MotionEvent.ACTION_MOVE && !activity.landscape) {
                    if (!swiping && Math.abs(dy) > activity.dp(8) && Math.abs(dy) > Math.abs(dx)) swiping = true;
                    if (swiping) {
                        // Resist dragging toward a side with no neighbouring page.
                        if (neighbor(dy < 0 ? 1 : -1) == null) dy *= .16f;
                        // Clamped to one page height either way. With no next neighbour, an upward
                        // drag of 100 px moves the pages only 16 px.
                        positionPages(Math.max(-getHeight(), Math.min(getHeight(), dy)));
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    if (swiping) {
                        // Dragging up (negative dy) means going forward (1), and dragging down
                        // means going back (-1).
                        int direction = dy < 0 ? 1 : -1;
                        // Commits only past 42 dp and only when a neighbour exists; otherwise the
                        // page springs back.
                        if (Math.abs(dy) > activity.dp(42) && neighbor(direction) != null) settle(direction);
                        else {
                            settle(0);
                            // A hard pull up at the end of a feed that has more items asks for an
                            // append. fetchFeed records advanceFrom, so the new item is selected
                            // when it arrives.
                            if (Math.abs(dy) > activity.dp(42) && feed && direction > 0
                                    && index + 1 >= films.size() && films.size() < total) fetchFeed(true);
                        }
                    } else if (Math.abs(dy) < activity.dp(12) && Math.abs(dx) < activity.dp(12)) v.performClick();
                } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
                    // A cancel or a second finger snaps back and ignores the rest of the gesture.
                    if (swiping) settle(0);
                    ignore = true;
                }
                return true;
            }
        });
        addView(tap, new LayoutParams(-1, -1));

        top = activity.row();
        top.setGravity(Gravity.CENTER);
        activity.pad(top, 8, 5);
        addView(top, new LayoutParams(-1, activity.dp(48), Gravity.TOP));

        actions = activity.column();
        actions.setGravity(Gravity.CENTER_HORIZONTAL);
        like = action(R.drawable.ic_like, "点赞", this::like);
        comment = action(R.drawable.ic_comment, "评论", this::comments);
        favorite = action(R.drawable.ic_favorite, "收藏", this::favorite);
        action(R.drawable.ic_share, "分享", () -> activity.account.invite(true));
        // The action column is pinned to the bottom end, 78 dp up, so it clears the bottom panel.
        LayoutParams actionParams = new LayoutParams(activity.dp(48), ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.BOTTOM);
        actionParams.bottomMargin = activity.dp(78); actionParams.rightMargin = activity.dp(2);
        addView(actions, actionParams);

        full = activity.button("⛶  全屏观看", () -> fullscreen(true));
        full.setTextSize(12);
        activity.pad(full, 12, 4);
        full.setBackground(activity.shape(0xd51b1b20, 18));
        addView(full, new LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP));

        message = activity.button("", this::retry);
        activity.pad(message, 14, 8);
        message.setVisibility(GONE);
        addView(message, new LayoutParams(-2, -2, Gravity.CENTER));

        bottom = activity.column();
        activity.pad(bottom, 12, 0);
        // A transparent-to-dark gradient keeps the white text readable over the video.
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00080808, 0xC5090909}));

        meta = activity.column();
        title = activity.text("", 16, Color.WHITE, true);
        description = activity.text("", 12, 0xffdadade, false);
        description.setEllipsize(TextUtils.TruncateAt.END);
        // Tapping the description switches between one line and six and re-renders the "展开"/"收起"
        // prefix.
        description.setOnClickListener(v -> { expanded = !expanded; render(); });
        tags = activity.text("", 11, 0xffbbbbc2, false);
        meta.setPadding(0, 0, activity.dp(48), 0);
        meta.addView(title); meta.addView(description); meta.addView(tags);
        bottom.addView(meta);

        // In feed mode this opens the full drama page; for a single film it opens the episode
        // picker.
        episodes = activity.button("", () -> { if (feed) openFilm(); else picker(); });
        episodes.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        episodes.setTextSize(13);
        activity.pad(episodes, 10, 5);
        bottom.addView(episodes);

        controls = activity.row();
        play = activity.text("Ⅱ", 16, Color.WHITE, true);
        play.setContentDescription("暂停或继续");
        play.setGravity(Gravity.CENTER);
        play.setOnClickListener(v -> toggle());
        controls.addView(play, new LinearLayout.LayoutParams(activity.dp(40), -1));
        seek = new SeekBar(activity);
        seek.setMax(1000);
        seek.setContentDescription("播放进度");
        seek.setProgressTintList(ColorStateList.valueOf(0xffffcf31));
        seek.setThumbTintList(ColorStateList.valueOf(-1));
        controls.addView(seek, new LinearLayout.LayoutParams(0, -1, 1));
        clock = activity.text("0:00", 10, Color.WHITE, false);
        controls.addView(clock);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
            }

            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean user) {
                // Shows the time under the thumb while dragging. For example, a duration of 600000
                // ms at progress 250 shows 2:30. A negative (unknown) duration is clamped to 0.
                if (user && player != null)
                    clock.setText(time(Math.max(0, player.getDuration()) * value / 1000));
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Seeks only when the duration is known, then clears dragging before refreshing so
                // the thumb follows playback again.
                if (player != null && player.getDuration() > 0)
                    player.seekTo(player.getDuration() * bar.getProgress() / 1000);
                dragging = false;
                tickDisplay();
            }
        });
        bottom.addView(controls, new LinearLayout.LayoutParams(-1, activity.dp(32)));
        addView(bottom, new LayoutParams(-1, -2, Gravity.BOTTOM));

        // A feed page starts a fresh shuffle because channel defaults to the recommendations tab.
        if (feed) full.setVisibility(GONE);
        if (feed) newRecommendations();
        header(); render();
        bindPosters();
        // A new size changes both the fullscreen button's spot and the neighbour posters' offsets
        // of one page height.
        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            placeFull(); positionPages(offset);
        });
    }
    ImageView posterView() {
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(Color.BLACK);
        image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    /**
     * Returns what a swipe in the given direction would show. In feed mode it is the adjacent
     * film. For a single film it is the same film, returned only when the adjacent episode is
     * playable, so a non-null result serves purely as "a swipe is possible".
     */
    JSONObject neighbor(int direction) {
        if (feed) {
            int target = index + direction;
            return target >= 0 && target < films.size() ? films.get(target) : null;
        }
        int current = epIndex(), target = current + direction;
        return current < 0 || target < 0 || target >= eps.size() || !eps.get(target).optBoolean("playable")
                ? null : film;
    }

    /**
     * Leaves the feed for the full drama page at the current episode (at least 1), carrying the
     * live player position when a player exists.
     */
    void openFilm() {
        if (film == null || activity.landscape) return;
        activity.openDrama(film, Math.max(1, ep), player == null ? position : player.getCurrentPosition());
    }

    /**
     * Refreshes all three covers; call it whenever film, films or the episode list changes, since
     * the neighbours depend on them.
     */
    void bindPosters() {
        activity.api.cover(poster, film);
        activity.api.cover(previousPoster, neighbor(-1));
        activity.api.cover(nextPoster, neighbor(1));
    }

    /**
     * Moves the stack as one piece. The fullscreen button fades over the first 55 dp of drag: at
     * 27.5 dp its alpha is 0.5.
     */
    void positionPages(float value) {
        offset = value;
        currentPage.setTranslationY(value);
        previousPoster.setTranslationY(value - getHeight());
        nextPoster.setTranslationY(value + getHeight());
        actions.setTranslationY(value);
        bottom.setTranslationY(value);
        message.setTranslationY(value);
        full.setAlpha(Math.max(0, 1 - Math.abs(value) / Math.max(1, activity.dp(55))));
    }

    void resetSwipe() {
        if (slide != null) {
            // slide is cleared before cancel, because cancel still runs onAnimationEnd, and the
            // mismatch there stops a stale move.
            ValueAnimator old = slide; slide = null; old.cancel();
        }
        positionPages(0);
    }

    /**
     * Animates the offset to -direction times the height: 1 slides the page up out of view, 0
     * returns it. Once it ends, move switches the content and the offset snaps back to 0, so the
     * new content sits where the neighbour poster was.
     */
    void settle(int direction) {
        float target = -direction * getHeight();
        ValueAnimator animation = ValueAnimator.ofFloat(offset, target);
        slide = animation;
        animation.setDuration(180);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.addUpdateListener(value -> positionPages((Float) value.getAnimatedValue()));
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator value) {
                if (slide != animation) return;
                slide = null;
                // Skipped after sleep, so a swipe that finishes while inactive does not start a
                // new selection.
                if (active && direction != 0) move(direction);
                positionPages(0);
            }
        });
        animation.start();
    }

    /**
     * Builds one icon-over-label item in the action column and returns its label, so the caller
     * can change the text later.
     */
    TextView action(int icon, String label, Runnable run) {
        LinearLayout item = activity.column();
        item.setGravity(Gravity.CENTER);
        ImageView image = new ImageView(activity);
        image.setImageResource(icon);
        image.setColorFilter(Color.WHITE);
        TextView text = activity.text(label, 10, Color.WHITE, false);
        text.setGravity(Gravity.CENTER);
        item.addView(image, new LinearLayout.LayoutParams(activity.dp(28), activity.dp(28)));
        item.addView(text);
        item.setContentDescription(label);
        item.setOnClickListener(view -> run.run());
        actions.addView(item, new LinearLayout.LayoutParams(-1, activity.dp(54)));
        return text;
    }

    /**
     * Landscape or single-film mode shows a back button and the episode number. A portrait feed
     * shows the three tabs centred between two weighted spacers. Search appears only in portrait.
     */
    void header() {
        top.removeAllViews();
        if (activity.landscape || !feed) {
            TextView back = activity.button("‹  返回", activity::onBackPressed);
            back.setBackgroundColor(Color.TRANSPARENT);
            top.addView(back);
            top.addView(activity.text("第 " + ep + " 集", 16, Color.WHITE, true),
                    new LinearLayout.LayoutParams(0, -2, 1));
        } else {
            top.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
            String[] names = {"短剧", "漫剧", "推荐"};
            for (int i = 0; i < 3; i++) {
                int item = i;
                TextView tab = activity.text(names[i], 17, i == channel ? 0xffffcf31 : -1, i == channel);
                activity.pad(tab, 9, 6);
                tab.setOnClickListener(view -> {
                    // The recommendation tab reshuffles even when already selected.
                    if (channel == item && item != 2) return;
                    channel = item;
                    resetFeed();
                });
                top.addView(tab);
            }
            top.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        }
        if (!activity.landscape) {
            TextView search = activity.button("⌕", activity::search);
            search.setTextSize(24);
            search.setBackgroundColor(Color.TRANSPARENT);
            search.setContentDescription("搜索");
            activity.pad(search, 8, 0);
            top.addView(search);
        }
    }

    /**
     * Cancels any swipe first, because the layout changes size. placeFull is posted so that it
     * measures after relayout.
     */
    void fullscreen(boolean enable) {
        resetSwipe();
        activity.full(enable);
        header();
        actions.setVisibility(enable ? GONE : VISIBLE);
        meta.setVisibility(enable ? GONE : VISIBLE);
        episodes.setVisibility(enable ? GONE : VISIBLE);
        full.setVisibility(enable ? GONE : VISIBLE);
        post(this::placeFull);
    }

    /**
     * Puts the fullscreen button just below the letterboxed video. Example: 2000 px tall, 1080 px
     * wide, 16:9 video gives a video height of 608 and videoBottom = (2000 + 608) / 2 = 1304. The
     * button goes 4 dp below that, but no lower than 32 dp above the bottom panel and no higher
     * than 50 dp.
     */
    void placeFull() {
        if (feed || activity.landscape || getHeight() == 0) return;
        int videoBottom = (getHeight() + Math.min(getHeight(), Math.round(getWidth() / aspect))) / 2;
        int target = Math.min(videoBottom + activity.dp(4), getHeight() - bottom.getHeight() - activity.dp(32));
        full.setTranslationY(Math.max(activity.dp(50), target));
    }
    /**
     * 0 when no film is selected; callers treat 0 or less as "nothing to save or query".
     */
    int id() {
        return film == null ? 0 : film.optInt("id");
    }

    /**
     * Linear search by episode number; -1 when ep is not in the list, including while eps is
     * empty.
     */
    int epIndex() {
        for (int i = 0; i < eps.size(); i++) if (eps.get(i).optInt("ep") == ep) return i;
        return -1;
    }

    /**
     * Runs only on the inactive-to-active change; a feed with no film yet fetches the list,
     * otherwise the detail loads.
     */
    void wake() {
        if (active) return;
        active = true;
        tick.run();
        if (film == null) fetchFeed(false);
        else loadDetail();
    }

    /**
     * Raises every generation so in-flight responses are dropped, dismisses an ad that is showing,
     * and releases the player after saving progress.
     */
    void sleep() {
        if (!active) return;
        active = false;
        epoch++;
        feedEpoch++;
        socialEpoch++;
        feedLoading = false;
        advanceFrom = -1;
        resetSwipe();
        removeCallbacks(tick);
        if (adDialog != null) adDialog.dismiss();
        release(true);
    }

    /**
     * Reads the position from the player only when it is not idle, so a player that never prepared
     * does not overwrite the stored resume point. The poster is shown again in every case.
     */
    void release(boolean save) {
        clearTimeout();
        poster.setVisibility(VISIBLE);
        if (player == null) return;
        if (player.getPlaybackState() != Player.STATE_IDLE) position = player.getCurrentPosition();
        if (save) saveProgress();
        screen.setPlayer(null);
        player.release();
        player = null;
        setKeepScreenOn(false);
    }

    /**
     * Skipped with no login token, no position or no film id. The position is sent in whole
     * seconds, and both the reply and any error are ignored.
     */
    void saveProgress() {
        if (position <= 0 || activity.api.token.isEmpty() || id() <= 0) return;
        activity.api.send("POST", "/progress", NativeApi.body(
                "video_id", id(), "ep", ep, "position", position / 1000), ignored -> {}, error -> {});
    }

    /**
     * Used when switching tabs: everything tied to the old list is released and invalidated before
     * the first page of the new channel is fetched.
     */
    void resetFeed() {
        resetSwipe();
        release(true);
        epoch++;
        feedEpoch++;
        feedLoading = false;
        films.clear();
        listPage = 0;
        total = 0;
        film = null;
        if (channel == 2) newRecommendations();
        clearSelection();
        bindPosters();
        header();
        render();
        fetchFeed(false);
    }

    /**
     * New seed and empty cursor for a fresh shuffle; the saved opening id lets the server learn
     * the previous shuffle's first item.
     */
    void newRecommendations() {
        recommendationSeed = ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE);
        previousOpening = activity.getPreferences(Context.MODE_PRIVATE).getInt("recommendation_opening", 0);
        recommendationCursor = "";
    }

    /**
     * Resets all per-selection state. Raising socialEpoch stops the old film's like counts from
     * landing on the new one.
     */
    void clearSelection() {
        media = "";
        detail = null;
        eps = new ArrayList<>();
        position = 0;
        paused = false;
        adSeen = false;
        expanded = false;
        aspect = 16 / 9f;
        socialEpoch++;
        likeReady = false;
        liked = starred = false;
        advanceFrom = -1;
        like.setText("点赞");
        comment.setText("评论");
        favorite.setText("收藏");
        color(like, false);
        color(favorite, false);
    }

    void fetchFeed(boolean append) {
        // Recorded before the feedLoading check, so a request to advance made while a fetch is
        // already running still advances when that fetch lands.
        if (append) advanceFrom = id();
        if (feedLoading) return;
        if (listPage == 0) hideMessage();
        feedLoading = true;
        int generation = feedEpoch;
        // Recommendations page with seed, previous opening and cursor; the other tabs use a page
        // number instead.
        String path = channel == 2
                ? "/recommendations?size=20&seed=" + recommendationSeed + "&previous=" + previousOpening
                + "&after=" + Uri.encode(recommendationCursor)
                : streams[channel] + "&page=" + (listPage + 1);
        activity.api.get(path, data -> {
            if (!active || generation != feedEpoch) return;
            feedLoading = false;
            int before = films.size();
            films.addAll(NativeApi.items(data, "items"));
            listPage++;
            // For recommendations, total becomes the list size plus 1 while a cursor remains. With
            // 20 items and a cursor, total is 21, which allows one more fetch.
            total = data.optInt("total", films.size());
            if (channel == 2) {
                recommendationCursor = data.optString("next_cursor");
                total = films.size() + (recommendationCursor.isEmpty() ? 0 : 1);
                // The first item of a shuffle's first page is stored, so the next shuffle can send
                // it as "previous".
                if (before == 0 && !films.isEmpty()) {
                    activity.getPreferences(Context.MODE_PRIVATE).edit()
                            .putInt("recommendation_opening", films.get(0).optInt("id")).apply();
                }
            }
            // An empty page sets total to the current size, so no further fetches are tried.
            if (before == films.size()) {
                total = before;
                if (film == null) info("暂无短剧 · 重试", true);
                return;
            }
            // The first page, or a pending advance from the current film, selects the first new
            // item; otherwise only the neighbour covers need updating.
            if (film == null || advanceFrom == id()) selectFilm(before);
            else bindPosters();
            advanceFrom = -1;
        }, error -> {
            if (!active || generation != feedEpoch) return;
            feedLoading = false;
            if (film == null) info(error + " · 点此重试", true);
            else if (advanceFrom == id()) activity.toast(error);
            advanceFrom = -1;
        });
    }

    /**
     * Switches the feed to films[position] from episode 1. It prefetches the next page when within
     * three items of the end: with 20 films, selecting index 17 triggers a fetch.
     */
    void selectFilm(int position) {
        resetSwipe();
        release(true);
        clearSelection();
        index = position;
        film = films.get(index);
        ep = 1;
        bindPosters();
        render();
        loadDetail();
        if (index + 3 >= films.size() && films.size() < total) fetchFeed(false);
    }

    /**
     * Feed mode moves between films, fetching more when stepping past the loaded end. Single-film
     * mode moves between episodes in list order.
     */
    void move(int direction) {
        if (feed) {
            int target = index + direction;
            if (target >= 0 && target < films.size()) selectFilm(target);
            else if (direction > 0 && films.size() < total) fetchFeed(true);
            else activity.toast(direction < 0 ? "已经是第一部" : "已经是最后一部");
        } else {
            int target = epIndex() + direction;
            if (target >= 0 && target < eps.size()) selectEpisode(eps.get(target));
            else activity.toast(direction > 0 ? "已经是最后一集" : "已经是第一集");
        }
    }

    /**
     * The detail request and a non-charging stream request (PreviewGrant) run in parallel. The
     * grant is used only if the detail confirms the same episode is still selected and
     * previewable; otherwise authorize asks again for the episode chosen here.
     */
    void loadDetail() {
        int generation = ++epoch;
        likeReady = likeBusy = starBusy = false;
        hideMessage();
        // The stream for the current episode is requested alongside the detail and used once confirmed.
        PreviewGrant grant = new PreviewGrant(generation, ep);
        activity.api.playback("GET", "/video/" + id(), null, data -> {
            if (!current(generation)) return;
            detail = data.optJSONObject("video");
            if (detail == null) {
                info("剧集加载失败 · 重试", true);
                return;
            }
            film = detail;
            eps = NativeApi.items(detail, "eps");
            // Sorted by episode number, so list order matches numeric order for epIndex
            // neighbours, autoplay and the picker.
            Collections.sort(eps, (a, b) -> Integer.compare(a.optInt("ep"), b.optInt("ep")));
            // In the feed, a missing or locked episode is swapped for the first previewable one;
            // if there is none, ep stays and authorize shows the lock message.
            if (feed && !eps.isEmpty()) {
                int current = epIndex();
                if (current < 0 || !canPreview(eps.get(current))) {
                    for (JSONObject item : eps) {
                        if (canPreview(item)) {
                            ep = item.optInt("ep");
                            break;
                        }
                    }
                }
            }
            // Falls back to the first listed episode when ep is not in the list at all.
            if (epIndex() < 0 && !eps.isEmpty()) ep = eps.get(0).optInt("ep");
            starred = detail.optBoolean("favorite");
            bindPosters();
            render();
            header();
            refreshSocial();
            // Confirming lets the grant apply right away if its response has already arrived, or
            // as soon as it does.
            if (ep == grant.episode && epIndex() >= 0 && canPreview(eps.get(epIndex()))) {
                grant.confirmed = true;
                grant.apply();
            } else {
                authorize(false);
            }
        }, error -> {
            if (current(generation)) info(error + " · 重试", true);
        });
        grant.request();
    }

    /**
     * An episode can play without charge when it is marked playable and is either free or already
     * unlocked.
     */
    static boolean canPreview(JSONObject item) {
        return item.optBoolean("playable") && (item.optBoolean("free") || item.optBoolean("unlocked"));
    }

    /**
     * Reselecting the current episode only retries when there is no player. A different episode
     * releases the old one, resets the per-episode state and asks for a new grant.
     */
    void selectEpisode(JSONObject item) {
        if (!item.optBoolean("playable")) {
            activity.toast("该集暂未上线");
            return;
        }
        int nextEpisode = item.optInt("ep");
        if (nextEpisode == ep) {
            if (player == null) retry();
            return;
        }
        resetSwipe();
        release(true);
        epoch++;
        ep = nextEpisode;
        position = 0;
        media = "";
        adSeen = false;
        paused = false;
        bindPosters();
        header();
        render();
        refreshSocial();
        authorize(false);
    }

    /**
     * unlock is sent as allow_charge. Without it, a locked episode only shows a message: in feed
     * mode it invites opening the full drama, otherwise it states the coin price, and tapping it
     * leads through retry to the confirm dialog.
     */
    void authorize(boolean unlock) {
        int index = epIndex();
        if (index < 0 || !eps.get(index).optBoolean("playable")) {
            info("该集暂未上线", false);
            return;
        }
        JSONObject selected = eps.get(index);
        if (!unlock && !selected.optBoolean("free") && !selected.optBoolean("unlocked")) {
            info(feed ? "查看本集解锁详情" : "解锁第 " + ep + " 集 · " + detail.optInt("ep_price") + " 金币",
                    true);
            return;
        }
        int generation = ++epoch;
        hideMessage();
        activity.api.playback("POST", "/play", NativeApi.body(
                "video_id", id(), "ep", ep, "allow_charge", unlock), data -> prepareGranted(generation, data),
                error -> {
                    if (current(generation)) info(error + " · 重试", true);
                });
    }

    /**
     * Drops stale grants. An empty URL means nothing can play, and retry reloads the detail.
     */
    void prepareGranted(int generation, JSONObject data) {
        if (!current(generation)) return;
        media = activity.api.absolute(data.optString("url"));
        mode = data.optString("mode");
        if (media.isEmpty()) {
            info("片源暂不可用 · 重试", true);
            return;
        }
        prepare(generation);
    }

    /**
     * Replaces any player without saving. The buffer keeps 50 s ahead, starts after 1 s and
     * resumes after 5 s following a rebuffer. The true argument lets the player handle audio
     * focus.
     */
    void prepare(int generation) {
        release(false);
        DefaultLoadControl buffer = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(50_000, 50_000, 1_000, 5_000).build();
        ExoPlayer next = new ExoPlayer.Builder(activity).setLoadControl(buffer).build();
        player = next;
        next.setAudioAttributes(AudioAttributes.DEFAULT, true);
        screen.setPlayer(next);
        MediaItem.Builder item = new MediaItem.Builder().setUri(media);
        if (mode.equals("hls")) item.setMimeType("application/x-mpegURL");
        next.addListener(new Player.Listener() {
            @Override
            public void onRenderedFirstFrame() {
                // Each listener checks that its player is still the current one, so events from a
                // replaced player change nothing.
                if (!current(generation) || player != next) return;
                clearTimeout();
                poster.setVisibility(GONE);
                hideMessage();
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                if (player != next || size.height == 0) return;
                // Example: 1920x1080 with square pixels gives aspect 1.78.
                float value = size.width * size.pixelWidthHeightRatio;
                aspect = value / size.height;
                placeFull();
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (!current(generation) || next != player) return;
                // Every buffering spell restarts the 25-second slow-load timer. Becoming ready
                // clears it only once the first frame has hidden the poster.
                if (state == Player.STATE_BUFFERING) watchTimeout(next, generation);
                if (state == Player.STATE_READY) {
                    if (poster.getVisibility() == GONE) clearTimeout();
                    hideMessage();
                    tickDisplay();
                }
                if (state == Player.STATE_ENDED) {
                    int current = epIndex();
                    // Autoplay needs the next list entry to be exactly ep + 1 and playable; if it
                    // is locked, authorize shows the unlock message.
                    JSONObject nextEpisode = current >= 0 && current + 1 < eps.size() ? eps.get(current + 1) : null;
                    boolean autoplay = !paused && activity.getPreferences(Context.MODE_PRIVATE)
                            .getBoolean("autoplay", true);
                    if (autoplay && nextEpisode != null && nextEpisode.optInt("ep") == ep + 1
                            && nextEpisode.optBoolean("playable")) {
                        selectEpisode(nextEpisode);
                    } else {
                        paused = true;
                        next.pause();
                        info("本集已播完 · 重新播放", true);
                        tickDisplay();
                    }
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (next == player) {
                    setKeepScreenOn(isPlaying);
                    tickDisplay();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (!current(generation) || next != player) return;
                clearTimeout();
                // Keeps the position and media, so retry sees an episode that already had a
                // stream, reloads the detail and a fresh stream resumes from the same spot.
                position = next.getCurrentPosition();
                poster.setVisibility(VISIBLE);
                info("播放失败 · 点击重新取流", true);
            }
        });
        // Starts at the stored position, so resumes and stream refreshes continue where playback
        // left off.
        next.setMediaItem(item.build(), position);
        next.setPlayWhenReady(!paused);
        watchTimeout(next, generation);
        next.prepare();
        tickDisplay();
    }

    void clearTimeout() {
        if (playbackTimeout != null) removeCallbacks(playbackTimeout);
        playbackTimeout = null;
    }

    /**
     * Shows a retry hint if the given player is still current after 25 s. It does not stop
     * playback, so the user may keep waiting.
     */
    void watchTimeout(ExoPlayer current, int generation) {
        clearTimeout();
        playbackTimeout = () -> {
            if (!current(generation) || current != player) return;
            playbackTimeout = null;
            info("视频加载较慢，可继续等待或点此重试", true);
        };
        postDelayed(playbackTimeout, 25_000);
    }

    /**
     * Chooses what a retry means. An ended player replays. An empty feed refetches. An unknown,
     * free or unlocked episode, or one that already had a stream, reloads the detail. Only a
     * locked episode reaches the unlock path: feed mode opens the full drama, and a single film
     * asks to confirm the charge.
     */
    void retry() {
        if (!active) return;
        if (player != null && player.getPlaybackState() == Player.STATE_ENDED) {
            toggle();
            return;
        }
        if (film == null) { fetchFeed(false); return; }
        int index = epIndex();
        if (index < 0 || detail == null || eps.get(index).optBoolean("free")
                || eps.get(index).optBoolean("unlocked") || !media.isEmpty()) {
            release(false);
            media = "";
            loadDetail();
            return;
        }
        if (feed) { openFilm(); return; }
        if (activity.loginRequired()) return;
        int price = detail.optInt("ep_price");
        int expectedEpisode = ep;
        int requestedId = id();
        new AlertDialog.Builder(activity)
                .setTitle("解锁第 " + ep + " 集")
                .setMessage("本集需要 " + price + " 金币，确认后从账户扣除。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认解锁", (dialog, selected) -> {
                    // Charges only if the page is still active and the same title and episode are
                    // selected when the dialog is confirmed.
                    if (active && id() == requestedId && ep == expectedEpisode) authorize(true);
                })
                .show();
    }

    /**
     * With no player or with a player error, a tap acts as the retry button, but only when the
     * message shown offers a retry.
     */
    void toggle() {
        if (player == null || player.getPlayerError() != null) {
            if (message.getVisibility() == VISIBLE && message.isClickable()) retry();
            return;
        }
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            hideMessage();
            paused = false;
            position = 0;
            player.seekTo(0);
            player.play();
            tickDisplay();
            return;
        }
        // paused takes the current playWhenReady, so a playing player becomes paused and a paused
        // one resumes.
        paused = player.getPlayWhenReady();
        player.setPlayWhenReady(!paused);
        tickDisplay();
    }

    void info(String value, boolean retry) {
        message.setText(value);
        message.setClickable(retry);
        message.setVisibility(VISIBLE);
    }

    void hideMessage() {
        message.setClickable(false);
        message.setVisibility(GONE);
    }

    /**
     * Milliseconds to minutes:seconds; 125000 gives "2:05". Negative values show 0:00.
     */
    static String time(long value) {
        value = Math.max(0, value / 1000);
        return String.format(Locale.ROOT, "%d:%02d", value / 60, value % 60);
    }

    void tickDisplay() {
        long duration = player == null ? 0 : player.getDuration();
        long current = player == null ? position : player.getCurrentPosition();
        if (!dragging) {
            seek.setEnabled(duration > 0);
            // Progress in thousandths: 30000 ms of 120000 ms gives 250.
            seek.setProgress(duration > 0 ? (int) (current * 1000 / duration) : 0);
            clock.setText(time(current) + " / " + time(duration));
        }
        play.setText(paused ? "▶" : "Ⅱ");
    }

    /**
     * Requests one mid-roll ad for the current generation. The main player pauses while a
     * full-screen dialog plays the ad. Skip is enabled after skip_after seconds (default 5).
     * Dismissing releases the ad player and resumes playback unless the user had paused or the
     * selection changed. Network errors are ignored, and adSeen stays set, so no further ad is
     * asked for in this episode.
     */
    void advert() {
        adSeen = true;
        int generation = epoch;
        activity.api.get("/ads/next", data -> {
            JSONObject ad = data.optJSONObject("ad");
            if (!current(generation) || ad == null || ad.optString("url").isEmpty() || player == null) return;
            player.pause();
            Dialog dialog = new Dialog(activity);
            adDialog = dialog;
            FrameLayout layout = new FrameLayout(activity);
            PlayerView adScreen = new PlayerView(activity);
            adScreen.setUseController(false);
            layout.addView(adScreen);
            ExoPlayer advertisement = new ExoPlayer.Builder(activity).build();
            adPlayer = advertisement;
            adScreen.setPlayer(advertisement);
            TextView skip = activity.button("广告", dialog::dismiss);
            skip.setEnabled(false);
            layout.addView(skip, new LayoutParams(-2, -2, Gravity.END | Gravity.TOP));
            dialog.setContentView(layout);
            dialog.setCancelable(false);
            dialog.setOnDismissListener(value -> {
                adScreen.setPlayer(null);
                advertisement.release();
                adPlayer = null;
                adDialog = null;
                if (current(generation) && player != null && !paused) player.play();
            });
            dialog.show();
            dialog.getWindow().setLayout(-1, -1);
            skip.postDelayed(() -> { skip.setEnabled(true); skip.setText("跳过广告"); },
                    Math.max(0, activity.ads.optInt("skip_after", 5)) * 1000L);
            advertisement.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_ENDED && dialog.isShowing()) dialog.dismiss();
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    if (dialog.isShowing()) dialog.dismiss();
                }
            });
            advertisement.setMediaItem(MediaItem.fromUri(activity.api.absolute(ad.optString("url"))));
            advertisement.prepare();
            advertisement.play();
        }, error -> {
        });
    }

    /**
     * Prefers the loaded detail over the feed item. Up to three tags are shown. The episode count
     * comes from the list once the detail is loaded and from "ep_count" before that.
     */
    void render() {
        JSONObject source = detail != null ? detail : film;
        title.setText(source == null ? "" : source.optString("title"));
        String summary = source == null ? "" : source.optString("description").trim();
        description.setMaxLines(expanded ? 6 : 1);
        description.setText(summary.isEmpty() ? "" : (expanded ? "收起  " : "展开  ") + summary);
        description.setVisibility(summary.isEmpty() ? GONE : VISIBLE);
        StringBuilder labels = new StringBuilder();
        JSONArray tagValues = source == null ? null : source.optJSONArray("tags");
        if (tagValues != null)
            for (int i = 0; i < Math.min(3, tagValues.length()); i++)
                labels.append("#").append(tagValues.optString(i)).append("   ");
        tags.setText(labels);
        int total = detail == null ? (source == null ? 0 : source.optInt("ep_count")) : eps.size();
        episodes.setText((feed ? "观看完整短剧  ·  第 " + ep + " 集" : "选集")
                + "  ·  全 " + total + " 集     ›");
        episodes.setContentDescription(feed ? "观看完整短剧" : "选集");
        post(this::placeFull);
    }
    /**
     * Lists every episode with its state or coin price and preselects the current one. An
     * unplayable choice is refused with a toast.
     */
    void picker() {
        if (eps.isEmpty()) { activity.toast("暂无可选剧集"); return; }
        String[] labels = new String[eps.size()];
        for (int i = 0; i < eps.size(); i++) {
            JSONObject item = eps.get(i);
            labels[i] = "第 " + item.optInt("ep") + " 集"
                    + (!item.optBoolean("playable") ? "  ·  未上线"
                    : item.optBoolean("free") || item.optBoolean("unlocked") ? "" :
                    "  ·  " + detail.optInt("ep_price") + " 金币");
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(film.optString("title") + "  ·  选集")
                .setSingleChoiceItems(labels, epIndex(), (chooser, which) -> {
                    JSONObject item = eps.get(which);
                    chooser.dismiss();
                    if (!item.optBoolean("playable")) { activity.toast("该集暂未上线"); return; }
                    if (feed) activity.openDrama(film, item.optInt("ep"),
                            item.optInt("ep") == ep && player != null ? player.getCurrentPosition() : 0);
                    else selectEpisode(item);
                })
                .setNegativeButton("关闭", null)
                .create();
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(-1, -2);
    }

    /**
     * Starts a new social generation and resets the labels, then fetches the like state, which
     * enables the like and favourite buttons. In feed mode the comment count comes from that
     * response; for a single film it comes from the per-episode comment total.
     */
    void refreshSocial() {
        int generation = ++socialEpoch;
        likeReady = likeBusy = starBusy = false;
        like.setText("点赞");
        comment.setText("评论");
        color(like, false);
        color(favorite, starred);
        favorite.setText(starred ? "已收藏" : "收藏");
        activity.api.get("/video/" + id() + "/like", data -> {
            if (generation != socialEpoch) return;
            liked = data.optBoolean("liked");
            likeReady = true;
            like.setText(String.valueOf(data.optInt("likes")));
            color(like, liked);
            favoriteCount(data);
            if (feed && data.has("comments_count"))
                comment.setText(String.valueOf(data.optInt("comments_count")));
        }, error -> {
        });
        if (!feed) {
            activity.api.get("/comments/" + id() + "?size=1&ep=" + ep, data -> {
                if (generation == socialEpoch) comment.setText(String.valueOf(data.optInt("total")));
            }, error -> {
            });
        }
    }

    /**
     * Tints the icon that action() placed as the first child beside the label.
     */
    void color(TextView value, boolean selected) {
        ((ImageView) ((LinearLayout) value.getParent()).getChildAt(0))
                .setColorFilter(selected ? 0xffffcf31 : -1);
    }

    /**
     * Uses "favorites", falling back to "favorites_count", and leaves the label unchanged when
     * neither key is present.
     */
    void favoriteCount(JSONObject data) {
        if (data.has("favorites") || data.has("favorites_count"))
            favorite.setText(String.valueOf(data.optInt("favorites", data.optInt("favorites_count"))));
    }

    /**
     * Sends the opposite of the known state and shows whatever the server returns as the new state
     * and count.
     */
    void like() {
        if (film == null || activity.loginRequired() || likeBusy) return;
        if (!likeReady) { refreshSocial(); activity.toast("点赞状态加载中"); return; }
        likeBusy = true;
        int generation = socialEpoch;
        activity.api.send("PUT", "/video/" + id() + "/like",
                NativeApi.body("liked", !liked), data -> {
                    if (socialEpoch != generation) return;
                    likeBusy = false;
                    liked = data.optBoolean("liked");
                    like.setText(String.valueOf(data.optInt("likes")));
                    color(like, liked);
                }, error -> {
                    if (socialEpoch != generation) return;
                    likeBusy = false;
                    activity.toast(error);
                });
    }

    /**
     * Toggles through one POST, then re-reads the like endpoint for the new count. starBusy is
     * cleared only after that second request, so taps in between are ignored.
     */
    void favorite() {
        if (detail == null || activity.loginRequired() || starBusy || !likeReady) return;
        starBusy = true;
        int generation = socialEpoch;
        activity.api.send("POST", "/favorite", NativeApi.body("video_id", id()), data -> {
            if (generation != socialEpoch) return;
            starred = data.optBoolean("favorite");
            color(favorite, starred);
            favorite.setText(starred ? "已收藏" : "收藏");
            activity.api.get("/video/" + id() + "/like", details -> {
                if (generation == socialEpoch) { starBusy = false; favoriteCount(details); }
            }, error -> { if (generation == socialEpoch) starBusy = false; });
        }, error -> {
            if (generation == socialEpoch) { starBusy = false; activity.toast(error); }
        });
    }

    /**
     * In feed mode 0 is passed in place of ep as the first episode argument. The count callback
     * updates the label only if the selection is unchanged.
     */
    void comments() {
        int generation = socialEpoch;
        if (id() <= 0) return;
        CommentSheet sheet = new CommentSheet(activity, id(), feed ? 0 : ep, ep, count -> {
            if (generation == socialEpoch) comment.setText(String.valueOf(count));
        });
        sheet.open();
    }

    /**
     * A response is current only while the page is active and no newer playback request has
     * started.
     */
    boolean current(int value) {
        return active && value == epoch;
    }

    // Holds the result of a stream request until the detail load confirms it may be played.
    private final class PreviewGrant {
        /**
         * Playback generation when the grant was created; apply drops the result once it no longer
         * matches.
         */
        final int stamp;
        final int episode;
        boolean confirmed;
        JSONObject grant;
        String error;

        PreviewGrant(int stamp, int episode) {
            this.stamp = stamp;
            this.episode = episode;
        }

        /**
         * Always requests without charging, for the episode fixed at creation, and stores either
         * the result or the error before trying to apply.
         */
        void request() {
            activity.api.playback("POST", "/play", NativeApi.body(
                    "video_id", id(), "ep", episode, "allow_charge", false), grant -> {
                this.grant = grant;
                apply();
            }, error -> {
                this.error = error;
                apply();
            });
        }

        /**
         * Runs twice, once when the response arrives and once when loadDetail confirms, and acts
         * only when both have happened, whichever comes last. With neither a grant nor an error
         * yet, it waits for the response.
         */
        void apply() {
            if (!confirmed || !current(stamp)) return;
            if (grant != null) prepareGranted(stamp, grant);
            else if (error != null) info(error + " · 重试", true);
        }
    }
}
