/*
 * Builds and maintains the home screen's content rows and the layered backdrop behind them. load
 * reads a TV snapshot of channel rows and Watch Next items on activity.worker, precomputes render
 * signatures and prefetches icons there, then posts back to activity.handler. On the handler it
 * swaps the snapshot in, or parks it while a row or app edit is active. render walks the stored
 * row order and hands each row to the activity's section builder, which fills it with a
 * RecyclerView of cards. Row edits, item menus, settings and wallpaper or video imports write to
 * HomeStore and then re-render or call applySettings. The revision and videoImportGeneration
 * counters, together with the closed flag, make late worker results return without effect; close
 * stops all of them.
 */
package info.syvolix.home;

import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.syvolix.g2modifier.CompanionActivity;
import info.syvolix.g2modifier.RemoteButtonsActivity;
import info.syvolix.g2modifier.RemoteKeysService;
import info.syvolix.g2modifier.SleepTimerActivity;
import info.syvolix.g2modifier.UpdateActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class HomeContent {
    private final MainActivity activity;
    private final HomeStore store;
    private final TvRepository repo;
    private final NetflixRepository netflix;
    private final ImageLoader images;
    private final WallpaperImporter wallpaper;
    private final LaunchRouter router;
    private final android.widget.ImageView background;
    final VideoBackdrop videoBackdrop;
    final WeatherBackdrop weatherBackdrop;
    private final View dim;
    /**
     * snapshot is what the rows currently show. pendingSnapshot holds a newer load result that
     * arrived during an edit, and consumePending later moves it into snapshot.
     */
    private TvRepository.TvSnapshot snapshot = new TvRepository.TvSnapshot(), pendingSnapshot;
    private String query = "";
    /**
     * loading and loadAgain merge overlapping load calls: while one load runs, any further calls
     * only set loadAgain, and exactly one extra load follows when the current one finishes.
     */
    private boolean loading, loadAgain, closed;
    /**
     * revision is incremented when a load starts and on close, and a load result whose captured
     * value no longer matches is dropped. favoriteVersion is the "bookmark-version" number seen at
     * the last render, which resumeBackdrop compares against.
     */
    private int revision, favoriteVersion;
    private final RowEditPolicy rowEdit = new RowEditPolicy();
    private final ContentObserver observer;
    private BackdropController backdrop;
    private boolean backdropResumed;
    /**
     * videoImportGeneration is volatile because the worker's cancel check reads it while the main
     * thread increments it in importVideoWallpaper, pauseBackdrop and close.
     */
    private boolean videoImporting; private volatile int videoImportGeneration;
    /**
     * Kept in a field so that the same Runnable instance can be removed from the handler by the
     * observer and by close.
     */
    private final Runnable refresh = this::load;

    HomeContent(MainActivity activity) {
        this.activity = activity;
        store = activity.store;
        repo = new TvRepository(activity);
        // The Netflix change callback re-renders only while this object is still open.
        netflix = new NetflixRepository(activity, () -> { if (!closed) activity.renderPassive(); });
        images = new ImageLoader(activity);
        wallpaper = new WallpaperImporter(activity);
        router = new LaunchRouter(activity);
        background = new android.widget.ImageView(activity);
        // Explicit child indexes 0 to 4 put the backdrop layers beneath whatever root already
        // holds, stacked as image, video, weather, dim, then wordmark.
        activity.root.addView(background, 0, new FrameLayout.LayoutParams(-1, -1));
        // backdrop is assigned only at the end of the constructor, so the null check covers a
        // video callback that fires before then.
        videoBackdrop = new VideoBackdrop(activity, store, () -> { if (backdrop != null) backdrop.apply(); });
        activity.root.addView(videoBackdrop.view, 1, new FrameLayout.LayoutParams(-1, -1));
        weatherBackdrop = new WeatherBackdrop(activity);
        activity.root.addView(weatherBackdrop, 2, new FrameLayout.LayoutParams(-1, -1));
        dim = new View(activity);
        activity.root.addView(dim, 3, new FrameLayout.LayoutParams(-1, -1));
        MediaWordmark.attach(activity.root, 4);
        // Removing then reposting refresh with a 400 ms delay merges bursts of provider
        // notifications into one load. For example, three changes 100 ms apart trigger a single
        // load 400 ms after the last one.
        observer = new ContentObserver(activity.handler) { @Override public void onChange(boolean selfChange) { activity.handler.removeCallbacks(refresh); activity.handler.postDelayed(refresh, 400);} };
        // A failed registration is swallowed, so the screen still works but rows then change only
        // through explicit load calls.
        try {
            activity.getContentResolver().registerContentObserver(TvContract.Channels.CONTENT_URI, true, observer);
            activity.getContentResolver().registerContentObserver(TvContract.PreviewPrograms.CONTENT_URI, true, observer);
            activity.getContentResolver().registerContentObserver(TvContract.WatchNextPrograms.CONTENT_URI, true, observer);
        } catch (RuntimeException ignored) { }
        activity.addTop(activity.getString(R.string.search), this::search);
        activity.addTop("STESH", () -> SteshBridge.open(activity, false, ""));
        activity.addTop(activity.getString(R.string.voice), this::voice);
        // backdrop is created last, and applySettings runs immediately to show the stored
        // wallpaper state. applySettings dereferences backdrop without a check, so it must not run
        // earlier.
        backdrop = new BackdropController(activity, background, dim, store); applySettings();
    }

    void load() {
        if (closed) return;
        // started captures this run's revision so that the posted result can tell whether a later
        // load or close has superseded it.
        if (loading) { loadAgain = true; return; } loading = true; netflix.refresh(); int started = ++revision;
        activity.worker.execute(() -> {
            // The signature and the per-list render keys are computed on the worker so that the
            // main thread only compares strings and looks up keys.
            TvRepository.TvSnapshot loaded = repo.load(); loaded.renderSignature = HomeRefresh.signature(loaded);
            Set<String> packages = new java.util.HashSet<>();
            for (TvRepository.ChannelRow row : loaded.rows) { loaded.renderKeys.put(row.items, HomeRefresh.items(row.items));
                for (ContentItem item : row.items) packages.add(item.sourcePackage); }
            loaded.renderKeys.put(loaded.watchNext, HomeRefresh.items(loaded.watchNext));
            for (ContentItem item : loaded.watchNext) packages.add(item.sourcePackage);
            // Fetches the icon and banner once for each distinct source package so that card
            // binding can peek them synchronously. A package with no banner falls back to its
            // application icon.
            for (String pkg : packages) { ImageCache.get(activity).appIcon(pkg, "channel-icon", () -> activity.getPackageManager().getApplicationIcon(pkg));
                ImageCache.get(activity).appIcon(pkg, "package-banner", () -> { Drawable banner = activity.getPackageManager().getApplicationBanner(pkg);
                    return banner == null ? activity.getPackageManager().getApplicationIcon(pkg) : banner; }); }
            // loading is cleared and any queued reload is posted before the staleness checks, so a
            // discarded result never blocks the next load.
            activity.handler.post(() -> { loading = false; if (loadAgain && !closed) { loadAgain = false; activity.handler.post(this::load); }
                if (closed || started != revision) return;
                // Keeps the last good rows: an error result is ignored when the current snapshot
                // has permission and at least one row.
                if (loaded.error && snapshot.permission && !snapshot.rows.isEmpty()) return;
                // While a row move or app edit is in progress, the result is parked rather than
                // rendered, and a newer result overwrites an older parked one.
                if (rowEdit.active() || activity.editingApps()) { pendingSnapshot = loaded; return; } pendingSnapshot = null;
                // An equal render signature means nothing visible changed, so the snapshot is kept
                // and no render happens.
                if (snapshot.renderSignature.equals(loaded.renderSignature)) return; snapshot = loaded; activity.renderPassive(); });
        });
    }

    void render() {
        // Records the bookmark version this render reflects, so resumeBackdrop can detect bookmark
        // changes made elsewhere.
        favoriteVersion = store.number("bookmark-version", 0);
        // The section's second argument joins permission, error and query, so a change to any one
        // of them gives a different string.
        activity.section("status", snapshot.permission + ":" + snapshot.error + ":" + query, () -> {
            if (!snapshot.permission) {
                Button allow = Ui.button(activity, activity.getString(R.string.allow_rows), () -> activity.requestPermissions(new String[]{"android.permission.READ_TV_LISTINGS"}, 11));
                activity.rowTarget().addView(allow, new LinearLayout.LayoutParams(-2, Ui.dp(activity, 44)));
            }
            if (snapshot.error) activity.rowTarget().addView(Ui.text(activity, activity.getString(R.string.rows_error), 14));
            if (!query.isEmpty()) {
                Button clear = Ui.button(activity, activity.getString(R.string.clear_search_filter) + ": " + query, () -> { query = ""; activity.render(); }); clear.setTag("search:clear");
                activity.rowTarget().addView(clear, new LinearLayout.LayoutParams(-2, Ui.dp(activity, 44)));
            }
        });
        // One-time step: once bookmarks exist, "saved" is moved to the front of the stored order
        // and unhidden. The flag is then set so that later user changes to that row are not
        // overridden.
        List<ContentItem> saved = store.bookmarks(); if (!saved.isEmpty() && !store.bool("saved-row-visible-v11", false)) { List<String> order = fullOrder(); order.remove("saved"); order.add(0, "saved"); store.saveList("row-order", order); List<String> hidden = store.list("hidden-rows"); hidden.remove("saved"); store.saveList("hidden-rows", hidden); store.bool("saved-row-visible-v11", true, true); }
        // Watch Next items are put in after the channel items, so they win on duplicate keys.
        // Saved bookmarks are then swapped for their freshly loaded counterparts, so their title,
        // poster and progress follow the latest data.
        Map<String, ContentItem> current = new HashMap<>(); for (TvRepository.ChannelRow row : snapshot.rows) for (ContentItem item : row.items) current.put(item.key(), item);
        for (ContentItem item : snapshot.watchNext) current.put(item.key(), item);
        for (int index = 0; index < saved.size(); index++) { ContentItem updated = current.get(saved.get(index).key()); if (updated != null) saved.set(index, updated); }
        // During a row move, the editor's working order is rendered instead of the stored one.
        List<String> order = fullOrder(); if (rowEdit.active()) order = rowEdit.order();
        // Catalog rows, the three fixed keys and channel rows are matched in that order. A stored
        // key that matches none of them renders nothing.
        for (String key : order) {
            if (AppCatalog.isCatalogRow(key)) { if (!store.list("hidden-rows").contains(key)) activity.catalogSection(key); }
            else if (key.equals("watch-next")) row(activity.getString(R.string.continue_watching), key, snapshot.watchNext);
            else if (key.equals("netflix-new")) row(activity.getString(R.string.netflix_new), key, netflix.items());
            else if (key.equals("saved")) row(activity.getString(R.string.saved_content), key, saved);
            else for (TvRepository.ChannelRow value : snapshot.rows) if (key.equals(value.key)) row(value.title, value.key, value.items);
        }
    }

    private void row(String fallback, String key, List<ContentItem> loaded) {
        // Returns without adding a section when the row is hidden. Items whose key is in
        // "hidden-items" are filtered out first.
        if (store.list("hidden-rows").contains(key)) return; List<ContentItem> items = new ArrayList<>(); Set<String> hidden = new HashSet<>(store.list("hidden-items"));
        // The query matches as a case-insensitive substring under Locale.ROOT, so the query "News"
        // keeps the title "Evening news".
        for (ContentItem item : loaded) if (!hidden.contains(item.key()) && (query.isEmpty() || item.title.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))) items.add(item);
        // Empty rows are skipped, which is what lets buildRow and channelIcon read items.get(0).
        if (items.isEmpty()) return;
        String title = store.text("title:" + key, fallback);
        // The key precomputed in load is reused only when nothing was filtered out. Otherwise, or
        // when no precomputed key exists, the key is derived from the filtered items.
        String contentKey = items.size() == loaded.size() ? snapshot.renderKeys.get(loaded) : null;
        activity.section("channel:" + key, title + (contentKey == null ? HomeRefresh.items(items) : contentKey), () -> buildRow(title, key, items));
    }

    private void buildRow(String title, String key, List<ContentItem> items) {
        activity.rowTitle(title, () -> rowMenu(title, key));
        // The tag lets other code find this row. Turning off clipToPadding lets children draw into
        // the 8px padding instead of being cut at the edge.
        RecyclerView rv = new ChannelRecyclerView(activity); rv.setTag("content-row:" + key); rv.setLayoutManager(HomeMotion.rowLayout(activity)); HomeMotion.configure(rv); rv.setPadding(8, 8, 8, 8); rv.setClipToPadding(false);
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); ChannelRowControls controls = controls(title, key, channelIcon(key, items));
        // Channel rows load their real icon asynchronously. The weak reference keeps a pending
        // callback from holding discarded controls, and the callback is ignored after close.
        if (!key.equals("saved") && !key.equals("watch-next")) { WeakReference<ChannelRowControls> reference = new WeakReference<>(controls); ImageCache.get(activity).loadAppIcon(items.get(0).sourcePackage, "channel-icon", false, drawable -> { ChannelRowControls current = reference.get(); if (!closed && current != null) current.setIcon(drawable); }); }
        row.addView(controls); row.addView(rv, new LinearLayout.LayoutParams(0, -1, 1));
        rv.setAdapter(new RecyclerView.Adapter<Card>() {
            @Override public Card onCreateViewHolder(ViewGroup parent, int type) {
                // Each card stacks a poster that takes all remaining height (weight 1), a
                // single-line ellipsized title, and a 3dp progress bar.
                LinearLayout card = new Appearance.Card(activity); card.setOrientation(LinearLayout.VERTICAL); card.setFocusable(true); card.setPadding(0, 0, 0, 0);
                Appearance.paint(card, false, false);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(Ui.dp(activity, Appearance.size(activity, 143, 1)), Ui.dp(activity, Appearance.cardHeight(activity, 98, 1)));
                params.setMargins(0, 0, Ui.dp(activity, 12), 0); card.setLayoutParams(params);
                FrameLayout poster = new FrameLayout(activity); ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.addView(image, new FrameLayout.LayoutParams(-1, -1));
                card.addView(poster, new LinearLayout.LayoutParams(-1, 0, 1)); TextView text = Ui.text(activity, "", 12);
                if (Appearance.get(activity, 3) == 2) text.setPadding(Ui.dp(activity, 10), 0, Ui.dp(activity, 10), Ui.dp(activity, 3));
                else text.setPadding(Ui.dp(activity, 6), 0, Ui.dp(activity, 6), 0); text.setSingleLine(true); text.setEllipsize(TextUtils.TruncateAt.END); card.addView(text);
                ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                progress.setMax(100); card.addView(progress, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 3)));
                return new Card(card, poster, image, text, progress);
            }
            @Override public void onBindViewHolder(Card holder, int position) {
                // The focus key "content:<row>:<item>" identifies the card, so focus and scroll
                // position can be restored when the row is rebuilt.
                ContentItem item = items.get(position); String focusKey = "content:" + key + ":" + item.key(); holder.itemView.setTag(focusKey); holder.itemView.setContentDescription(item.title); holder.text.setText(item.title);
                holder.progress.setProgress(ContentPolicy.progress(item.positionMs, item.durationMs));
                // Shows a cached poster immediately when there is one. Otherwise the package
                // banner, or the default app icon, is a placeholder until images.load finishes.
                Bitmap loaded = ImageCache.get(activity).peek(item.posterUri);
                if (loaded != null) holder.image.setImageBitmap(loaded);
                else { Drawable icon = ImageCache.get(activity).peekAppIcon(item.sourcePackage, "package-banner"); holder.image.setImageDrawable(icon == null ? activity.getDrawable(android.R.drawable.sym_def_app_icon) : icon); }
                images.load(item, holder.image);
                // getBindingAdapterPosition is read at key time because the position captured at
                // bind time can be stale after updates.
                holder.itemView.setOnKeyListener((view, code, event) -> { if (event.getAction() != KeyEvent.ACTION_DOWN) return false; int adapterPosition = holder.getBindingAdapterPosition();
                    // Consuming right on the last card keeps focus from leaving the row sideways.
                    if (code == KeyEvent.KEYCODE_DPAD_RIGHT && adapterPosition == items.size() - 1) return true;
                    // Left on the first card moves focus to the row icon only on the initial
                    // press. Auto-repeats are still consumed, so holding left does not carry focus
                    // further.
                    if (code == KeyEvent.KEYCODE_DPAD_LEFT && adapterPosition == 0) { if (event.getRepeatCount() == 0) controls.icon.requestFocus(); return true; }
                    return false; });
                holder.itemView.setOnClickListener(view -> open(item)); holder.itemView.setOnLongClickListener(view -> { menu(item, key); return true; });
                // Repaints for the current focus state, because a recycled view may still show its
                // previous appearance. Gaining focus also records the card's key in
                // activity.focusKey.
                Appearance.paint(holder.itemView, holder.itemView.hasFocus(), false); holder.itemView.setOnFocusChangeListener((view, focused) -> { Appearance.paint(view, focused, false); HomeMotion.focus(view, focused); if (focused) activity.focusKey = focusKey; });
            }
            @Override public void onViewRecycled(Card holder) { holder.image.setTag(null); super.onViewRecycled(holder); }
            @Override public int getItemCount() { return items.size(); }
        });
        // When the remembered focus key belongs to this row, the list scrolls to that item so it
        // is on screen after a rebuild.
        if (activity.focusKey.startsWith("content:" + key + ":")) for (int i = 0; i < items.size(); i++) if (activity.focusKey.equals("content:" + key + ":" + items.get(i).key())) { rv.scrollToPosition(i); break; }
        activity.rowTarget().addView(row, new LinearLayout.LayoutParams(-1, Ui.dp(activity, Appearance.rowHeight(activity, 98, 1))));
    }

    static class Card extends RecyclerView.ViewHolder { FrameLayout frame; ImageView image; TextView text; ProgressBar progress;
        Card(View view, FrameLayout frame, ImageView image, TextView text, ProgressBar progress) { super(view); this.frame = frame; this.image = image; this.text = text; this.progress = progress; } }

    /**
     * editing is true only for the row currently being moved. The callbacks are: toggle move mode
     * (confirming if this row is already moving), toggle hidden and refocus the second child of
     * rows, step the row one place, and cancel.
     */
    ChannelRowControls controls(String title, String key, Drawable icon) { boolean editing = rowEdit.active() && rowEdit.selected().equals(key);
        // Starting a move snapshots the currently visible order, so the moves only pass over rows
        // that are actually on screen.
        ChannelRowControls controls = new ChannelRowControls(activity, title, key, icon, editing, () -> { if (rowEdit.active() && rowEdit.selected().equals(key)) finishRowEdit(true); else { rowEdit.begin(key, visibleOrder()); activity.focusKey = "row-move:" + key; ChannelRowControls current = rowControls(key); if (current != null) { current.setEditing(true); current.move.requestFocus(); } } },
            () -> { store.toggle("hidden-rows", key); activity.focusKey = ""; activity.render(); activity.rows.post(() -> { if (activity.rows.getChildCount() > 1) activity.rows.getChildAt(1).requestFocus(); }); },
            direction -> { rowEdit.move(direction); activity.focusKey = "row-move:" + key; activity.reorderChannelRows(rowEdit.order(), key); }, () -> finishRowEdit(false));
        controls.icon.setOnLongClickListener(view -> { rowMenu(title, key); return true; }); return controls;
    }
    /**
     * saved and watch-next use fixed system icons. Channel rows start with the cached app icon or
     * the default, which the async load in buildRow may later replace.
     */
    private Drawable channelIcon(String key, List<ContentItem> items) { if (key.equals("saved")) return activity.getDrawable(android.R.drawable.btn_star_big_on);
        if (key.equals("watch-next")) return activity.getDrawable(android.R.drawable.ic_media_play); String pkg = items.get(0).sourcePackage;
        Drawable icon = ImageCache.get(activity).peekAppIcon(pkg, "channel-icon"); return icon == null ? activity.getDrawable(android.R.drawable.sym_def_app_icon) : icon; }

    /**
     * Candidate keys are the fixed sections plus every channel row in the snapshot.
     * HomeRefresh.sectionOrder merges them with the stored order.
     */
    private List<String> fullOrder() { List<String> keys = new ArrayList<>(java.util.Arrays.asList("all-app-order", "non-tv-app-order", "saved", "watch-next", "netflix-new"));
        for (TvRepository.ChannelRow row : snapshot.rows) keys.add(row.key); List<String> order = HomeRefresh.sectionOrder(store.list("row-order"), keys, store.bool("all-apps-section-v115", false));
        // One-time migration of the stored row order to the all-apps section layout
        if (!store.bool("all-apps-section-v115", false)) { store.saveList("row-order", HomeRefresh.migrateOrder(store.list("row-order"))); store.bool("all-apps-section-v115", true, true); }
        return order; }
    /**
     * Keeps only rows that have a "row-icon:" view on screen, so hidden, filtered-out and empty
     * rows are left out of moves.
     */
    private List<String> visibleOrder() { List<String> order = fullOrder(); order.removeIf(key -> activity.root.findViewWithTag("row-icon:" + key) == null); return order; }
    /**
     * Finds the row by its icon tag and returns the icon's parent only when that parent is
     * ChannelRowControls; otherwise it returns null.
     */
    private ChannelRowControls rowControls(String key) { View view = activity.root.findViewWithTag("row-icon:" + key); return view != null && view.getParent() instanceof ChannelRowControls ? (ChannelRowControls) view.getParent() : null; }
    /**
     * consumePending only swaps snapshots and does not render, so callers render afterwards.
     */
    boolean cancelRowEdit() { if (!rowEdit.active()) return false; finishRowEdit(false); return true; } boolean editingRow() { return rowEdit.active(); } void consumePending() { if (pendingSnapshot != null) { snapshot = pendingSnapshot; pendingSnapshot = null; } }
    /**
     * Saving merges the reordered visible rows back into the full order, so hidden rows keep their
     * stored places. Cancelling restores the original on-screen order.
     */
    private void finishRowEdit(boolean save) { String key = rowEdit.selected(); if (save) store.saveList("row-order", OrderPolicy.mergeVisible(fullOrder(), rowEdit.confirm())); else activity.reorderChannelRows(rowEdit.cancel(), key);
        // Any snapshot parked during the edit is applied before the single render that follows.
        activity.focusKey = "row-icon:" + key; ChannelRowControls current = rowControls(key); if (current != null) { current.icon.requestFocus(); current.setEditing(false); } consumePending(); activity.renderPassive(); }

    private void open(ContentItem item) {
        // When the router cannot open the item, a dialog offers to open its source app and shows a
        // toast if that also fails.
        if (!router.open(item)) new StableDialog(activity).setMessage(R.string.content_unavailable).setPositiveButton(R.string.open_source, (dialog, which) -> { if (!router.source(item)) activity.toast(R.string.unavailable); }).setNegativeButton(android.R.string.cancel, null).show();
    }
    /**
     * Compares by key against the full bookmark list, so the cost grows with the number of
     * bookmarks.
     */
    private boolean isBookmarked(ContentItem item) { return store.bookmarks().stream().anyMatch(candidate -> candidate.key().equals(item.key())); }
    private void toggleBookmark(ContentItem item) { if (isBookmarked(item)) store.removeBookmark(item); else store.saveBookmark(item, fullOrder()); }
    /**
     * The menu index is 0 for favorite, 1 for hide and 2 for open source.
     */
    private void menu(ContentItem item, String rowKey) { boolean favorite = isBookmarked(item); new StableDialog(activity).icons(20, 21, 17).setTitle(item.title).setItems(new String[]{activity.getString(favorite ? R.string.remove_favorite : R.string.add_favorite), activity.getString(R.string.hide), activity.getString(R.string.open_source)}, (dialog, which) -> {
            // Toggling a favorite refreshes only the saved section and the current row, then
            // returns before the full render below.
            if (which == 0) { toggleBookmark(item); activity.refreshFavoriteSection("channel:saved", "content-row:" + rowKey); return; }
            if (which == 1) store.toggle("hidden-items", item.key()); if (which == 2 && !router.source(item)) activity.toast(R.string.unavailable); activity.render(); }).show(); }

    /**
     * Choices are hide (0), move up (1), move down (2) and rename (3). Rename saves the trimmed
     * text and falls back to the passed title when the text is empty.
     */
    void rowMenu(String title, String key) { new StableDialog(activity).icons(21, 23, 24, 25).setTitle(title).setItems(new String[]{activity.getString(R.string.hide), activity.getString(R.string.move_up), activity.getString(R.string.move_down), activity.getString(R.string.rename)}, (dialog, which) -> {
            if (which == 0) store.toggle("hidden-rows", key); else if (which == 3) { EditText input = new EditText(activity); input.setSingleLine(); input.setText(store.text("title:" + key, title));
                new StableDialog(activity).setTitle(R.string.rename).setView(input).setPositiveButton(android.R.string.ok, (it, w) -> { String value = input.getText().toString().trim(); store.putText("title:" + key, value.isEmpty() ? title : value); activity.render(); }).setNegativeButton(android.R.string.cancel, null).show(); }
            else { List<String> order = OrderPolicy.move(visibleOrder(), key, which == 1 ? -1 : 1); store.saveList("row-order", OrderPolicy.mergeVisible(fullOrder(), order)); ChannelRowControls controls = rowControls(key);
                if (controls != null) controls.icon.requestFocus(); activity.reorderChannelRows(order, key); }
            if (which != 1 && which != 2) activity.render(); }).show(); }

    /**
     * The position of each label must match its case number in the switch below, so reordering
     * labels requires renumbering the cases.
     */
    void settings() { String[] labels = {activity.getString(R.string.wallpapers_title), activity.getString(R.string.restore_rows), activity.getString(R.string.system_settings), activity.getString(R.string.remote_buttons) + (RemoteKeysService.connected ? "" : " · " + activity.getString(R.string.disabled)), activity.getString(R.string.clear_image_cache), activity.getString(R.string.weather), activity.getString(R.string.language), activity.getString(R.string.animations) + ": " + activity.getString(HomeMotion.requested(activity) ? R.string.enabled : R.string.disabled), activity.getString(R.string.guide_title), activity.getString(R.string.appearance_title), activity.getString(R.string.whats_new), activity.getString(R.string.sleep_timer_title), activity.getString(R.string.screensaver_title), "Home Companion", activity.getResources().getStringArray(R.array.settings_tile_labels)[14], activity.getString(R.string.row_entry_title), activity.getString(info.syvolix.g2modifier.R.string.ctl_modules_description), activity.getString(R.string.wifi_position)};
        // Restoring rows clears both the hidden-rows list and the hidden-items list.
        SettingsGrid.show(activity, labels, index -> { switch (index) { case 0: wallpaperSettings(); break; case 1: store.saveList("hidden-rows", new ArrayList<>()); store.saveList("hidden-items", new ArrayList<>()); activity.render(); break; case 2: try { activity.startActivity(new Intent(Settings.ACTION_SETTINGS)); } catch (Exception e) { activity.toast(R.string.unavailable); } break;
                case 3: activity.startActivity(new Intent(activity, RemoteButtonsActivity.class)); break;
                // The cache is cleared on the worker thread, and the reload is posted back to the
                // main thread once clearing is done.
                case 4: activity.worker.execute(() -> { ImageCache.get(activity).clear(); activity.handler.post(activity::reload); }); break;
                case 5: activity.weather.settings(); break;
                case 6: HomeLanguage.choose(activity); break;
                case 7: store.bool("animations", !HomeMotion.requested(activity), true); HomeMotion.apply(activity.getWindow().getDecorView()); break;
                case 8: activity.startActivity(new Intent(activity, GuideActivity.class)); break; case 9: AppearanceSettings.show(activity); break; case 10: activity.whatsNew.history(); break; case 11: activity.startActivity(new Intent(activity, SleepTimerActivity.class)); break; case 12: activity.startActivity(new Intent(activity, SaverSettingsActivity.class)); break; case 13: activity.startActivity(new Intent(activity, CompanionActivity.class)); break; case 14: activity.startActivity(new Intent(activity, LicenseActivity.class).putExtra("manage", true)); break;
                // applySettings runs after every choice, including ones that only open another
                // screen.
                case 15: new StableDialog(activity).setTitle(R.string.row_entry_title).setSingleChoiceItems(R.array.row_entry_choices, store.bool("first-tile-on-row-entry", false) ? 1 : 0, (dialog, which) -> { store.bool("first-tile-on-row-entry", which == 1, true); dialog.dismiss(); }).setNegativeButton(android.R.string.cancel, null).show(); break; case 16: activity.startActivity(UpdateActivity.modules(activity)); break; case 17: activity.startActivity(new Intent(activity, WifiPositionActivity.class)); break; default: break; } applySettings(); }); }
    void wallpaperSettings() { String[] choices = {activity.getString(R.string.wallpaper_local), activity.getString(R.string.stesh_wallpapers), activity.getString(R.string.video_wallpapers), WeatherBackdropSettings.title(), activity.getString(R.string.wallpaper_fit), activity.getString(R.string.wallpaper_dim), activity.getString(R.string.wallpaper_reset), activity.getString(R.string.gallery_title), activity.getString(R.string.motion_gallery)};
        // Dim steps up by 20 modulo 100: the default 40 goes to 60, 80, 0, 20, then back to 40.
        // Reset turns off the gallery, video and weather wallpapers along with the imported image.
        new StableDialog(activity).icons(0, 7, 14, 10, 2, 3, 4, 0, 14).setTitle(R.string.wallpapers_title).setItems(choices, (dialog, which) -> { switch (which) { case 0: try { activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), 12); } catch (Exception e) { activity.toast(R.string.picker_unavailable); } break; case 1: chooseBuiltin(); break; case 2: videoSettings(); break; case 3: WeatherBackdropSettings.show(activity); break; case 4: store.bool("fit", !store.bool("fit", false), true); break; case 5: store.number("dim", (store.number("dim", 40) + 20) % 100, true); break; case 6: wallpaper.reset(); store.putText("wallpaper-gallery", ""); store.putText("video-wallpaper", "off"); store.bool("weather-wallpaper", false, true); break; case 7: WallpaperGallery.show(activity); break; case 8: WallpaperGallery.show(activity, true); break; default: break; } applySettings(); }).show(); }
    void onDirectionalInput() { if (backdrop != null) backdrop.navigating(); }
    /**
     * backdrop must already be set; it is assigned at the end of the constructor.
     */
    void applySettings() {
        backdrop.apply();
        videoBackdrop.apply();
        weatherBackdrop.update();
    }
    void videoSettings() {
        String current = VideoWallpaperPolicy.mode(store.text("video-wallpaper", "off"));
        String[] modes = {"off", "aurora", "orbit", "facets"};
        String[] labels = {activity.getString(R.string.video_wallpaper_off),
            activity.getString(R.string.aurora) + " · 4K", activity.getString(R.string.orbit) + " · 4K",
            activity.getString(R.string.facets) + " · 4K", activity.getString(R.string.video_wallpaper_import)};
        // Only the built-in modes can carry a checkmark; the import label (index 4) never does.
        for (int index = 0; index < modes.length; index++) if (modes[index].equals(current)) labels[index] = "✓ " + labels[index];
        new StableDialog(activity).icons(26, 14, 14, 14, 1).setTitle(R.string.video_wallpapers)
            .setItems(labels, (dialog, which) -> {
                // A chosen mode switches weather wallpaper off. The last label opens a video
                // picker with request code 14.
                if (which < modes.length) { store.bool("weather-wallpaper", false, true); store.putText("video-wallpaper", modes[which]); applySettings(); }
                else try { activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("video/mp4")
                    .addCategory(Intent.CATEGORY_OPENABLE), 14); }
                catch (Exception e) { activity.toast(R.string.picker_unavailable); }
            }).show();
    }
    void importVideoWallpaper(Uri uri) {
        if (videoImporting) { activity.toast(R.string.video_wallpaper_loading); return; }
        // The new generation number lets the importer's cancel check return true as soon as
        // pauseBackdrop, close or anything else increments the counter. Video playback is paused
        // for the duration of the import.
        videoImporting = true; final int generation = ++videoImportGeneration; videoBackdrop.pause();
        activity.toast(R.string.video_wallpaper_loading);
        activity.worker.execute(() -> { boolean saved = new VideoWallpaperImporter(activity).importVideo(uri,
            () -> videoImportGeneration != generation);
            activity.handler.post(() -> { videoImporting = false;
                if (closed) return;
                // A superseded import shows no result toast and stores nothing. It only restores
                // the backdrop, resuming video if the screen is currently resumed.
                if (generation != videoImportGeneration) { applySettings(); if (backdropResumed) videoBackdrop.resume(); return; }
                activity.toast(saved ? R.string.wallpaper_saved : R.string.video_wallpaper_invalid);
                if (saved) { store.bool("weather-wallpaper", false, true);
                    store.putText("video-wallpaper", "custom");
                } applySettings(); if (backdropResumed) videoBackdrop.resume(); }); });
    }
    /**
     * Video resume is skipped during an import, because the import's completion resumes it
     * instead. Weather resumes only once apps are loaded; catalogReady handles the later case.
     */
    void resumeBackdrop() { backdropResumed = true; backdrop.resume(); if (!videoImporting) videoBackdrop.resume();
        if (!activity.apps.isEmpty()) weatherBackdrop.resume();
        int current = store.number("bookmark-version", 0);
        // A bookmark version that changed while away triggers a re-render, so the saved row stays
        // current.
        if (current != favoriteVersion) { favoriteVersion = current; activity.renderPassive(); } }
    void catalogReady() { if (backdropResumed) weatherBackdrop.resume(); }
    /**
     * Incrementing the generation abandons any in-flight video import when the screen pauses.
     */
    void pauseBackdrop() { videoImportGeneration++; backdropResumed = false; backdrop.pause(); videoBackdrop.pause(); weatherBackdrop.pause(); }
    /**
     * Preset names line up by index with the labels: aurora, facets, orbit. Picking one turns off
     * the gallery, weather and video wallpapers and resets the imported image.
     */
    private void chooseBuiltin() { new StableDialog(activity).icons(7).setTitle(R.string.stesh_wallpapers).setItems(new String[]{activity.getString(R.string.aurora), activity.getString(R.string.facets), activity.getString(R.string.orbit)}, (dialog, which) -> { store.putText("wallpaper-preset", new String[]{"aurora", "facets", "orbit"}[which]); store.putText("wallpaper-gallery", ""); store.bool("weather-wallpaper", false, true); store.putText("video-wallpaper", "off"); wallpaper.reset(); applySettings(); }).show(); }
    /**
     * Importing runs on the worker thread. On success it disables the gallery, weather and video
     * wallpapers so that the imported image is shown.
     */
    void importWallpaper(Uri uri) { activity.worker.execute(() -> { boolean imported = wallpaper.importImage(uri); activity.handler.post(() -> { if (!closed) { activity.toast(imported ? R.string.wallpaper_saved : R.string.wallpaper_failed); if (imported) { store.putText("wallpaper-gallery", ""); store.bool("weather-wallpaper", false, true); store.putText("video-wallpaper", "off"); applySettings(); } } }); }); }
    /**
     * OK stores the trimmed text as the row filter and re-renders. The neutral button passes the
     * same text to SteshBridge without changing the filter.
     */
    private void search() { EditText input = new EditText(activity); input.setSingleLine(); input.setText(query); new StableDialog(activity).setTitle(R.string.search).setView(input).setPositiveButton(android.R.string.ok, (dialog, which) -> { query = input.getText().toString().trim(); activity.render(); }).setNeutralButton("STESH", (dialog, which) -> SteshBridge.open(activity, false, input.getText().toString().trim())).setNegativeButton(android.R.string.cancel, null).show(); }
    String query() {
        return query;
    }
    void clear() {
    }

    private void voice() { SteshBridge.open(activity, true, ""); }
    /**
     * Incrementing the generation and revision, and setting closed, makes pending worker callbacks
     * return without effect. Then the helpers are closed, any queued refresh is removed, and the
     * observer is unregistered.
     */
    void close() { videoImportGeneration++; closed = true; revision++; images.close(); netflix.close(); backdrop.close(); videoBackdrop.close(); weatherBackdrop.close(); activity.handler.removeCallbacks(refresh); activity.getContentResolver().unregisterContentObserver(observer); }
}
