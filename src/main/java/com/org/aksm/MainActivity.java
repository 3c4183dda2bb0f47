/*
 * Runs a single activity that shows every screen as a plain View inside one FrameLayout, keeping a
 * back stack of pages in a deque and one cached root page per tab. Tab taps call select, which
 * clears the stack and installs that tab's root; push adds a page and onBackPressed pops one, and
 * both end in showTop, which swaps the top page into the host, shows or hides the tab bar and
 * slides it in. Incoming VIEW links, login changes through session and fullscreen changes through
 * full all reshape the same stack, landscape flag and window bars. The foreground flag, set in
 * onResume and cleared in onPause, gates wake calls and the site notice dialog.
 */
package com.org.aksm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import gov.ambvt.axxuvc.R;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Colours are packed ARGB ints: BG also colours the status bar in onCreate, CARD backs every
	 * button, and MUT is the starting label colour.
	 */
	static final int BG = 0xFF0B0B0D, CARD = 0xFF1C1C20, TXT = 0xFFFFFFFF, MUT = 0xFFAAAAAF, GOLD = 0xFFFFCF31;
	/**
	 * The last element is the visible page, and a size of exactly one means a tab root is showing,
	 * which is the only case where the tab bar appears.
	 */
	final ArrayDeque<View> stack = new ArrayDeque<>();
	/**
	 * Indexed like LABELS, TAB_OFF and TAB_ON; select rebuilds a slot when it is null and always
	 * rebuilds slot 4.
	 */
	final View[] roots = new View[5];
	static final String[] LABELS = {"首页", "剧场", "片库", "科技", "我的"};
	/**
	 * Drawable ids in tab order, so entry i must match LABELS[i] and the tab i cell.
	 */
	private static final int[] TAB_OFF = {R.drawable.tab_home_off, R.drawable.tab_theater_off, R.drawable.tab_library_off, R.drawable.tab_tech_off, R.drawable.tab_mine_off};
	private static final int[] TAB_ON = {R.drawable.tab_home_on, R.drawable.tab_theater_on, R.drawable.tab_library_on, R.drawable.tab_tech_on, R.drawable.tab_mine_on};

	/**
	 * tab holds the index last passed to select; onBackPressed and openDrama read it.
	 */
	NativeApi api; FrameLayout host; int tab;
	/**
	 * Replaced wholesale by the /ads/config response and stays an empty object if that request
	 * fails.
	 */
	JSONObject ads = new JSONObject();
	StudioDisplay studioDisplay;
	AccountPages account;
	/**
	 * True while full(true) is in effect; showTop and full hide the tab bar while it is set.
	 */
	boolean landscape;
	private boolean techChrome;
	/**
	 * Window state captured when the tech chrome turns on and written back when it turns off.
	 */
	private int previousSystemUi, previousStatusColor, previousNavColor;
	final ImageView[] icons = new ImageView[5]; final TextView[] labels = new TextView[5];

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		// The same "hg" preference file holds the token that session writes.
		SharedPreferences prefs = getSharedPreferences("hg", MODE_PRIVATE);
		api = new NativeApi(prefs.getString("token", ""), prefs); studioDisplay = new StudioDisplay(this);
		account = new AccountPages(this);
		setContentView(R.layout.main);
		host = findViewById(R.id.content_host);
		getWindow().setStatusBarColor(BG);
		for (int i = 0; i < icons.length; i++) {
			int index = i;
			// The ids are listed in tab order so cell i gets icon i and label i.
			LinearLayout cell = findViewById(new int[]{R.id.tab0, R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4}[i]);
			// Icon and label start unsized; sizeTabs scales them to the bar width.
			ImageView icon = new ImageView(this); icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			cell.addView(icon, new LinearLayout.LayoutParams(0, 0));
			TextView label = text(LABELS[i], 10, MUT, false);
			label.setGravity(Gravity.CENTER); label.setIncludeFontPadding(false); label.setSingleLine();
			cell.addView(label, new LinearLayout.LayoutParams(-2, -2));
			icons[i] = icon; labels[i] = label;
			cell.setOnClickListener(v -> select(index));
		}
		View tabbar = findViewById(R.id.tabbar);
		// The first sizing uses the screen width because the bar has not been laid out yet; the
		// listener below re-sizes whenever the measured width changes, such as after rotation.
		sizeTabs(tabbar, getResources().getDisplayMetrics().widthPixels);
		tabbar.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			int width = right - left;
			// Zero and unchanged widths are skipped, so the layout pass caused by sizeTabs
			// resizing the bar does not call it again.
			if (width > 0 && width != oldRight - oldLeft) sizeTabs(view, width);
		});
		// select runs before openLink so a linked page is pushed on top of the home root.
		select(0);
		// A restored activity skips the launch intent so the same link is not opened twice.
		if (state == null) openLink(getIntent());
		api.get("/ads/config", ad -> ads = ad, e -> {});
		api.get("/site/config", site -> {
			JSONObject config = site.optJSONObject("site");
			if (config == null) return;
			JSONObject notice = config.optJSONObject("notice");
			// The response arrives asynchronously, so the dialog is only shown if the activity is
			// still in the foreground.
			if (notice != null && notice.optBoolean("enabled") && foreground) {
				String message = notice.optString("text").trim();
				// The last confirmed text lives in the activity's own preferences, so each
				// distinct notice shows until it is confirmed once; blank text never shows.
				if (message.isEmpty() || message.equals(getPreferences(MODE_PRIVATE).getString("notice", ""))) return;
				new AlertDialog.Builder(this).setTitle("站点公告").setMessage(message)
						.setPositiveButton("我知道了", (dialog, choice) -> getPreferences(MODE_PRIVATE).edit().putString("notice", message).apply()).show();
			}
		}, e -> {});
	}

	/** Scales the tab bar, icons and labels from a 1080px-wide design to the given width. */
	private void sizeTabs(View tabbar, int width) {
		// Example: at width 720, s is 0.667, giving icon 43, pad 3, gap 5 and font 24; minHeight
		// is 43 + 5 + 34 = 82, so the height is the design value 123.
		float s = width / 1080f;
		int icon = Math.round(64 * s), pad = Math.round(5 * s), gap = Math.round(8 * s);
		// The bar grows with the font scale so the labels are not clipped.
		float font = 36 * s * getResources().getConfiguration().fontScale;
		int minHeight = icon + gap + Math.round(font * 1.4f);
		// At width 1080 the design height 184 wins until font scaling grows the text; at fontScale
		// 2.5 the font is 90, minHeight is 64 + 8 + 126 = 198 and the bar becomes 198.
		int height = Math.max(Math.round(184 * s), minHeight);
		ViewGroup.LayoutParams tabParams = tabbar.getLayoutParams();
		if (tabParams.height != height) { tabParams.height = height; tabbar.setLayoutParams(tabParams); }
		for (int i = 0; i < icons.length; i++) {
			ViewGroup.LayoutParams iconParams = icons[i].getLayoutParams();
			iconParams.width = iconParams.height = icon; icons[i].setLayoutParams(iconParams);
			// Only the icon at index 3 gets an inset, shrinking its drawn image inside the same
			// square.
			int inset = i == 3 ? pad : 0;
			icons[i].setPadding(inset, inset, inset, inset);
			// Pixel units are used because font already includes fontScale; sp units would apply
			// it a second time.
			labels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) labels[i].getLayoutParams();
			params.topMargin = gap; labels[i].setLayoutParams(params);
		}
	}

	/**
	 * Rounds to the nearest pixel, so at density 2.75 dp(6) is 17.
	 */
	int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
	LinearLayout column() { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL); return row; }
	LinearLayout row() { LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); return row; }
	TextView text(String value, int sp, int color, boolean bold) {
		TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color);
		if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view;
	}
	void pad(View view, int x, int y) { view.setPadding(dp(x), dp(y), dp(x), dp(y)); }
	GradientDrawable shape(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
	TextView button(String value, Runnable action) {
		TextView view = text(value, 14, TXT, false); pad(view, 12, 10); view.setGravity(Gravity.CENTER);
		view.setBackground(shape(CARD, 9)); view.setOnClickListener(v -> action.run()); return view;
	}
	void menu(LinearLayout parent, String value, Runnable action) {
		TextView entry = button(value, action); entry.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48)); params.bottomMargin = dp(6);
		parent.addView(entry, params);
	}
	void heading(LinearLayout parent, String value, boolean back) {
		LinearLayout bar = row();
		// The back button goes through onBackPressed so it follows the same landscape, pop and tab
		// rules as the system back key.
		if (back) bar.addView(button("‹", this::onBackPressed), new LinearLayout.LayoutParams(dp(44), dp(44)));
		TextView title = text(value, 20, TXT, true); pad(title, 10, 8); bar.addView(title); parent.addView(bar);
	}
	void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_SHORT).show(); }
	/**
	 * Formats cents with two decimals, so 1999 becomes ¥19.99; Locale.CHINA fixes the decimal
	 * point.
	 */
	static String money(int cents) { return String.format(Locale.CHINA, "¥%.2f", cents / 100.0); }
	/**
	 * An empty token means logged out; then auth(false) is opened and true tells the caller to
	 * stop.
	 */
	boolean loginRequired() { if (!api.token.isEmpty()) return false; account.auth(false); return true; }

	/**
	 * Returns null when the stack is empty.
	 */
	View visible() { return stack.peekLast(); }
	void leave(View view) { if (view instanceof WatchPage) ((WatchPage) view).sleep(); }
	void showTop() { showTop(0); }
	void showTop(int direction) {
		View old = visible();
		// Running slides are cancelled before the views are detached, and the translation and
		// alpha reset below puts a reused page back in place.
		for (int i = 0; i < host.getChildCount(); i++) host.getChildAt(i).animate().cancel();
		// An empty stack leaves the host blank.
		host.removeAllViews(); if (old == null) return;
		setTechChrome(old instanceof TechPage);
		old.setTranslationX(0); old.setAlpha(1);
		host.addView(old, new FrameLayout.LayoutParams(-1, -1));
		findViewById(R.id.tabbar).setVisibility(!landscape && stack.size() == 1 ? View.VISIBLE : View.GONE);
		// No slide for direction 0, as on tab switches, or when the system animator duration scale
		// is 0.
		if (direction != 0 && Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0) {
			// A push starts 26% of the host width to the right and a pop 14% to the left, both at
			// 76% opacity; on a 1080px host that is about 281 or -151 px.
			old.setTranslationX(host.getWidth() * (direction > 0 ? .26f : -.14f)); old.setAlpha(.76f);
			old.animate().translationX(0).alpha(1).setDuration(215).setInterpolator(new DecelerateInterpolator()).start();
		}
		// Only while in the foreground; onResume wakes the page otherwise.
		if (old instanceof WatchPage && foreground) ((WatchPage) old).wake();
	}

	/** Draws the tech page behind a transparent status bar and restores the previous bars when leaving it. */
	private void setTechChrome(boolean enabled) {
		// Repeated calls with the same value return early, so the saved bar state is not
		// overwritten by the tech page's own settings.
		if (techChrome == enabled) return;
		techChrome = enabled;
		View decor = getWindow().getDecorView();
		if (enabled) {
			previousSystemUi = decor.getSystemUiVisibility();
			previousStatusColor = getWindow().getStatusBarColor(); previousNavColor = getWindow().getNavigationBarColor();
			getWindow().setStatusBarColor(0); getWindow().setNavigationBarColor(0xFF1B191A);
			// Lays content under the status bar and clears the light-bar flags so the bar icons
			// draw light.
			decor.setSystemUiVisibility((previousSystemUi | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
					& ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
		} else {
			decor.setSystemUiVisibility(previousSystemUi);
			getWindow().setStatusBarColor(previousStatusColor); getWindow().setNavigationBarColor(previousNavColor);
		}
	}

	/**
	 * The old top is left before the new page is added, so at most one page is awake.
	 */
	void push(View view) { leave(visible()); stack.addLast(view); showTop(1); }
	void select(int index) {
		// Pages pushed on the previous tab are dropped along with its root.
		leave(visible()); stack.clear(); tab = index;
		for (int i = 0; i < icons.length; i++) {
			boolean selected = i == index;
			icons[i].setImageResource(selected ? TAB_ON[i] : TAB_OFF[i]);
			labels[i].setTextColor(selected ? 0xFFFFD21C : 0xFF666666);
			((View) icons[i].getParent()).setSelected(selected);
		}
		// Tab 0 gets a WatchPage, tabs 1 and 2 a CatalogPage with different titles, tab 3
		// account.tech() and tab 4 account.mine(); only tab 4 is rebuilt on every visit.
		if (roots[index] == null || index == 4) roots[index] = index == 0 ? new WatchPage(this, null, 1, 0) : index == 3 ? account.tech() : index < 3 ? new CatalogPage(this, index == 1 ? "剧场" : "片库", "", false) : account.mine();
		stack.add(roots[index]); showTop();
	}
	void openDrama(JSONObject drama, int episode, long position) {
		// Only when opened straight from the theater or library root, storing true for tab 2 and
		// false for tab 1 under the drama's id.
		if (stack.size() == 1 && (tab == 1 || tab == 2)) getPreferences(MODE_PRIVATE).edit()
				.putBoolean("library_video_" + drama.optInt("id"), tab == 2).apply();
		push(new WatchPage(this, drama, episode, position));
	}
	void search() { push(new CatalogPage(this, "搜索", "", true)); }
	@Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); openLink(intent); }

	/** Handles register and play links from the app scheme and play links from the site's play page. */
	void openLink(Intent intent) {
		// Only ACTION_VIEW intents with hierarchical URIs are handled; opaque ones such as mailto:
		// are ignored.
		if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
		Uri uri = intent.getData(); if (uri == null || !uri.isHierarchical()) return;
		boolean appLink = "hgshort".equals(uri.getScheme());
		if (appLink && "register".equals(uri.getHost())) {
			// A logged-in user goes to tab 4; otherwise auth opens with the invite query, which
			// may be null.
			if (!api.token.isEmpty()) { select(4); return; }
			account.auth(true, uri.getQueryParameter("invite")); return;
		}
		if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
				&& Arrays.asList("play-one.example", "play-two.example", "play-three.example").contains(uri.getHost())
				&& "/site/play/".equals(uri.getPath()) || appLink && "play".equals(uri.getHost())) {
			try {
				int id = Integer.parseInt(uri.getQueryParameter("id"));
				String raw = uri.getQueryParameter("ep"); int episode = raw == null ? 1 : Integer.parseInt(raw);
				if (id > 0 && episode > 0) openDrama(NativeApi.body("id", id), episode, 0);
			} catch (NumberFormatException e) { toast("剧集链接无效"); }
		}
	}
	void list(String title, String query) { push(new CatalogPage(this, title, query, false)); }

	void session(String token) {
		leave(visible());
		api.token = token; getSharedPreferences("hg", MODE_PRIVATE).edit().putString("token", token).apply();
		// Walking from the top and skipping the first element makes the next one the page just
		// under the visible one.
		Iterator<View> from = stack.descendingIterator(); if (from.hasNext()) from.next();
		// After a login with an InvitePage just below, the top page is popped and the tab 4 root
		// dropped for rebuilding, returning to the invite page instead of resetting.
		if (!token.isEmpty() && from.hasNext() && from.next() instanceof InvitePage) {
			stack.removeLast(); roots[4] = null; showTop(); return;
		}
		// In every other case all cached roots are dropped so each tab rebuilds for the new
		// session, and home opens.
		Arrays.fill(roots, null); select(0);
	}

	void full(boolean enabled) {
		landscape = enabled;
		findViewById(R.id.tabbar).setVisibility(!enabled && stack.size() == 1 ? View.VISIBLE : View.GONE);
		getWindow().getDecorView().setSystemUiVisibility(enabled ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
		// Leaving fullscreen locks the screen to portrait.
		setRequestedOrientation(enabled ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	@Override public void onBackPressed() {
		View current = visible();
		// In landscape on a WatchPage, back first calls fullscreen(false) instead of popping.
		if (landscape && current instanceof WatchPage) { ((WatchPage) current).fullscreen(false); return; }
		if (stack.size() > 1) {
			View closing = stack.removeLast(); leave(closing);
			if (closing instanceof WatchPage && visible() instanceof WatchPage) {
				WatchPage from = (WatchPage) closing, to = (WatchPage) visible();
				// Returning from a WatchPage to a feed WatchPage on the same drama and episode
				// copies its position and paused state back.
				if (to.feed && to.id() == from.id() && to.ep == from.ep) { to.position = from.position; to.paused = from.paused; }
			}
			showTop(-1); return;
		}
		// Back on a non-home tab root goes home; only the home root exits.
		if (tab != 0) { select(0); return; }
		super.onBackPressed();
	}

	@Override protected void onRestart() { super.onRestart(); studioDisplay.refresh();
		// Runs only when returning from a stopped state, for whichever page is visible.
		if (visible() instanceof TechPage) ((TechPage) visible()).refreshLinks();
		if (visible() instanceof CatalogPage) ((CatalogPage) visible()).refreshTheater(); }
	boolean foreground;

	/**
	 * account.returnFromCheckout runs on every resume.
	 */
	@Override protected void onResume() { super.onResume(); foreground = true; if (visible() instanceof WatchPage) ((WatchPage) visible()).wake(); account.returnFromCheckout(); }
	/**
	 * foreground is cleared before leave, so no async callback wakes a page while paused.
	 */
	@Override protected void onPause() { foreground = false; leave(visible()); super.onPause(); }
	@Override protected void onDestroy() { api.close(); super.onDestroy(); }

	@Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(code, permissions, results);
		// The album permission result is used only if an InvitePage is still visible; save
		// runs only when the first permission was granted, otherwise a toast is shown.
		if (code == InvitePage.ALBUM_PERMISSION && visible() instanceof InvitePage) {
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
				((InvitePage) visible()).save();
			else toast("保存海报需要相册写入权限");
		}
	}
}
