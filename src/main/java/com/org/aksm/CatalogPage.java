/*
 * Shows a two-column grid of drama cards loaded page by page from JSON endpoints. The constructor
 * picks one of three setups: a search page with a query box and hot-word chips, a library page
 * whose category chips come from the first loaded page, or a theater page with channel chips,
 * shortcut tiles, a banner pager and a header cell inside the grid. Every chip and shortcut tile
 * stores its endpoint path as its view tag. Tapping one calls start(), which resets state for that
 * path, and load() then fetches the next page and appends it to rows. The generation counter drops
 * replies meant for an earlier start(), and selected drives chip colors, the section title and
 * card badges.
 */
package com.org.aksm;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogPage extends LinearLayout {
    private final MainActivity activity;
    /**
     * Mode flags fixed at construction. library and theater are set only by an exact match of the
     * title string, so any other title with an empty initial path gets the plain catalog header
     * and the hot catalog feed.
     */
    private final boolean search;
    private final boolean library;
    private final boolean theater;
    private final LinearLayout filters;
    private final TextView status;
    private final RecyclerView grid;
    private final Cards cards = new Cards();
    /**
     * Loaded items in arrival order across all pages; Cards indexes into this list, shifted by one
     * on the theater page.
     */
    private final List<JSONObject> rows = new ArrayList<>();
    private final List<JSONObject> heroes = new ArrayList<>();
    /**
     * These views are created only on the theater page and stay null otherwise, which is why
     * setDots, updateHeader and onMeasure check for null first.
     */
    private LinearLayout intro, shortcuts;
    private ViewPager2 banners;
    private TextView dots, section;
    /**
     * path is the endpoint that load() pages through and selected is compared against chip and
     * tile tags; start() sets both to the same value. theaterSettings keeps the JSON text of the
     * last applied theater links, so an identical reply does not rebuild the rows.
     */
    private String path = "", selected = "", theaterSettings = "";
    /**
     * page counts the pages loaded so far, so load() asks for page + 1; total is the item count
     * the server reports and stops the scroll listener from paging further; generation grows on
     * every start(); theaterRequest numbers refreshTheater calls.
     */
    private int page, total, generation, theaterRequest;
    /**
     * Set while a request for the current path is in flight, so scrolling cannot send a second
     * request for the same page.
     */
    private boolean loading;

    /**
     * Builds a theater channel endpoint; channel("vip") gives "/theater?size=24&channel=vip". The
     * same string is used as tag and as selected, so every comparison must go through this builder
     * to match.
     */
    private static String channel(String key) {
        return "/theater?size=24&channel=" + key;
    }

    /**
     * A non-empty initialPath gives a plain heading and loads that path at once. An empty path
     * builds a header row: a live query field on the search page, or a tap-to-search box on the
     * others.
     */
    CatalogPage(MainActivity activity, String title, String initialPath, boolean search) {
        super(activity);
        this.activity = activity;
        this.search = search;
        library = title.equals("片库");
        theater = title.equals("剧场");
        setOrientation(VERTICAL);
        setBackgroundColor(0xff0b0b0d);
        activity.pad(this, 10, 6);
        // On the theater page a vertical gradient replaces the flat background color set just
        // above.
        if (theater) {
            setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xff101d2b, 0xff0b1017, 0xff0b0b0d,
                            0xff0b0b0d, 0xff0b0b0d}));
        }
        if (!initialPath.isEmpty()) {
            activity.heading(this, title, true);
        } else {
            LinearLayout header = activity.row();
            if (search) {
                header.addView(activity.button("‹", activity::onBackPressed));
                EditText input = new EditText(activity);
                input.setSingleLine();
                input.setTextSize(15);
                input.setHint("搜索短剧、演员或题材");
                input.setHintTextColor(0xffaaaaaf);
                input.setTextColor(0xffffffff);
                input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                header.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
                // A blank trimmed query does nothing. Otherwise the keyboard is hidden and a new
                // search starts with the query passed through Uri.encode, so spaces or '&' in it
                // cannot break the query string.
                Runnable run = () -> {
                    String value = input.getText().toString().trim();
                    if (value.isEmpty()) {
                        return;
                    }
                    InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    start("/search?size=24&kw=" + Uri.encode(value));
                };
                header.addView(activity.button("搜索", run));
                input.setOnEditorActionListener((view, action, event) -> {
                    // Accepts the search action and IME_NULL, which a hardware Enter key sends.
                    // Other actions return false so the default handling still runs.
                    if (action != EditorInfo.IME_ACTION_SEARCH && action != EditorInfo.IME_NULL) {
                        return false;
                    }
                    run.run();
                    return true;
                });
            } else {
                if (theater) {
                    ImageView logo = new ImageView(activity);
                    logo.setImageResource(activity.getApplicationInfo().icon);
                    header.addView(logo, new LinearLayout.LayoutParams(activity.dp(29), activity.dp(29)));
                }
                TextView name = activity.text(theater ? "黄果短剧" : title, theater ? 17 : 21, 0xffffcf31, true);
                name.setPadding(theater ? activity.dp(4) : 0, 0, 0, 0);
                header.addView(name);
                // This box takes no typing; tapping it hands off to activity.search.
                TextView searchBox = activity.button("⌕  搜索短剧、演员或题材", activity::search);
                searchBox.setTextColor(0xffaaaaaf);
                searchBox.setSingleLine();
                searchBox.setEllipsize(TextUtils.TruncateAt.END);
                searchBox.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                searchBox.setTextSize(13);
                searchBox.setBackground(activity.shape(0xff24232d, 22));
                LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(0, -2, 1);
                searchParams.leftMargin = activity.dp(12);
                header.addView(searchBox, searchParams);
            }
            addView(header);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        filters = activity.row();
        scroll.addView(filters);
        addView(scroll);
        // Default channel chips, shown until refreshTheater replaces them with the server's link
        // list.
        if (theater) {
            String[] names = {"找剧", "短剧", "漫剧", "VIP专区", "免费视频"};
            String[] keys = {"discover", "short", "comic", "vip", "free"};
            for (int i = 0; i < 5; i++) {
                addFilter(names[i], channel(keys[i]));
            }
            intro = activity.column();
            shortcuts = activity.row();
            intro.addView(shortcuts, new LinearLayout.LayoutParams(-1, activity.dp(42)));
            shortcut("黄果原创", "original", "▶", 0xff2999b1);
            shortcut("新剧", "new", "✦", 0xff995786);
            shortcut("排行榜", "rank", "▲", 0xffb25b2d);
            shortcut("心愿榜", "wish", "♥", 0xffb64c75);
            FrameLayout banner = new FrameLayout(activity);
            banner.setBackground(activity.shape(0xff1c1c20, 8));
            banner.setClipToOutline(true);
            banners = new ViewPager2(activity);
            banner.addView(banners, new FrameLayout.LayoutParams(-1, -1));
            banners.setAdapter(new HeroCards());
            dots = activity.text("", 10, 0xffffffff, true);
            activity.pad(dots, 9, 8);
            banner.addView(dots, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END));
            banners.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    setDots(position);
                }
            });
            banner.setTag("banner");
            banner.setVisibility(View.GONE);
            // Height 0 is only a placeholder: onMeasure sets it from the page width. The banner
            // stays GONE until updateHeader finds the discover channel selected and heroes loaded.
            intro.addView(banner, new LinearLayout.LayoutParams(-1, 0));
            section = activity.text("精选推荐", 17, 0xffffffff, true);
            activity.pad(section, 1, 11);
            intro.addView(section);
            // Fills the banner items once per page instance. A failure is ignored, so heroes stays
            // empty and the banner stays hidden.
            activity.api.get("/home", data -> {
                heroes.clear();
                heroes.addAll(NativeApi.items(data, "hero"));
                banners.getAdapter().notifyDataSetChanged();
                setDots(banners.getCurrentItem());
                updateHeader();
            }, error -> {
            });
        }
        status = activity.text("", 14, 0xffaaaaaf, false);
        activity.pad(status, 4, 7);
        addView(status);
        grid = new RecyclerView(activity);
        GridLayoutManager manager = new GridLayoutManager(activity, 2);
        // On the theater page position 0 is the intro header and spans both columns; every card
        // takes one column.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return theater && position == 0 ? 2 : 1;
            }
        });
        grid.setLayoutManager(manager);
        grid.setAdapter(cards);
        addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Pages only on a downward scroll, when the last visible position is within five
                // of the end of rows and fewer rows than total are loaded. With 24 rows and total
                // 60, reaching position 19 calls load(); load() itself returns while a request is
                // pending.
                if (dy > 0 && manager.findLastVisibleItemPosition() >= rows.size() - 5 && rows.size() < total) {
                    load();
                }
            }
        });
        if (!initialPath.isEmpty()) {
            start(initialPath);
        } else if (!search) {
            start(theater ? channel("discover") : "/catalog?size=24&sort=hot");
        } else {
            // A search page with no initial path loads nothing until a query is entered. Its chips
            // are up to twelve hot words, each starting a search for that word; blank entries are
            // skipped and errors are ignored.
            activity.api.get("/hotwords?limit=12", data -> {
                JSONArray words = data.optJSONArray("items");
                if (words == null) {
                    return;
                }
                for (int i = 0; i < words.length(); i++) {
                    String word = words.optString(i);
                    if (!word.isEmpty()) {
                        addFilter(word, "/search?size=24&kw=" + Uri.encode(word));
                    }
                }
            }, error -> {
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so theater links changed while the page was off screen are picked
        // up when it comes back.
        refreshTheater();
    }

    /**
     * Only the theater page uses these links. Each call takes a new request number, and a reply
     * that is not the newest or arrives after detaching is dropped.
     */
    void refreshTheater() {
        if (!theater) {
            return;
        }
        int request = ++theaterRequest;
        activity.api.get("/profile/links", data -> {
            if (request != theaterRequest || !isAttachedToWindow()) {
                return;
            }
            JSONArray links = data.optJSONArray("theater");
            // A reply is applied only if it has exactly nine entries and its text differs from the
            // last one applied; otherwise the current chips and tiles stay.
            if (links == null || links.length() != 9 || links.toString().equals(theaterSettings)) {
                return;
            }
            theaterSettings = links.toString();
            // Both rows are rebuilt from scratch. Disabled entries are skipped, the four known
            // keys become shortcut tiles with fixed icons and colors, and any other key becomes a
            // channel chip.
            filters.removeAllViews();
            shortcuts.removeAllViews();
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.optJSONObject(i);
                if (link == null || !link.optBoolean("enabled")) {
                    continue;
                }
                String key = link.optString("key");
                String title = link.optString("title");
                switch (key) {
                    case "original":
                        shortcut(title, key, "▶", 0xff2999b1);
                        break;
                    case "new":
                        shortcut(title, key, "✦", 0xff995786);
                        break;
                    case "rank":
                        shortcut(title, key, "▲", 0xffb25b2d);
                        break;
                    case "wish":
                        shortcut(title, key, "♥", 0xffb64c75);
                        break;
                    default:
                        addFilter(title, channel(key));
                        break;
                }
            }
            // Hides the shortcut row when no shortcut entry is enabled.
            shortcuts.setVisibility(shortcuts.getChildCount() == 0 ? GONE : VISIBLE);
            // If the current selection matches no rebuilt chip or tile, the page switches to the
            // first chip. Otherwise only colors and the header are refreshed. With no chips at all
            // the old selection stays.
            if (filters.getChildCount() > 0 && filters.findViewWithTag(selected) == null
                    && shortcuts.findViewWithTag(selected) == null) {
                start((String) filters.getChildAt(0).getTag());
            } else {
                colors();
                updateHeader();
            }
        }, error -> {
        });
    }

    /**
     * Adds a shortcut tile holding an icon square and a label. Its tag and its tap target are the
     * channel path, so updateHeader and refreshTheater find it by comparing with selected.
     */
    private void shortcut(String title, String key, String icon, int color) {
        LinearLayout item = activity.row();
        item.setGravity(Gravity.CENTER);
        item.setTag(channel(key));
        TextView mark = activity.text(icon, 11, 0xffffffff, true);
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(activity.shape(color, 5));
        item.addView(mark, new LinearLayout.LayoutParams(activity.dp(16), activity.dp(16)));
        TextView label = activity.text(title, 13, 0xffffffff, true);
        label.setPadding(activity.dp(4), 0, 0, 0);
        label.setSingleLine();
        item.addView(label);
        item.setOnClickListener(view -> start(channel(key)));
        // Labels longer than three characters get weight 1.18 instead of 1, so longer titles get a
        // little more width in the shared row.
        shortcuts.addView(item, new LinearLayout.LayoutParams(0, -1, title.length() > 3 ? 1.18f : 1));
    }

    /**
     * Writes one mark per hero, filled at the given index. With 3 heroes and index 1 the text is
     * "· ● · ". The parameter hides the field of the same name.
     */
    private void setDots(int selected) {
        if (dots == null) {
            return;
        }
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < heroes.size(); i++) {
            value.append(i == selected ? "● " : "· ");
        }
        dots.setText(value.toString());
    }

    /**
     * Runs only on the theater page. The banner shows only on the discover channel when heroes
     * exist.
     */
    private void updateHeader() {
        if (intro == null) {
            return;
        }
        boolean discover = selected.equals(channel("discover"));
        View banner = intro.findViewWithTag("banner");
        banner.setVisibility(discover && !heroes.isEmpty() ? View.VISIBLE : View.GONE);
        // The section title defaults to the fixed text, then takes the selected chip's text unless
        // on discover. The shortcut loop runs last, so a selected tile's label wins and is also
        // highlighted.
        String name = "精选推荐";
        for (int i = 0; i < filters.getChildCount(); i++) {
            TextView chip = (TextView) filters.getChildAt(i);
            if (selected.equals(chip.getTag()) && !discover) {
                name = chip.getText().toString();
            }
        }
        for (int i = 0; i < shortcuts.getChildCount(); i++) {
            LinearLayout item = (LinearLayout) shortcuts.getChildAt(i);
            // Index 1 is the label because shortcut() adds the icon square first.
            TextView label = (TextView) item.getChildAt(1);
            boolean current = selected.equals(item.getTag());
            label.setTextColor(current ? 0xffffcf31 : 0xffffffff);
            if (current) {
                name = label.getText().toString();
            }
        }
        section.setText(name);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (intro != null) {
            // Banner height is 48% of the content width and is set before super.onMeasure so this
            // same pass uses it. A content width of 1000 px gives a 480 px banner.
            int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            intro.findViewWithTag("banner").getLayoutParams().height = Math.round(width * 0.48f);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The chip tag is its endpoint; start() and colors() compare against it, and tapping restarts
     * the list with it.
     */
    private void addFilter(String name, String value) {
        TextView chip = activity.button(name, () -> start(value));
        chip.setTag(value);
        chip.setTextSize(theater ? 15 : 13);
        chip.setSingleLine();
        activity.pad(chip, theater ? 9 : 10, 9);
        chip.setBackgroundColor(Color.TRANSPARENT);
        filters.addView(chip);
    }

    /**
     * Order matters: bumping generation before load() makes any reply still pending for the old
     * path be ignored, and clearing loading keeps that old request from blocking the new one. Rows
     * are cleared and fully notified before load() appends new items.
     */
    private void start(String value) {
        path = value;
        selected = value;
        page = total = 0;
        generation++;
        loading = false;
        updateHeader();
        rows.clear();
        cards.notifyDataSetChanged();
        grid.scrollToPosition(0);
        colors();
        load();
    }

    /**
     * Highlights the chip whose tag equals selected in bold and the accent color; all other chips
     * are dimmed.
     */
    private void colors() {
        for (int i = 0; i < filters.getChildCount(); i++) {
            TextView chip = (TextView) filters.getChildAt(i);
            boolean active = selected.equals(chip.getTag());
            chip.setTextColor(active ? 0xffffcf31 : 0xffaaaaaf);
            chip.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private void load() {
        // Skips when a request is pending or no path has been chosen yet, as on a search page
        // before any query.
        if (loading || path.isEmpty()) {
            return;
        }
        loading = true;
        int owner = generation;
        status.setText("加载中…");
        status.setVisibility(View.VISIBLE);
        status.setOnClickListener(null);
        // Appends the next page number with '?' or '&' as needed. Path "/catalog?size=24&sort=hot"
        // with page 0 requests "/catalog?size=24&sort=hot&page=1".
        String next = path + (path.contains("?") ? "&" : "?") + "page=" + (page + 1);
        activity.api.get(next, data -> {
            if (owner != generation) {
                return;
            }
            loading = false;
            int start = rows.size();
            List<JSONObject> items = NativeApi.items(data, "items");
            rows.addAll(items);
            page++;
            // An empty page sets total to the current count, which ends paging. Otherwise the
            // server's "total" is used, falling back to the current count.
            total = items.isEmpty() ? rows.size() : data.optInt("total", rows.size());
            // Shifted by one on the theater page because adapter position 0 is the header.
            cards.notifyItemRangeInserted(start + (theater ? 1 : 0), items.size());
            // The library page builds its chips only once, from the first successful reply: a hot
            // chip plus one chip per returned category. colors() then highlights the chip matching
            // the current path.
            if (library && filters.getChildCount() == 0) {
                addFilter("热门", "/catalog?size=24&sort=hot");
                JSONArray values = data.optJSONArray("categories");
                if (values != null) {
                    for (int i = 0; i < values.length(); i++) {
                        String category = values.optString(i);
                        addFilter(category, "/catalog?size=24&category=" + Uri.encode(category));
                    }
                }
                colors();
            }
            // Shows an empty-result message, a result count on search pages, or nothing; an empty
            // text hides the status line.
            status.setText(rows.isEmpty() ? (search ? "没有找到相关短剧" : "暂无记录") : (search ? "找到 " + total + " 部短剧" : ""));
            status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
        }, error -> {
            // Errors are shown only for the current generation. Because page was not advanced,
            // tapping the status line retries the same page.
            if (owner == generation) {
                loading = false;
                status.setText(error + "  ·  点击重试");
                status.setOnClickListener(view -> load());
            }
        });
    }

    final class Cards extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // In the theater page, position 0 holds the intro header spanning both columns.
        @Override
        public int getItemViewType(int position) {
            // Type 1 is the header cell; all other positions are cards.
            return theater && position == 0 ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            if (type == 1) {
                return new RecyclerView.ViewHolder(new FrameLayout(activity)) {
                };
            }
            return new FilmHolder(activity.column());
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FilmHolder) {
                ((FilmHolder) holder).bind(rows.get(position - (theater ? 1 : 0)));
                return;
            }
            FrameLayout root = (FrameLayout) holder.itemView;
            // One shared intro view is moved into whichever header holder is bound. It is first
            // detached from any old parent, because adding a view that already has a parent
            // throws.
            if (intro.getParent() != root) {
                if (intro.getParent() != null) {
                    ((ViewGroup) intro.getParent()).removeView(intro);
                }
                root.addView(intro, new FrameLayout.LayoutParams(-1, -2));
            }
        }

        @Override
        public int getItemCount() {
            return rows.size() + (theater ? 1 : 0);
        }
    }

    /**
     * Feeds the banner pager from heroes. Tapping a page opens that item through
     * activity.openDrama with arguments 1 and 0.
     */
    private final class HeroCards extends RecyclerView.Adapter<HeroHolder> {
        @Override
        public HeroHolder onCreateViewHolder(ViewGroup parent, int type) {
            FrameLayout layout = new FrameLayout(activity);
            layout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            return new HeroHolder(layout);
        }

        @Override
        public void onBindViewHolder(HeroHolder holder, int position) {
            JSONObject item = heroes.get(position);
            activity.api.cover(holder.art, item);
            holder.title.setText(item.optString("title"));
            holder.itemView.setOnClickListener(view -> activity.openDrama(item, 1, 0));
        }

        @Override
        public int getItemCount() {
            return heroes.size();
        }
    }

    /**
     * Stacks the cover art, a bottom shade that darkens only the lowest third, and the title
     * pinned to the bottom left.
     */
    private final class HeroHolder extends RecyclerView.ViewHolder {
        final ImageView art = new ImageView(activity);
        final TextView title;

        HeroHolder(FrameLayout layout) {
            super(layout);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layout.addView(art, new FrameLayout.LayoutParams(-1, -1));
            View shade = new View(activity);
            shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x00000000, 0x00000000, 0xbc000000}));
            layout.addView(shade, new FrameLayout.LayoutParams(-1, -1));
            title = activity.text("", 17, 0xffffffff, true);
            activity.pad(title, 12, 9);
            layout.addView(title, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START));
        }
    }

    final class FilmHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView meta;
        final LinearLayout tags;
        final TextView badge;

        FilmHolder(LinearLayout root) {
            super(root);
            activity.pad(root, 3, 5);
            // Forces the cover frame to be 4/3 as tall as it is wide, so a 300 px wide card gets a
            // 400 px cover.
            FrameLayout art = new FrameLayout(activity) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(Math.round(MeasureSpec.getSize(widthMeasureSpec) * 4f / 3f),
                                    MeasureSpec.EXACTLY));
                }
            };
            art.setBackground(activity.shape(0xff1c1c20, 8));
            art.setClipToOutline(true);
            root.addView(art, new LinearLayout.LayoutParams(-1, -2));
            cover = new ImageView(activity);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.addView(cover, new FrameLayout.LayoutParams(-1, -1));
            View shade = new View(activity);
            shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x00000000, 0xbb000000}));
            art.addView(shade, new FrameLayout.LayoutParams(-1, activity.dp(34), Gravity.BOTTOM));
            badge = activity.text("", 11, 0xff231606, true);
            activity.pad(badge, 7, 2);
            badge.setBackground(activity.shape(0xffffcf31, 4));
            art.addView(badge, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.TOP));
            meta = activity.text("", 11, 0xffffffff, false);
            activity.pad(meta, 5, 5);
            meta.setSingleLine();
            art.addView(meta, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            title = activity.text("", 15, 0xffffffff, true);
            title.setSingleLine();
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(0, activity.dp(4), 0, 0);
            root.addView(title);
            tags = activity.row();
            tags.setPadding(0, activity.dp(4), 0, activity.dp(2));
            root.addView(tags);
        }

        /**
         * The badge shows "原创" for original items. On the VIP or free channel the channel's own
         * mark replaces it, and on the new channel the new mark is used only when no other mark is
         * set.
         */
        void bind(JSONObject item) {
            title.setText(item.optString("title"));
            String mark = item.optBoolean("is_original") ? "原创" : "";
            if (selected.equals(channel("vip"))) {
                mark = "VIP";
            }
            if (selected.equals(channel("free"))) {
                mark = "免费";
            }
            if (selected.equals(channel("new")) && mark.isEmpty()) {
                mark = "新剧";
            }
            badge.setText(mark);
            badge.setVisibility(mark.isEmpty() ? View.GONE : View.VISIBLE);
            // Shows the episode reached when "ep" is present, otherwise the episode count. A
            // "wishes" value adds a prefix, so ep 5 with 12 wishes reads "12 人收藏  ·  看到第 5 集".
            String value = (item.has("ep") ? "看到第 " + item.optInt("ep") : "共 " + item.optInt("ep_count")) + " 集";
            if (item.has("wishes")) {
                value = item.optInt("wishes") + " 人收藏  ·  " + value;
            }
            meta.setText(value);
            tags.removeAllViews();
            JSONArray tagNames = item.optJSONArray("tags");
            if (tagNames != null) {
                // Shows at most the first three tags and skips blank ones, so a card can show
                // fewer than three chips or none.
                for (int i = 0; i < Math.min(3, tagNames.length()); i++) {
                    String tag = tagNames.optString(i).trim();
                    if (tag.isEmpty()) {
                        continue;
                    }
                    TextView chip = activity.text(tag, 10, 0xffaaaaaf, false);
                    activity.pad(chip, 3, 0);
                    chip.setSingleLine();
                    chip.setMaxWidth(activity.dp(48));
                    chip.setEllipsize(TextUtils.TruncateAt.END);
                    chip.setBackground(activity.shape(0xff232327, 3));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                    params.rightMargin = activity.dp(3);
                    tags.addView(chip, params);
                }
            }
            tags.setVisibility(tags.getChildCount() > 0 ? VISIBLE : GONE);
            activity.api.cover(cover, item);
            // Opens the drama at "ep", defaulting to 1, passing the item's "position" value
            // multiplied by 1000 as a long.
            itemView.setOnClickListener(view -> activity.openDrama(item, item.optInt("ep", 1), item.optLong("position") * 1000));
        }
    }
}
