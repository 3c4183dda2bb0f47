/*
 * Builds the invite screen: a scrollable poster under an overlaid header, with a bottom bar
 * holding save and copy buttons. Once attached, it fetches the invite code and share link from the
 * API, checks the link, hands it to InvitePoster to render, and only then enables saving. The link
 * field is the shared gate: it stays empty until a load succeeds, and copy and save both branch on
 * it. A copy asked for before the link exists is remembered in copyOnEntry and carried out once
 * the link arrives and the window has focus.
 */
package com.org.aksm;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

final class InvitePage extends LinearLayout {
  /**
   * Request code sent with the storage permission request in save.
   */
  static final int ALBUM_PERMISSION = 4901;

  private final MainActivity activity;
  private final InvitePoster poster;
  private final TextView save;
  private final TextView copy;
  /**
   * Checked share link; stays empty until a load succeeds, and every action tests it.
   */
  private String link = "";
  /**
   * Set while /invite is in flight, so repeated load calls do not start a second request.
   */
  private boolean loading;
  /**
   * Set while the background save runs; it blocks a second save until the UI-thread callback
   * clears it.
   */
  private boolean saving;
  /**
   * A pending request to copy the link once it exists; cleared the first time the copy actually
   * happens.
   */
  private boolean copyOnEntry;

  InvitePage(final MainActivity activity, final boolean copyOnEntry) {
    super(activity);
    this.activity = activity;
    this.copyOnEntry = copyOnEntry;
    setOrientation(VERTICAL);
    setBackgroundColor(0xff0c0c0f);
    FrameLayout top = new FrameLayout(activity);
    ScrollView scroll = new ScrollView(activity);
    poster = new InvitePoster(activity);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.addView(poster);
    top.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    // Height 0 with weight 1 lets the poster area take all the space left above the button bar.
    addView(top, new LayoutParams(-1, 0, 1));
    FrameLayout header = new FrameLayout(activity);
    TextView title = activity.text("邀请好友", 20, -1, false);
    title.setGravity(Gravity.CENTER);
    header.addView(title, new FrameLayout.LayoutParams(-2, -1, Gravity.CENTER));
    TextView back = activity.button("‹", activity::onBackPressed);
    back.setTextSize(28f);
    back.setContentDescription("返回");
    back.setBackgroundColor(Color.TRANSPARENT);
    activity.pad(back, 7, 0);
    header.addView(back, new FrameLayout.LayoutParams(activity.dp(42), -1, Gravity.START));
    TextView mine = activity.button("邀请记录", this::records);
    mine.setBackgroundColor(Color.TRANSPARENT);
    header.addView(mine, new FrameLayout.LayoutParams(-2, -1, Gravity.END));
    // Added after the scroll view, so the header draws on top of the poster inside the
    // FrameLayout.
    top.addView(header, new FrameLayout.LayoutParams(-1, activity.dp(49), Gravity.TOP));

    LinearLayout bar = activity.row();
    activity.pad(bar, 5, 11);
    save = activity.button("保存到相册", this::save);
    copy = activity.button("复制分享链接", this::copyAction);
    save.setTextSize(16f);
    copy.setTextSize(16f);
    copy.setTextColor(0xff171306);
    copy.setBackground(activity.shape(0xffffd34b, 6));
    LinearLayout.LayoutParams left = new LayoutParams(0, activity.dp(48), 1);
    left.rightMargin = activity.dp(9);
    bar.addView(save, left);
    bar.addView(copy, new LayoutParams(0, activity.dp(48), 1));
    addView(bar);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Loads only while no link is held, so reattaching after a successful load does not fetch
    // again; post runs load on a later turn of the message loop rather than during attachment.
    if (link.isEmpty()) post(this::load);
  }

  void load() {
    // Skips when another page is on top or a request is already pending.
    if (activity.visible() != this || loading) return;
    // Logged out: shows a placeholder and disables save without making any request.
    if (activity.api.token.isEmpty()) {
      poster.update("", "", 0, "登录后生成");
      copy.setText("登录后复制分享链接");
      save.setEnabled(false);
      save.setAlpha(.55f);
      return;
    }
    loading = true;
    copy.setText("正在获取分享链接…");
    save.setEnabled(false);
    activity.api.get("/invite", data -> {
      loading = false;
      // The loading flag is cleared before this check, so a later visit can load again even if the
      // user left while the request ran.
      if (activity.visible() != this) return;
      String code = data.optString("code").trim();
      String shareLink = data.optString("link").trim();
      Uri uri = Uri.parse(shareLink);
      // Rejects a missing code or a link that is not an absolute http or https URL with a host;
      // for example "example.com/x" parses with no host and fails here.
      if (code.isEmpty()
          || uri.getHost() == null
          || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
        failure("推广链接暂不可用");
        return;
      }
      // QR encoding throws IllegalArgumentException when the link does not fit a QR code; link
      // then stays empty, so save and copy remain gated.
      try {
        poster.update(code, shareLink, data.optInt("direct_count"), "");
      } catch (IllegalArgumentException error) {
        failure("推广链接无法生成二维码");
        return;
      }
      link = shareLink;
      copy.setText("复制分享链接");
      save.setEnabled(true);
      save.setAlpha(1f);
      // Carries out a copy that was requested before the link loaded.
      copyWhenReady();
    }, error -> {
      loading = false;
      failure(error);
    });
  }

  /**
   * Shows the retry state. Link is left unchanged and save stays disabled from the start of load,
   * so pressing copy sees an empty link and calls load again.
   */
  void failure(final String text) {
    if (activity.visible() != this) return;
    poster.update("", "", 0, "点击下方重试");
    copy.setText("重新获取分享链接");
    activity.toast(text);
  }

  @Override
  public void onWindowFocusChanged(final boolean focused) {
    super.onWindowFocusChanged(focused);
    // Regaining focus retries a pending copy that was skipped because the window lacked focus.
    if (focused) copyWhenReady();
  }

  private void copyWhenReady() {
    // All four conditions must hold; the flag is cleared before copying so one request copies the
    // link at most once.
    if (!copyOnEntry || !hasWindowFocus() || activity.visible() != this || link.isEmpty()) return;
    copyOnEntry = false;
    copyLink();
  }

  private void copyLink() {
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(ClipData.newPlainText("黄果短剧推广链接", link));
    activity.toast("推广链接已复制");
  }

  /**
   * With no link yet, it records the wish to copy and either starts login when there is no token
   * or retries load; the copy itself then happens in copyWhenReady.
   */
  void copyAction() {
    if (link.isEmpty()) {
      copyOnEntry = true;
      if (activity.api.token.isEmpty()) activity.account.auth(false);
      else load();
      return;
    }
    copyLink();
  }

  private void records() {
    if (activity.loginRequired()) return;
    LinearLayout screen = activity.column();
    activity.pad(screen, 12, 10);
    screen.setBackgroundColor(0xff0b0b0d);
    activity.heading(screen, "邀请记录", true);
    ScrollView scroll = new ScrollView(activity);
    scroll.setBackgroundColor(0xff0b0b0d);
    scroll.addView(screen);
    activity.push(scroll);
    // This request and the one below run independently and may answer in either order; neither
    // callback checks whether the page is still visible.
    activity.api.get("/invite/records", data -> {
      TextView summary = activity.text("累计奖励  " + data.optInt("total_coins")
          + " 金币  ·  " + data.optInt("total_vip_days") + " 天会员", 15, 0xffffcf31, true);
      activity.pad(summary, 0, 12);
      screen.addView(summary);
      if (NativeApi.items(data, "items").isEmpty()) screen.addView(activity.text("暂无奖励记录", 14, 0xffaaaaaf, false));
      for (JSONObject item : NativeApi.items(data, "items")) {
        TextView row = activity.text(item.optString("time") + "    " + item.optString("note"), 14, 0xffffffff, false);
        activity.pad(row, 0, 8);
        screen.addView(row);
      }
    }, activity::toast);
    // Rows are inserted at fixed positions from index 1 rather than appended, so this block sits
    // near the top even if the records reply arrived first.
    activity.api.get("/invite", data -> {
      TextView count = activity.text("已邀请 " + data.optInt("direct_count") + " 人", 17, 0xffffffff, true);
      activity.pad(count, 0, 10);
      screen.addView(count, 1);
      int at = 2;
      for (JSONObject agent : NativeApi.items(data, "agents")) {
        screen.addView(activity.text(agent.optString("name") + "    " + agent.optString("time"), 14, 0xffaaaaaf, false), at++);
      }
    }, activity::toast);
  }

  void save() {
    if (link.isEmpty() || saving) return;
    // Before API 29, writing to shared storage needs WRITE_EXTERNAL_STORAGE; without it, the
    // permission is requested and this call returns without saving.
    if (Build.VERSION.SDK_INT < 29
        && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ALBUM_PERMISSION);
      return;
    }
    // The bitmap is rendered on the UI thread, before the worker starts, from the poster's current
    // fields; after that the worker owns it and recycles it.
    Bitmap poster = this.poster.export();
    saving = true;
    save.setEnabled(false);
    new Thread(() -> {
      ContentResolver resolver = activity.getContentResolver();
      Uri item = null;
      boolean ok = false;
      try {
        ContentValues values = new ContentValues();
        // The timestamp keeps each file name distinct across saves.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "黄果短剧-邀请海报-" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        if (Build.VERSION.SDK_INT >= 29) {
          values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/黄果短剧");
          // IS_PENDING keeps the entry hidden from other apps until the bytes are written; it is
          // cleared after the write.
          values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        item = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (item == null) throw new IOException();
        try (OutputStream output = resolver.openOutputStream(item)) {
          if (output == null || !poster.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException();
        }
        if (Build.VERSION.SDK_INT >= 29) {
          values.clear();
          values.put(MediaStore.Images.Media.IS_PENDING, 0);
          // Anything other than exactly one updated row counts as a failure, and the entry is then
          // deleted.
          if (resolver.update(item, values, null, null) != 1) throw new IOException();
        }
        ok = true;
      } catch (Exception error) {
        // Drop the half-written entry so no broken image stays in the gallery
        if (item != null) resolver.delete(item, null, null);
      } finally {
        // Runs on success and failure alike, so the exported bitmap is always freed.
        poster.recycle();
      }
      boolean saved = ok;
      activity.runOnUiThread(() -> {
        saving = false;
        save.setEnabled(true);
        // The flags are reset even if the user has left, but the toast appears only while this
        // page is visible.
        if (activity.visible() == this) activity.toast(saved ? "邀请海报已保存到相册" : "保存失败，请重试");
      });
    }).start();
  }
}
