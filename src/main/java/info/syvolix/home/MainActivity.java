/*
 * Runs a launcher home screen that shows a fixed header (forecast, a scrollable strip of action
 * buttons and a clock) above a vertical scroll of app and content rows. The app catalogue loads on
 * a background executor and is posted back to the main thread, where a generation counter discards
 * results that are no longer the newest. render() builds each row as a keyed section that a
 * passive render can reuse when its signature is unchanged, then reorders the container to match.
 * Key dispatch, the app-move edit mode, a stack of weakly tracked dialogs of which only the newest
 * stays visible, and a handover confirmation dialog with an optional countdown all share the
 * focus-key and pending-focus fields.
 */
package info.syvolix.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.syvolix.g2modifier.AutoUpdateCheck;
import info.syvolix.g2modifier.CompanionService;
import info.syvolix.g2modifier.DesktopSetup;
import info.syvolix.g2modifier.DeviceGuard;
import info.syvolix.g2modifier.DreamUpdateRecovery;
import info.syvolix.g2modifier.HomeDiagnostics;
import info.syvolix.g2modifier.HomeRollbackPolicy;
import info.syvolix.g2modifier.HomeUpdateRecovery;
import info.syvolix.g2modifier.InfoOverlayService;
import info.syvolix.g2modifier.OverlayToggleActivity;
import info.syvolix.g2modifier.PlayerModuleActivity;
import info.syvolix.g2modifier.PowerMenuActivity;
import info.syvolix.g2modifier.QuickSettingsActivity;
import info.syvolix.g2modifier.RecentAppsActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    protected LinearLayout rows, top;
    protected ScrollView scroll;
    private LinearLayout rowTarget, headerActions;
    protected FrameLayout root;
    HomeContent content;
    protected WeatherView weather;
    private UsbHeader usbHeader;
    WhatsNew whatsNew;
    private AutoUpdateCheck autoUpdates;
    /**
     * Parallel lists in which label i belongs to callback i; rebuildHeader and headerMenu both
     * index them together, so any insert or removal must touch both lists at the same position.
     */
    private final List<String> headerLabels = new ArrayList<>();
    private final List<Runnable> headerCallbacks = new ArrayList<>();
    protected List<AppCatalog.AppEntry> apps = new ArrayList<>();
    /**
     * Catalogue loads run on their own single thread, so a slow load never queues behind
     * icon-cache work on worker, and loads run one after another in submission order.
     */
    private final ExecutorService catalogWorker = Executors.newSingleThreadExecutor();
    protected final ExecutorService worker = Executors.newSingleThreadExecutor();
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected HomeStore store;
    /**
     * Each reload takes the next value as its revision and publishes only if that value is still
     * current; onDestroy also increments it. For example, reload A takes 1 and reload B takes 2,
     * so if A finishes after B has started, 1 != 2 and A's list is dropped.
     */
    protected int generation = 0;
    private final long startupAt = SystemClock.elapsedRealtime();
    private boolean startupDrawLogged;
    private final RowEditPolicy appEdit = new RowEditPolicy();
    /**
     * Key of the row whose app order is being edited, such as "apps" for Favorites; it is empty
     * when no edit is active.
     */
    private String editingApps = "";
    private String pendingAppRow = "";
    private String pendingAppComponent = "";
    /**
     * Counts animation frames spent by restoreAppFocus on the current pending target;
     * retainAppFocus resets it to zero.
     */
    private int appFocusAttempt;
    /**
     * Key code that finished an app move; dispatchKeyEvent swallows every event of this key until
     * its ACTION_UP arrives, then resets the field to zero.
     */
    private int consumedEditKey;
    /**
     * Moves focus to the tile tagged "app:<row>:<component>" once the row's layout has settled,
     * retrying on each animation frame. A frame either focuses the tile, or scrolls the row to the
     * tile's position so the tile is created, and then posts itself again.
     */
    private final Runnable restoreAppFocus = new Runnable() {
        public void run() {
            // Returns without reposting and without counting an attempt while a dialog or another
            // window has focus; the pending fields stay set, and onWindowFocusChanged posts this
            // runnable again when focus returns.
            if (pendingAppComponent.isEmpty()
                    || isDestroyed()
                    || !hasWindowFocus() || hasDialogs()) {
                return;
            }
            RecyclerView row = root.findViewWithTag("app-row:" + pendingAppRow);
            // Tags are only looked up once the adapter has no queued updates and no layout is
            // requested, so the view found matches the current adapter contents.
            boolean ready = row != null
                    && !row.hasPendingAdapterUpdates()
                    && !row.isLayoutRequested();
            View target = ready
                    ? row.findViewWithTag(
                    "app:" + pendingAppRow + ":"
                            + pendingAppComponent)
                    : null;
            // A holder that is being removed can still carry the tag but reports NO_POSITION, so
            // it is never chosen as the focus target.
            if (target != null
                    && row.getChildAdapterPosition(target)
                    != RecyclerView.NO_POSITION
                    && target.requestFocus()) {
                // The pending target is cleared before scrolling it into view so that later
                // renders and focus events do not start restoring it again.
                pendingAppComponent = "";
                pendingAppRow = "";
                target.requestRectangleOnScreen(new Rect(0, 0,
                                target.getWidth(), target.getHeight()),
                        true);
                return;
            }
            if (ready && row.getAdapter() != null) {
                List<String> saved =
                        appIds(pendingAppRow);
                // Rebuilds the order the row was rendered with (the edit order during a move,
                // reconciled favorites, or a completed stored order), then applies the same query
                // filter, so the index found here equals the adapter position.
                List<String> order = appEdit.active() ? appEdit.order()
                        : pendingAppRow.equals("apps")
                        ? OrderPolicy.reconcile(
                        store.list("apps"), saved)
                        : OrderPolicy.complete(
                        store.list(pendingAppRow), saved);
                List<AppCatalog.AppEntry> visible =
                        orderedApps(order, content == null ? "" : content.query());
                int index = RecyclerView.NO_POSITION;
                for (int candidate = 0; candidate < visible.size(); candidate++) {
                    if (visible.get(candidate).component
                            .equals(pendingAppComponent)) {
                        index = candidate;
                        break;
                    }
                }
                if (index != RecyclerView.NO_POSITION) {
                    row.scrollToPosition(index);
                }
            }
            // At a 60 Hz display this gives up after about one second of frames, then clears the
            // pending target.
            if (++appFocusAttempt < 60) {
                root.postOnAnimation(this);
            } else {
                pendingAppComponent = "";
                pendingAppRow = "";
            }
        }
    };
    /**
     * Section key to its signature and container view, in insertion order; render() prunes entries
     * whose view was not requested in the current pass.
     */
    private final Map<String, Section> sections = new LinkedHashMap<>();
    protected String focusKey = "";
    private List<View> desiredSections;
    /**
     * Set when a focused section was kept even though its signature changed; the global focus
     * listener then schedules another passive render so the stale section is rebuilt once focus
     * leaves it.
     */
    private boolean deferredSections;
    // Passive renders are allowed to reuse unchanged widgets and their key.
    // Explicit content changes and edit-mode transitions rebuild intentionally.
    private boolean passiveRender;
    /**
     * Records a passive render that was refused because of a dialog or an edit;
     * onWindowFocusChanged replays it when the window regains focus.
     */
    private boolean pendingPassiveRender;
    /**
     * Header or row tag that must receive focus after an appearance change; it stays set until the
     * view is found, so a later window-focus gain can retry.
     */
    private String pendingAppearanceFocus;
    /**
     * True between onResume and onPause; the handover countdown only advances while it is set.
     */
    private boolean handoverResumed;
    /**
     * Prefixed to every section signature. A package broadcast increments it, so "3:Favorites…"
     * becomes "4:Favorites…", and every section is rebuilt with fresh artwork even when titles and
     * order are unchanged.
     */
    private int iconRevision;
    /**
     * Set by package broadcasts so that the next catalogue publish refreshes sections even when
     * its signature equals the previous one.
     */
    private boolean catalogDirty;
    /**
     * Recreates the activity when the "migration-applied" key of the "home-v1" preferences
     * changes. runOnUiThread runs the block directly on the main thread or posts it there, and the
     * finishing and destroyed checks stop recreate() on an activity that is going away.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener migrationApplied =
            (preferences, key) -> {
                if ("migration-applied".equals(key)) {
                    runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed()) recreate();
                    });
                }
            };
    /**
     * Set when an intent asked for the app drawer; the drawer opens once, after the catalogue is
     * loaded and the window has focus, from reload or restoreAppearanceFocus.
     */
    private boolean requestedApps;
    private BroadcastReceiver packages;
    /**
     * Listens for ACTION_CLOSE_SYSTEM_DIALOGS; only the "homekey" reason, and only while a tracked
     * dialog is showing, closes every tracked dialog and drops any pending appearance focus.
     */
    private final BroadcastReceiver homeKey =
            new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    if ("homekey".equals(intent.getStringExtra("reason"))
                            && hasDialogs()) {
                        pendingAppearanceFocus = null;
                        dismissDialogs();
                    }
                }
            };
    /**
     * Origin row tag and tile index captured by refreshFavoriteSection; render() reads them and
     * clears the row immediately, so they are used by at most one render.
     */
    private String favoriteOriginRow;
    private int favoriteOriginIndex;
    // Incremented on every render; stale layout callbacks compare against it.
    private int renderRevision;
    /**
     * Nonce of the handover request already shown, so each request raises the confirmation dialog
     * only once.
     */
    private String shownNonce = "";

    /**
     * During section() construction rows are built into the section's container; at any other time
     * they go straight into rows.
     */
    LinearLayout rowTarget() { return rowTarget == null ? rows : rowTarget; }

    /**
     * Returns an existing section unchanged when its versioned signature matches, or when a
     * passive render finds it holding focus; otherwise it runs the builder with rowTarget
     * redirected to a new container. For example, a stored "5:Favs|a,b" and a new "5:Favs|b,a"
     * cause a rebuild, unless the old view is focused during a passive render, in which case it is
     * kept and deferredSections is set.
     */
    void section(String key, String signature, Runnable section) {
        String versionedSignature = iconRevision + ":" + signature;
        Section existing = sections.get(key);
        // A focused widget can outlive its original section source after
        // live channel or app reordering.  Preserve the complete focused
        // subtree; everything else remains source-keyed and may be reused.
        boolean preserveFocus = passiveRender && existing != null
                && existing.view.hasFocus();
        if (existing != null
                && (existing.signature.equals(versionedSignature) || preserveFocus)) {
            // A focused section kept despite a changed signature is stale, so a follow-up render
            // is requested.
            if (!existing.signature.equals(versionedSignature))
                deferredSections = true;
            desiredSections.add(existing.view);
            return;
        }
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        // reorderChannelRows finds sections by this "section:" tag, so the tag format must match
        // the "apps:" and "channel:" keys used there.
        view.setTag("section:" + key);
        LinearLayout previousTarget = rowTarget;
        rowTarget = view;
        // The finally block restores the previous target even if the builder throws, so later rows
        // never land inside an abandoned container.
        try { section.run(); }
        finally { rowTarget = previousTarget; }
        // put replaces any entry under the same key, so the old view is forgotten and removed when
        // render() reconciles rows.
        sections.put(key, new Section(versionedSignature, view));
        desiredSections.add(view);
    }

    /**
     * Pairs the signature a section was built with and its container view; both are fixed for the
     * section's lifetime.
     */
    private static final class Section {
        final String signature;
        final View view;
        Section(String signature, View view) {
            this.signature = signature;
            this.view = view;
        }
    }

    /**
     * Tracked dialogs in opening order, so the last live showing entry is the top one; weak
     * references let dismissed dialogs be collected, and menuTitles uses weak keys for the same
     * reason.
     */
    private final List<WeakReference<Dialog>> dialogs = new ArrayList<>();
    private final Map<Dialog, CharSequence> menuTitles = new WeakHashMap<>();

    /**
     * Prunes collected references first, then reports whether any tracked dialog is still showing.
     */
    boolean hasDialogs() {
        dialogs.removeIf(dialog -> dialog.get() == null);
        for (WeakReference<Dialog> reference : dialogs) {
            Dialog dialog = reference.get();
            if (dialog != null && dialog.isShowing()) return true;
        }
        return false;
    }

    /**
     * The passiveRender flag is reset in finally so that an exception inside render() cannot leave
     * later explicit renders in reuse mode.
     */
    void renderPassive() {
        // Never rebuild the launcher below an open dialog or during an edit,
        // or dismissing it returns focus to a different row.
        if (hasDialogs() || appEdit.active()
                || (content != null && content.editingRow())) {
            pendingPassiveRender = true;
            return;
        }
        pendingPassiveRender = false;
        passiveRender = true;
        try { render(); }
        finally { passiveRender = false; }
    }

    boolean editingApps() { return appEdit.active(); }

    /**
     * Scans from newest to oldest and returns the first showing dialog other than excluded, or
     * null.
     */
    private Dialog topDialog(Dialog excluded) {
        for (int index = dialogs.size() - 1; index >= 0; index--) {
            Dialog dialog = dialogs.get(index).get();
            if (dialog != null && dialog != excluded
                    && dialog.isShowing()) return dialog;
        }
        return null;
    }

    /**
     * Tracks the dialog and, from then on, keeps only the top showing dialog visible. On attach
     * the newest dialog becomes opaque; on detach the closing dialog is excluded explicitly so the
     * one beneath it is revealed. Requires the dialog to have a window.
     */
    void trackDialog(Dialog dialog, CharSequence menuTitle) {
        dialogs.removeIf(stored -> stored.get() == null);
        dialogs.add(new WeakReference<>(dialog));
        if (menuTitle != null) menuTitles.put(dialog, menuTitle);
        dialog.getWindow().getDecorView().addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {
                        setDialogLayers(topDialog(null), null);
                    }

                    @Override public void onViewDetachedFromWindow(View view) {
                        setDialogLayers(topDialog(dialog), dialog);
                    }
                });
    }

    /**
     * Hides every showing dialog except the active one by setting window alpha to 0, so stacked
     * menus stay open but unseen and reappear when the top one closes; windows whose alpha already
     * matches are not updated again.
     */
    private void setDialogLayers(Dialog active, Dialog excluded) {
        for (WeakReference<Dialog> reference : dialogs) {
            Dialog dialog = reference.get();
            if (dialog == null || dialog == excluded || !dialog.isShowing()) continue;
            Window window = dialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            float alpha = dialog == active ? 1f : 0f;
            if (attributes.alpha == alpha) continue;
            attributes.alpha = alpha;
            window.setAttributes(attributes);
        }
    }

    /**
     * Activity.startActivity routes through startActivityForResult, so this counter rises for
     * plain starts as well as for result requests.
     */
    private int externalLaunches;

    @Override public void startActivityForResult(Intent intent,
                                                 int request, Bundle options) {
        super.startActivityForResult(intent, request, options);
        externalLaunches++;
    }

    /**
     * Runs a menu action, then decides what happens to the menu. If the action launched an
     * activity, the dialogs are left alone. If no other dialog came up, the menu closes. If the
     * new top dialog has the same title, the menu reopened itself, so the old copy closes and
     * focus moves to the same grid cell; for example, index 3 focuses child 3 of the new grid.
     */
    void activateMenu(Dialog dialog, int index, Runnable action) {
        int launches = externalLaunches;
        action.run();
        if (launches != externalLaunches) return;
        Dialog active = topDialog(null);
        if (active == null || active == dialog) {
            dialog.dismiss();
            return;
        }
        CharSequence oldTitle = menuTitles.get(dialog);
        if (oldTitle != null && TextUtils.equals(oldTitle, menuTitles.get(active))) {
            dialog.dismiss();
            ViewGroup grid = active.getWindow().getDecorView()
                    .findViewWithTag("syvolix:menu-grid");
            if (grid != null && index < grid.getChildCount()) {
                grid.post(() -> grid.getChildAt(index).requestFocus());
            }
        }
        // Otherwise the action opened a different surface and owns the UI.
    }

    /**
     * Dismisses every live tracked dialog and empties the list, so hasDialogs() reports false
     * immediately afterwards.
     */
    private void dismissDialogs() {
        for (WeakReference<Dialog> reference : dialogs) {
            Dialog dialog = reference.get();
            if (dialog != null) dialog.dismiss();
        }
        dialogs.clear();
    }

    /**
     * Checks run in a fixed order: directional keys are reported to content, a finishing edit key
     * is swallowed, app-move mode handles keys, row-icon entry runs, then vertical moves inside
     * the scroll. Only keys that none of these consume reach the default dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        if (content != null && event.getAction() == KeyEvent.ACTION_DOWN
                && (key == KeyEvent.KEYCODE_DPAD_LEFT
                || key == KeyEvent.KEYCODE_DPAD_RIGHT
                || key == KeyEvent.KEYCODE_DPAD_UP
                || key == KeyEvent.KEYCODE_DPAD_DOWN)) {
            content.onDirectionalInput();
        }
        // Both auto-repeated ACTION_DOWN events and the final ACTION_UP of the key that ended an
        // edit are consumed; the UP also resets the field.
        if (consumedEditKey != 0 && key == consumedEditKey) {
            if (event.getAction() == KeyEvent.ACTION_UP) consumedEditKey = 0;
            return true;
        }
        if (appEdit.active() && !hasDialogs()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && (key == KeyEvent.KEYCODE_DPAD_CENTER
                    || key == KeyEvent.KEYCODE_ENTER
                    || key == KeyEvent.KEYCODE_BACK)) {
                // The finishing key stays consumed until it is released, so it
                // cannot fall through to row movement.
                consumedEditKey = key;
                // Center and Enter keep the new order; Back cancels it.
                finishAppMove(key != KeyEvent.KEYCODE_BACK);
                return true;
            }
            // Left and right move the selected tile only on ACTION_DOWN, but both actions are
            // consumed so focus never moves during an edit.
            if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    RecyclerView row = root.findViewWithTag("app-row:" + editingApps);
                    if (row != null && row.getAdapter() instanceof AppRowAdapter) {
                        ((AppRowAdapter) row.getAdapter()).moveSelected(
                                key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                    }
                }
                return true;
            }
            // Editing never scrolls or changes the focused row.
            if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) return true;
        }
        // Row icons carry tags that begin with "row-icon:"; being on one changes how right and
        // vertical moves are handled below.
        View focus = getCurrentFocus();
        boolean settingsIconFocus = focus != null
                && focus.getTag() instanceof String
                && ((String) focus.getTag()).startsWith("row-icon:");
        boolean entryEnabled = store != null
                && store.bool("first-tile-on-row-entry", false);
        // Moving right from a row icon enters the row at its entry tile.
        if (entryEnabled && settingsIconFocus
                && key == KeyEvent.KEYCODE_DPAD_RIGHT && !appEdit.active()
                && (content == null || !content.editingRow())
                && !hasDialogs()) {
            // With the entry option on, the ACTION_UP of a right press from a row icon is always
            // consumed; the ACTION_DOWN falls through to the default dispatch when no entry tile
            // accepts focus.
            if (event.getAction() == KeyEvent.ACTION_UP) return true;
            ChannelRecyclerView row =
                    ChannelRecyclerView.forTarget(focus);
            View entry = row == null ? null : row.firstOnEntry();
            if (entry != null && entry.requestFocus(View.FOCUS_RIGHT)) return true;
        }
        // Vertical moves are only intercepted outside edits and dialogs, and only when a scroll
        // container exists.
        if ((key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN)
                && scroll != null
                && !appEdit.active()
                && (content == null || !content.editingRow())
                && !hasDialogs()) {
            boolean cardFocus = focus instanceof Appearance.Card
                    || settingsIconFocus;
            boolean outerFocus = false;
            // Walks up the parents to find out whether the focused view sits inside the outer
            // scroll.
            for (View walk = focus; walk != null;
                 walk = walk.getParent() instanceof View
                         ? (View) walk.getParent() : null) {
                if (walk == scroll) {
                    outerFocus = true;
                    break;
                }
            }
            // Parsed as (outerFocus && cardFocus) || (entryEnabled && focus != null), so the entry
            // option alone is enough to enter this branch.
            if (outerFocus && cardFocus || entryEnabled && focus != null) {
                if (event.getAction() == KeyEvent.ACTION_UP && outerFocus && cardFocus) {
                    return true;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    int direction = key == KeyEvent.KEYCODE_DPAD_DOWN
                            ? View.FOCUS_DOWN : View.FOCUS_UP;
                    // For cards inside the scroll the search starts from the scroll container,
                    // which keeps the result inside the page; otherwise the focused view's own
                    // search is used.
                    View next = outerFocus && cardFocus
                            ? scroll.focusSearch(focus, direction)
                            : focus.focusSearch(direction);
                    if (entryEnabled) {
                        // When leaving a row icon, the move is only redirected to an entry tile if
                        // the search landed on a card; from any other view every destination
                        // qualifies.
                        boolean settingsDestination = !settingsIconFocus
                                || next instanceof Appearance.Card;
                        if (settingsDestination && next != focus) {
                            ChannelRecyclerView destination =
                                    ChannelRecyclerView.forTarget(next);
                            // Redirects only when the destination belongs to a different row, so a
                            // vertical move within the same row is left to the normal search.
                            if (destination != null
                                    && destination
                                    != ChannelRecyclerView.forTarget(focus)) {
                                View entry = destination.firstOnEntry();
                                if (entry != null && entry.requestFocus(direction)) {
                                    return true;
                                }
                            }
                        }
                    }
                    if (outerFocus && cardFocus && next != null) {
                        // HOME owns the outer scroll; the key must not fall
                        // through to the scrollable ancestor.
                        if (next != focus) next.requestFocus(direction);
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Steps run in a fixed order: the language is applied before super.onCreate, the device check
     * may stop setup, and then the store, header, scroll, receivers and listeners are created.
     * content and usbHeader come last because rebuildHeader calls usbHeader.bind.
     */
    @Override public void onCreate(Bundle instanceState) {
        HomeLanguage.apply(this);
        super.onCreate(instanceState);
        // When the check fails only a text view is shown and store stays null; onResume,
        // onNewIntent and onBackPressed test store for null before using the rest of the UI.
        if (!DeviceGuard.isTrusted(this)) {
            setContentView(Ui.text(this, "Nordvale Home: unsupported device", 24));
            return;
        }
        // HOME owns the real display; keep this before content is drawn.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        HomeDiagnostics.event(this, "home_created", -1L);
        store = new HomeStore(this);
        getSharedPreferences("home-v1", MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(migrationApplied);
        whatsNew = new WhatsNew(this,
                store.bool("initialized", false));
        // Update offers are allowed only with no dialog, no edit of either kind, a loaded
        // catalogue, and a handover expiry in the past; an absent expiry reads as 0, which always
        // counts as past.
        autoUpdates = new AutoUpdateCheck(this, () -> {
            SharedPreferences handover =
                    getSharedPreferences("handover", MODE_PRIVATE);
            return !hasDialogs() && !editingApps()
                    && content != null && !content.editingRow()
                    && !apps.isEmpty()
                    && handover.getLong("expires", 0)
                    < System.currentTimeMillis();
        });
        root = new FrameLayout(this); root.setBackgroundColor(0xFF202124); setContentView(root);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(Ui.dp(this, 42), Ui.dp(this, 22), 0, 0); root.addView(page, new FrameLayout.LayoutParams(-1, -1));
        // Children are, in order, the forecast (index 0), the header viewport (index 1) and the
        // clock (index 2). For example, with width 1000 px, clock 100 and margin 8, available is
        // 892; actions of 600 give max(min(270, 297), 292) = 292 at 1.5 density, and actions of
        // 800 give the 270 px floor.
        top = new LinearLayout(this) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // Give the forecast the width left by the clock and the header
                // actions, but never less than a third of the available space
                // (capped at 180 dp).
                if (weather != null
                        && weather.getVisibility() != View.GONE
                        && getChildCount() == 3) {
                    int totalWidth = MeasureSpec.getSize(widthSpec);
                    View clock = getChildAt(2);
                    clock.measure(MeasureSpec.UNSPECIFIED, heightSpec);
                    headerActions.measure(
                            MeasureSpec.UNSPECIFIED, heightSpec);
                    LinearLayout.LayoutParams forecast =
                            (LinearLayout.LayoutParams) weather.getLayoutParams();
                    int available = Math.max(0, totalWidth
                            - clock.getMeasuredWidth()
                            - forecast.rightMargin);
                    forecast.width = Math.max(Math.min(Ui.dp(getContext(), 180),
                                    available / 3),
                            available - headerActions.getMeasuredWidth());
                }
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams header = new LinearLayout.LayoutParams(-1, Ui.dp(this, 52));
        header.rightMargin = Ui.dp(this, 32);
        page.addView(top, header);
        weather = new WeatherView(this);
        LinearLayout.LayoutParams weatherParams = new LinearLayout.LayoutParams(
                0, Ui.dp(this, 48));
        weatherParams.rightMargin = Ui.dp(this, 8);
        top.addView(weather, weatherParams);
        // Put every header item in a horizontal viewport so moving into more
        // actions scrolls them instead of shrinking the clock away.
        HorizontalScrollView headerViewport = new HorizontalScrollView(this);
        headerViewport.setHorizontalScrollBarEnabled(false);
        headerViewport.setFocusable(false); // children own the D-pad stops
        headerViewport.setFillViewport(true);
        headerViewport.setClipToPadding(false);
        headerActions = new LinearLayout(this);
        headerActions.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        headerViewport.addView(headerActions, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, -1));
        LinearLayout.LayoutParams actionsParams =
                new LinearLayout.LayoutParams(0, -1, 1f);
        top.addView(headerViewport, actionsParams);
        // These three labels are added before rebuildHeader runs, so the optional functions entry,
        // when enabled, is always appended after them.
        addTop(getString(R.string.control),
                () -> startActivity(new Intent(this, info.syvolix.g2modifier.MainActivity.class)));
        addTop(getString(R.string.all_apps), () -> AppDrawer.show(this));
        addTop(getString(R.string.settings), this::settings);
        TextClock clock = new TextClock(this);
        clock.setFormat24Hour("HH:mm");
        clock.setTextColor(Color.WHITE);
        clock.setTextSize(22f);
        clock.setPadding(20, 0, 0, 0);
        top.addView(clock);
        // HomeScroll is cast back from scroll in onNewIntent, onBackPressed and
        // reorderChannelRows, so scroll must always be this type.
        scroll = new HomeMotion.HomeScroll(this);
        scroll.setClipChildren(false);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(0, 16, 0, 60);
        scroll.addView(rows);
        // Every package add, remove or change bumps iconRevision and marks the catalogue dirty.
        // With a data URI, the scheme-specific part is the package name, whose cached images are
        // invalidated on worker before the reload is posted back to the main thread.
        packages = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) { iconRevision++; catalogDirty = true; if (intent.getData() != null) {
            String scheme = intent.getData().getSchemeSpecificPart();
            worker.execute(() -> { ImageCache.get(MainActivity.this).invalidatePackage(scheme); handler.post(MainActivity.this::reload); });
        } else reload(); } };
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: URI, so without this scheme the filter would match
        // none of them.
        packageFilter.addDataScheme("package");
        registerReceiver(packages, packageFilter);
        IntentFilter closeSystemDialogs =
                new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Android 13 requires an explicit export flag for runtime receivers.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(homeKey, closeSystemDialogs,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(homeKey, closeSystemDialogs);
        }
        // Keep the remembered key synchronized with the focused tagged view so
        // later refreshes restore the exact tile.
        root.getViewTreeObserver().addOnGlobalFocusChangeListener((oldFocus, newFocus) -> {
            if (newFocus != null && newFocus.getTag() instanceof String)
                focusKey = (String) newFocus.getTag();
            // Runs on every focus change; if a stale focused section was kept, a passive render is
            // queued so it is rebuilt once focus has moved.
            if (deferredSections) handler.post(() -> { if (!isDestroyed() && !editingApps()) renderPassive(); });
        });
        // Logs the first frame that has both a loaded catalogue and at least one row; the flag
        // keeps it to a single log line.
        root.getViewTreeObserver().addOnDrawListener(() -> {
            if (!startupDrawLogged && !apps.isEmpty()
                    && rows.getChildCount() > 0) {
                startupDrawLogged = true;
                Log.i("TZHomeStartup",
                        "first apps draw ms=" + (SystemClock.elapsedRealtime() - startupAt)
                                + " uptime=" + SystemClock.elapsedRealtime());
            }
        });
        content = new HomeContent(this);
        usbHeader = new UsbHeader(this);
        rebuildHeader();
    }

    protected void addTop(String label, Runnable action) {
        headerLabels.add(label); headerCallbacks.add(action);
    }

    /**
     * Rebuilds the header buttons from the label lists and the current appearance settings;
     * applyAppearance calls it again after each change.
     */
    private void rebuildHeader() {
        String functions = getString(R.string.home_functions);
        int functionIndex = headerLabels.indexOf(functions);
        // The functions item is appended once when enabled and removed otherwise.
        if (Appearance.get(this, Appearance.FUNCTIONS) == 0) {
            if (functionIndex < 0) addTop(functions, this::showFunctions);
        } else if (functionIndex >= 0) {
            headerLabels.remove(functionIndex);
            headerCallbacks.remove(functionIndex);
        }
        headerActions.removeAllViews();
        // When this appearance value is 1, one gear button replaces all the labels and opens them
        // as a menu; a long press on it opens settings directly.
        if (Appearance.get(this, 7) == 1) {
            // A single-row control deliberately sacrifices direct shortcuts.
            // A long press retains Settings as the path back.
            Button menu = Ui.button(this, "\u2699",
                    this::headerMenu);
            menu.setTag("top:compact");
            menu.setContentDescription(getString(
                    R.string.appearance_quick_menu));
            menu.setOnLongClickListener(view -> {
                settings();
                return true;
            });
            headerActions.addView(menu, new LinearLayout.LayoutParams(
                    Ui.dp(this, Appearance.size(this, 52, 2)),
                    Ui.dp(this, Appearance.size(this, 42, 2))));
        } else {
            for (int index = 0; index < headerLabels.size(); index++) {
                Button button = Ui.button(this, headerLabels.get(index),
                        headerCallbacks.get(index));
                button.setTag("top:" + headerLabels.get(index));
                // The appearance value is used as an index from 0 to 2, giving 11.9, 14 or 16.1
                // sp.
                button.setTextSize(new float[] { 14f * .85f, 14f,
                        14f * 1.15f }[Appearance.get(this, 2)]);
                button.setPadding(Ui.dp(this, Appearance.size(this, 10, 2)), 6,
                        Ui.dp(this, Appearance.size(this, 10, 2)), 6);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                Ui.dp(this, Appearance.size(this, 42, 2)));
                params.setMargins(8, 0, 0, 0);
                headerActions.addView(button, params);
            }
        }
        // removeAllViews dropped any USB header view, so binding happens after the buttons are
        // re-added.
        usbHeader.bind(headerActions);
        // The header is at least 52 dp high and grows with the button size; a size of 42 gives 52,
        // a size of 48 gives 58.
        top.getLayoutParams().height = Ui.dp(this,
                Math.max(52, Appearance.size(this, 42, 2) + 10));
        top.requestLayout();
    }

    /**
     * Item i runs headerCallbacks[i], so the menu lists exactly the current labels in order.
     */
    void headerMenu() {
        new StableDialog(this)
                .icons(6, 17, 6, 18, 7, 18, 8)
                .setTitle(R.string.appearance_quick_menu)
                .setItems(headerLabels.toArray(new String[0]), (d, i) -> headerCallbacks.get(i).run())
                .show();
    }

    /**
     * The branch for each index must follow the order of home_function_actions; an index beyond 5
     * does nothing.
     */
    private void showFunctions() {
        new StableDialog(this)
                .icons(6, 5, 19, 7, 28, 26)
                .setTitle(R.string.home_functions)
                .setItems(getResources()
                                .getStringArray(R.array.home_function_actions),
                        (d, i) -> {
                            if (i == 0) startActivity(new Intent(this,
                                    QuickSettingsActivity.class)
                                    .putExtra(
                                            "fromHomeFunctions", true));
                            else if (i == 1) {
                                startActivity(new Intent(this,
                                        RecentAppsActivity.class));
                            } else if (i == 2) {
                                startActivity(new Intent(this,
                                        OverlayToggleActivity.class));
                            }
                            else if (i == 3) {
                                SteshBridge.open(this, false, "");
                            }
                            else if (i == 4) {
                                startActivity(PlayerModuleActivity.destination(this));
                            }
                            else if (i == 5) startActivity(new Intent(this,
                                    PowerMenuActivity.class));
                        })
                .show();
    }

    /**
     * Computes the focus target before the header is rebuilt, because the focused button may be
     * destroyed by rebuildHeader.
     */
    void applyAppearance() {
        // After changing text or collapsed mode, deliberately transferring
        // focus prevents Android from restoring a now nonexistent shortcut.
        View focused = root.findFocus();
        String target = focused != null && focused.getTag() instanceof String
                ? (String) focused.getTag() : focusKey;
        rebuildHeader();
        // If the focused header button no longer exists after switching layouts, focus falls back
        // to the gear button in compact mode or to the Settings button otherwise.
        if (target.startsWith("top:") && root.findViewWithTag(target) == null) {
            target = Appearance.get(this, 7) == 1 ? "top:compact"
                    : "top:" + getString(R.string.settings);
        }
        focusKey = target;
        // The rebuilt views may not be focusable yet while the Appearance
        // dialog is still open, so restore once it has finished.
        pendingAppearanceFocus = target;
        render();
        root.post(this::restoreAppearanceFocus);
    }

    /**
     * Also serves a pending app-drawer request. The appearance target is cleared only once its
     * view is found, so later window-focus gains retry until it appears.
     */
    private void restoreAppearanceFocus() {
        if (requestedApps && hasWindowFocus() && !apps.isEmpty()) {
            requestedApps = false;
            dismissDialogs();
            AppDrawer.show(this);
        }
        if (pendingAppearanceFocus == null || !hasWindowFocus()) return;
        View target = root.findViewWithTag(pendingAppearanceFocus);
        if (target != null) {
            target.requestFocus();
            focusKey = pendingAppearanceFocus;
            pendingAppearanceFocus = null;
        }
    }

    /**
     * The extra is removed so that a later resume does not open the drawer again. A handover
     * counts as pending only if a nonce exists, it is unconfirmed and it has not expired; the
     * drawer request is then dropped.
     */
    private void consumeAppsRequest() {
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("info.syvolix.home.OPEN_APPS", false)) {
            intent.removeExtra("info.syvolix.home.OPEN_APPS");
            SharedPreferences state = getSharedPreferences("handover", MODE_PRIVATE);
            // Never cover a pending handover confirmation.
            boolean pending = !state.getString("nonce", "").isEmpty()
                    && !state.getBoolean("confirmed", false)
                    && System.currentTimeMillis() < state.getLong("expires", 0);
            if (!pending) {
                requestedApps = true;
                dismissDialogs();
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Set before the finishing check so that the countdown's view of the resumed state is
        // accurate even while the activity finishes.
        handoverResumed = true;
        if (isFinishing()) return;
        consumeAppsRequest();
        // The store is absent when onCreate stopped at the device check.
        if (store != null) {
            usbHeader.start();
            HomeUpdateRecovery.restoreIfNeeded(this);
            DreamUpdateRecovery.resume(this);
            CompanionService.resumeEnabled(this);
            if (getSharedPreferences("home-control", MODE_PRIVATE).getBoolean("activated", false)
                    && Settings.canDrawOverlays(this)) {
                try {
                    startForegroundService(new Intent(this, InfoOverlayService.class));
                } catch (RuntimeException exception) {
                    Log.w("TZHome", "Modifier service unavailable",
                            exception);
                }
            }
            // On the first resume apps is still empty, so content.load() is skipped here and
            // reload's first-catalogue path triggers it 300 ms after the catalogue arrives.
            reload();
            if (!apps.isEmpty()) content.load();
            content.resumeBackdrop(); showHandover();
            // The what's-new flow does not start when the app drawer is about to open.
            if (!requestedApps) whatsNew.start();
            if (weather != null) weather.start();
            if (autoUpdates != null) autoUpdates.resume();
            // Offer recovery only after HOME is focused again, never over a dialog.
            if ("TOX3".equals(DeviceGuard.profile())) root.post(this::offerRemoteRecovery);
        }
    }

    /**
     * Posted so it runs after focus settles; it never shows over a dialog or in a window without
     * focus.
     */
    private void offerRemoteRecovery() {
        if (isFinishing() || isDestroyed() || !hasWindowFocus() || hasDialogs()) return;
        SharedPreferences state = getSharedPreferences("home-control",
                MODE_PRIVATE);
        if (state.getBoolean("activated", false)) {
            RemoteStopRecovery.offer(this);
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because consumeAppsRequest reads getIntent(); without it the new
        // extras would be ignored.
        setIntent(intent); consumeAppsRequest();
        if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME) && store != null) {
            if (autoUpdates != null) autoUpdates.dismissOffer();
            pendingAppearanceFocus = null;
            favoriteOriginRow = null;
            // A resident HOME instance must behave like Android's default home:
            // pressing HOME exits modal pickers and returns below the clock.
            dismissDialogs();
            if (appEdit.active()) finishAppMove(false);
            if (content != null) content.cancelRowEdit();
            // Increments renderRevision so layout callbacks queued by earlier renders or favorite
            // restores see a mismatch and no longer move focus down the page.
            renderRevision++;
            ((HomeMotion.HomeScroll) scroll).toTop(true);
            // Child 1 is the header viewport; it is not focusable itself, so requestFocus passes
            // focus to one of its buttons.
            if (top.getChildCount() > 1) top.getChildAt(1).requestFocus();
        }
        if (store != null) showHandover();
    }

    /**
     * Shows the confirmation once per unexpired, unconfirmed nonce. Keep records confirmation only
     * if the nonce is unchanged and not expired, using commit() so the value is written before
     * returning; Cancel and any dismissal stop the countdown.
     */
    private void showHandover() {
        SharedPreferences state = getSharedPreferences("handover", MODE_PRIVATE);
        String nonce = state.getString("nonce", "");
        if (nonce.isEmpty() || nonce.equals(shownNonce) || state.getBoolean("confirmed", false)
                || System.currentTimeMillis() >= state.getLong("expires", 0)) return;
        shownNonce = nonce;
        HandoverCountdown countdown =
                new HandoverCountdown(state.getBoolean("autoKeep", false));
        // Clears any preview first so it does not keep running under the dialog.
        clearPreview();
        AlertDialog dialog = new StableDialog(this)
                .setTitle(R.string.confirm_home)
                .setMessage(state.getBoolean("autoKeep", false)
                        ? R.string.confirm_home_auto_message
                        : R.string.confirm_home_message)
                .setPositiveButton(R.string.keep_home, (d, i) -> {
                    if (nonce.equals(state.getString("nonce", ""))
                            && System.currentTimeMillis() < state.getLong("expires", 0)) {
                        state.edit().putBoolean("confirmed", true).commit();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, i) -> countdown.cancel())
                .show();
        dialog.setOnDismissListener(d -> countdown.cancel());
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (state.getBoolean("autoKeep", false)) {
            // With auto-keep, a tick runs every second. The loop ends silently when the dialog is
            // gone, the activity is ending, the nonce changes or the request expires; when
            // countdown.tick reports completion, confirmation is recorded and the dialog closes.
            handler.post(new Runnable() {
                @Override public void run() {
                    if (!dialog.isShowing() || isDestroyed() || isFinishing()) return;
                    if (!nonce.equals(state.getString("nonce", ""))
                            || System.currentTimeMillis() >= state.getLong("expires", 0)) return;
                    SharedPreferences control = getSharedPreferences(
                            "home-control", MODE_PRIVATE);
                    // The countdown only advances while the resumed dialog has
                    // window focus, rollback is valid and the remote is bound.
                    boolean ready = handoverResumed
                            && dialog.getWindow() != null
                            && dialog.getWindow().getDecorView().hasWindowFocus()
                            && HomeRollbackPolicy.valid(DeviceGuard.profile(),
                                    control.getString("stock-home", ""),
                                    control.getInt("stock-state", -2),
                                    control.getInt("recovery-state", -2))
                            && DesktopSetup.status(MainActivity.this)
                            .getBoolean("remoteBound", false);
                    long now = SystemClock.elapsedRealtime();
                    if (countdown.tick(now, ready)) {
                        state.edit().putBoolean("confirmed", true).commit();
                        dialog.dismiss();
                    } else {
                        // Otherwise the Keep button shows the remaining seconds and the next tick
                        // is scheduled one second later.
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(
                                getString(R.string.keep_home) + " · "
                                        + countdown.remaining(now) + " s");
                        handler.postDelayed(this, 1000);
                    }
                }
            });
        }
    }

    /**
     * Safe to call repeatedly: each call supersedes earlier ones through generation, so only the
     * newest completed load updates apps.
     */
    protected void reload() {
        if (isDestroyed() || isFinishing()) return;
        final int revision = ++generation;
        // Load the catalogue off the main thread and publish only the newest
        // completed result to the UI thread.
        catalogWorker.execute(() -> {
            List<AppCatalog.AppEntry> loaded = AppCatalog.load(this);
            handler.post(() -> {
                if (revision != generation || isDestroyed()) return;
                boolean firstCatalog = apps.isEmpty();
                String currentSignature = AppCatalog.signature(apps);
                String loadedSignature = AppCatalog.signature(loaded);
                apps = loaded;
                // A package broadcast marks the catalogue dirty, so sections
                // are refreshed even when the signature is unchanged.
                boolean refreshSections = !currentSignature.equals(loadedSignature)
                        || catalogDirty || sections.isEmpty();
                if (firstCatalog) Log.i("TZHomeStartup",
                        "catalog ready ms="
                                + (SystemClock.elapsedRealtime() - startupAt));
                if (refreshSections) {
                    catalogDirty = false;
                    renderPassive();
                }
                // Notify the content once the first catalogue is available.
                if (firstCatalog && content != null) {
                    // Content is told about the first catalogue only after a 300 ms delay, and
                    // only if the activity still exists.
                    handler.postDelayed(() -> {
                        if (!isDestroyed()) {
                            content.catalogReady();
                            content.load();
                        }
                    }, 300);
                }
                if (requestedApps && hasWindowFocus()) {
                    requestedApps = false;
                    dismissDialogs();
                    AppDrawer.show(this);
                }
            });
        });
    }

    /**
     * Each call takes a new renderRevision, saves horizontal row positions, builds the requested
     * sections (reusing unchanged ones in passive mode), reconciles rows to that list, restores
     * positions of new rows, and then restores focus in one layout callback. The revision check
     * drops that callback if another render starts before layout.
     */
    protected void render() {
        final int revision = ++renderRevision;
        final int scrollY = scroll.getScrollY();
        // A passive update may occur while an overlay is open. Restoring the
        // page's old saved key would move focus to an invisible row.
        View focused = root.findFocus();
        String focusedTag = focused != null && focused.getTag() instanceof String
                ? (String) focused.getTag() : focusKey;
        // Explicit renders return to the remembered focusKey; passive ones return to whatever is
        // focused now, or to focusKey when nothing is.
        String restoreFocus = !passiveRender ? focusKey : focusedTag;
        final String returnApp = favoriteOriginRow;
        final int returnIndex = favoriteOriginIndex;
        favoriteOriginRow = null;
        // Save recycler positions immediately before replacement.
        Set<View> previousRows = new HashSet<>(recyclers(rows));
        desiredSections = new ArrayList<>();
        deferredSections = false;
        // Explicit renders clear the cache so every section is rebuilt.
        if (!passiveRender) sections.clear();
        // Saved under each recycler's tag, such as "app-row:apps", so a rebuilt row with the same
        // tag can take back its position.
        for (View child : recyclers(rows)) {
            if (child instanceof RecyclerView && child.getTag() instanceof String) {
                rowStates.put((String) child.getTag(),
                        ((RecyclerView) child).getLayoutManager()
                                .onSaveInstanceState());
            }
        }
        List<String> availableIds = new ArrayList<>();
        for (AppCatalog.AppEntry app : apps) availableIds.add(app.component);
        List<String> favoriteOrder = OrderPolicy.reconcile(store.list("apps"), availableIds);
        // The Favorites row starts with a small, user-editable default set.
        if (!store.bool("initialized", false) && !availableIds.isEmpty()) {
            List<String> defaults = FavoriteDefaults.initial(
                    store.list("apps"), availableIds);
            store.saveList("apps", defaults);
            favoriteOrder = OrderPolicy.reconcile(defaults, availableIds);
            store.bool("initialized", true, true);
        }
        // During an edit the edit order is reconciled with the current apps, so installs and
        // removals are reflected without ending the move.
        if (appEdit.active()) {
            appEdit.reconcile(editingApps.equals("apps")
                    ? favoriteOrder : appIds(editingApps));
            if (editingApps.equals("apps")) favoriteOrder = appEdit.order();
        }
        String appQuery = content == null ? "" : content.query();
        if (!favoriteOrder.isEmpty()) {
            appRow(getString(R.string.favorites),
                    orderedApps(favoriteOrder, appQuery), "apps");
        }
        renderExtra();
        // Replace/reuse only source-owned visible containers. This avoids a
        // full-page destructive rebuild.
        sections.entrySet().removeIf(item ->
                !desiredSections.contains(item.getValue().view));
        for (int i = rows.getChildCount() - 1; i >= 0; i--) {
            if (!desiredSections.contains(rows.getChildAt(i))) {
                rows.removeViewAt(i);
            }
        }
        // Places sections in the requested order with as few moves as possible. For example, rows
        // [A,B,C] and desired [A,C,B]: at i = 1, C is removed and re-added at 1, giving [A,C,B],
        // and B then already matches.
        for (int i = 0; i < desiredSections.size(); i++) {
            View target = desiredSections.get(i);
            if (i < rows.getChildCount() && rows.getChildAt(i) == target) continue;
            if (target.getParent() == rows) rows.removeView(target);
            rows.addView(target, i);
        }
        // Restore only freshly built recyclers. A reused row already owns its
        // horizontal offset.
        for (View child : recyclers(rows)) {
            if (child instanceof RecyclerView && !previousRows.contains(child)
                    && rowStates.containsKey(child.getTag())) {
                ((RecyclerView) child).getLayoutManager()
                        .onRestoreInstanceState(rowStates.get(child.getTag()));
            }
        }
        // Keeps the selected tile scrolled into view after the edited row is rebuilt.
        if (appEdit.active()) {
            RecyclerView row = root.findViewWithTag("app-row:" + editingApps);
            if (row != null) {
                row.scrollToPosition(appEdit.order().indexOf(appEdit.selected()));
            }
        }
        // A passive refresh that kept the focused view needs no focus or
        // scroll restoration.
        if (passiveRender && returnApp == null && pendingAppComponent.isEmpty()
                && focused != null && focused.isAttachedToWindow() && focused.hasFocus()) {
            return;
        }
        rows.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override @SuppressWarnings("deprecation") public void onGlobalLayout() {
                // The listener removes itself on its first call, so it runs once per render.
                rows.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (revision != renderRevision) return;
                if (returnApp != null && hasWindowFocus()) {
                    focusFavoriteOrigin(returnApp, returnIndex);
                    return;
                }
                // A pending app focus takes over from the generic restore and runs its own retry
                // loop.
                if (!pendingAppComponent.isEmpty()) {
                    restoreAppFocus.run();
                    return;
                }
                if (focused != null && focused.isAttachedToWindow()
                        && focused.hasFocus()) {
                    // The focused view survived; never move the user to
                    // another row or scroll away from it.
                    return;
                }
                // An overlay covering this page must not cause focus or scroll
                // changes beneath it.
                if (!hasWindowFocus()) {
                    return;
                }
                focusKey = restoreFocus; restoreFocus();
                View target = root.findViewWithTag(restoreFocus);
                // App tiles, row-move controls and saved content are scrolled into view; any other
                // target restores the page's previous vertical offset.
                if ((restoreFocus.startsWith("row-move:")
                        || restoreFocus.startsWith("app:")
                        || restoreFocus.startsWith("content:saved:"))
                        && target != null) {
                    target.requestRectangleOnScreen(
                            new Rect(0, 0, target.getWidth(),
                                    target.getHeight()), true);
                } else {
                    scroll.scrollTo(0, scrollY);
                }
            }
        });
    }

    // Recursively find RecyclerViews across the whole rows tree.
    private List<View> recyclers(ViewGroup parent) {
        // Does not descend into a RecyclerView, so tiles inside a row are never collected as rows.
        List<View> found = new ArrayList<View>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof RecyclerView) found.add(child);
            else if (child instanceof ViewGroup) found.addAll(recyclers((ViewGroup) child));
        }
        return found;
    }

    protected void renderExtra() { if (content != null) content.render(); }

    /**
     * Row offsets are captured before rendering, so the animation runs from the old positions to
     * the new ones.
     */
    void renderRowsAnimated() {
        // Capture row offsets before rendering and animate to the new ones.
        Map<String, Float> previous = HomeMotion.captureRows(rows);
        render();
        HomeMotion.animateRows(rows, previous);
    }

    /**
     * Reorders only the listed sections, in place, leaving other rows where they are. For example,
     * with rows [H,Z,X,F,Y] and rowOrder [X,Y,Z], the movable list is [X,Y,Z] and the target is
     * [H,X,Y,F,Z]; H and F keep their slots.
     */
    void reorderChannelRows(List<String> rowOrder, String movedRow) {
        List<View> movable = new ArrayList<>();
        for (String id : rowOrder) {
            View view = rows.findViewWithTag("section:"
                    + (AppCatalog.isCatalogRow(id) ? "apps:" : "channel:") + id);
            if (view != null && view.getParent() == rows) movable.add(view);
        }
        // Rows that are not being reordered keep their positions; only the
        // slots occupied by movable sections are refilled in the new order.
        Set<View> movingSections = new HashSet<>(movable);
        List<View> complete = new ArrayList<>();
        for (int i = 0, next = 0; i < rows.getChildCount(); i++) {
            View current = rows.getChildAt(i);
            complete.add(movingSections.contains(current) ? movable.get(next++)
                    : current);
        }
        // Nothing is moved or animated when the rows already match the target order.
        boolean alreadyCanonical = true; for (int i = 0; i < complete.size(); i++) if (rows.getChildAt(i) != complete.get(i)) alreadyCanonical = false;
        if (alreadyCanonical) return;
        // Resolved before any moves so the reorder hooks and the fallback swap rule know which row
        // the user moved. It is null when movedRow has no section.
        View moved = rows.findViewWithTag("section:"
                + (AppCatalog.isCatalogRow(movedRow) ? "apps:" : "channel:")
                + movedRow);
        HomeMotion.HomeScroll homeScroll = (HomeMotion.HomeScroll) scroll;
        homeScroll.beginRowReorder();
        Map<String, Float> previous = HomeMotion.captureRows(rows);
        // Running row animations are cancelled after positions are captured and before any view
        // moves.
        for (int i = 0; i < rows.getChildCount(); i++) rows.getChildAt(i).animate().cancel();
        for (int target = 0; target < complete.size(); target++) {
            View expected = complete.get(target);
            while (rows.getChildAt(target) != expected) {
                // The moved row itself stays in place; the occupant is moved
                // to its slot instead.
                if (expected == moved) {
                    int managedTop = rows.indexOfChild(moved);
                    View current = rows.getChildAt(target);
                    rows.removeViewAt(target);
                    rows.addView(current, managedTop);
                } else {
                    rows.removeView(expected); rows.addView(expected, target);
                }
            }
        }
        homeScroll.animateRowReorder(rows, previous, moved);
    }

    protected void restoreFocus() {
        if (!focusKey.isEmpty()) {
            View target = root.findViewWithTag(focusKey);
            if (target != null) target.requestFocus();
        }
    }

    /**
     * The result follows order, not catalogue order; ids missing from the catalogue are skipped.
     * The query matches a case-insensitive substring of the label, so "Tv" matches "Smart TV", and
     * an empty query keeps everything.
     */
    private List<AppCatalog.AppEntry> orderedApps(List<String> order, String query) {
        List<AppCatalog.AppEntry> result = new ArrayList<>();
        for (String component : order) {
            for (AppCatalog.AppEntry app : apps) {
                if (app.component.equals(component)
                        && (query.isEmpty() || app.label.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))))
                    result.add(app);
            }
        }
        return result;
    }

    /**
     * Scrolls to the start, then focuses the first tile on the next pass, once the layout manager
     * has created it.
     */
    void focusAppRow(String listKey) {
        RecyclerView row = root.findViewWithTag("app-row:" + listKey);
        if (row == null) return;
        row.scrollToPosition(0);
        row.post(() -> {
            View first = row.getLayoutManager().findViewByPosition(0);
            if (first != null) {
                first.requestFocus();
                first.requestRectangleOnScreen(
                        new Rect(0, 0, first.getWidth(), first.getHeight()),
                        true);
            }
        });
    }

    /**
     * "non-tv-app-order" keeps only non-TV apps; any other key returns every catalogue component
     * in catalogue order.
     */
    private List<String> appIds(String key) {
        List<String> result = new ArrayList<>();
        for (AppCatalog.AppEntry app : apps) {
            if ("non-tv-app-order".equals(key) && !app.nonTv) continue;
            result.add(app.component);
        }
        return result;
    }

    /**
     * Uses the edit order while this row is being edited, otherwise the stored order completed
     * with the current apps. The optional non-TV row is omitted when empty, and a stored "title:"
     * value overrides the default title.
     */
    void catalogSection(String key) {
        boolean optional = "non-tv-app-order".equals(key);
        List<AppCatalog.AppEntry> entries = orderedApps(appEdit.active() && editingApps.equals(key)
                ? appEdit.order() : OrderPolicy.complete(store.list(key), appIds(key)), content.query());
        if (!optional || !entries.isEmpty())
            appRow(store.text("title:" + key, getString(optional
                            ? R.string.non_tv_apps : R.string.all_apps)), entries, key);
    }

    /**
     * The signature includes every entry, so any change in membership or order rebuilds the row.
     */
    protected void appRow(String title, List<AppCatalog.AppEntry> entries, String listKey) {
        // Icon changes may have identical names and order. Bind the versioned
        // signature so a section rebuild cannot retain stale artwork.
        section("apps:" + listKey, title + AppCatalog.signature(entries), () ->
                buildAppRow(title, entries, listKey));
    }

    private void buildAppRow(String title, List<AppCatalog.AppEntry> entries,
                             String listKey) {
        // Catalogue rows get a clickable title that opens the row menu; other rows get a plain
        // title.
        rowTitle(title, AppCatalog.isCatalogRow(listKey) ? () -> content.rowMenu(title, listKey) : null);
        RecyclerView recycler = new ChannelRecyclerView(this);
        recycler.setTag("app-row:" + listKey);
        recycler.setLayoutManager(HomeMotion.rowLayout(this));
        HomeMotion.configure(recycler);
        recycler.setClipToPadding(false);
        boolean canonical = AppCatalog.isCatalogRow(listKey);
        // Catalogue rows use a plain gutter; other rows keep the channel gutter.
        recycler.setPadding(canonical ? 8
                        : Ui.dp(this, Appearance.channelGutter(this)) + 8,
                8, 8, 8);
        ChannelRowControls controls = canonical
                ? content.controls(title, listKey,
                this.getDrawable(android.R.drawable.ic_dialog_dialer)) : null;
        // Touch dragging applies only to the selected tile during a move in this row; long-press
        // dragging is off, and a drag starts from the tile's touch listener.
        ItemTouchHelper dragHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
            private boolean changed;
            @Override public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getBindingAdapterPosition();
                // Allows horizontal dragging only for the selected tile of the row being edited;
                // stale or out-of-range positions get no movement.
                return position < 0 || position >= entries.size() ? 0 : appEdit.active()
                        && editingApps.equals(listKey)
                        && entries.get(position).component.equals(appEdit.selected())
                        ? super.getMovementFlags(recyclerView, viewHolder) : 0;
            }
            @Override public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                                            RecyclerView.ViewHolder target) {
                int from = source.getBindingAdapterPosition();
                int to = target.getBindingAdapterPosition();
                if (from < 0 || to < 0 || !appEdit.active() || !editingApps.equals(listKey)) return false;
                // The edit order can be larger than entries when a query filters the row, so the
                // step is measured in edit-order indices. For example, order [a,b,c,d], selected b
                // at 1, target d at 3 gives move(2).
                appEdit.move(appEdit.order().indexOf(entries.get(to).component)
                        - appEdit.order().indexOf(appEdit.selected()));
                changed = true;
                // entries is the same list the adapter binds from, so it is reordered here to keep
                // positions consistent with notifyItemMoved.
                AppCatalog.AppEntry item = entries.remove(from);
                entries.add(to, item);
                focusKey = "app:" + listKey + ":" + item.component;
                recyclerView.getAdapter().notifyItemMoved(from, to);
                return true;
            }
            // After a drop that moved something, the new order is saved on the next pass, unless
            // the edit has already ended.
            @Override public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                if (changed) {
                    changed = false;
                    recyclerView.post(() -> {
                        if (appEdit.active() && editingApps.equals(listKey))
                            finishAppMove(true);
                    });
                }
            }
            @Override public boolean isLongPressDragEnabled() { return false; }
            @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {}
        });
        dragHelper.attachToRecyclerView(recycler);
        // IDs are fixed from the first positions but looked up by component, so an ID stays with
        // its app when it moves.
        recycler.setAdapter(new AppRowAdapter() {
            final Map<String, Long> stable = new HashMap<>();
            {
                // Stable IDs let the platform change only the moved slots
                // instead of rebinding the entire row.
                setHasStableIds(true);
                for (int i = 0; i < entries.size(); i++) {
                    stable.put(entries.get(i).component, (long) i);
                }
            }
            @Override public long getItemId(int position) {
                return stable.get(entries.get(position).component);
            }
            // Moves the selected tile one step for a D-pad press. It returns early when the tile
            // is not in this row or is already at the edge, but focus retention is armed first so
            // focus still returns to it.
            @Override void moveSelected(int direction) {
                String component = appEdit.selected();
                int from = 0;
                while (from < entries.size() && !entries.get(from).component.equals(component)) from++;
                if (from == entries.size()) return;
                retainAppFocus(listKey, component);
                int to = from + direction;
                if (to < 0 || to >= entries.size()) return;
                LinearLayoutManager manager = (LinearLayoutManager)
                        recycler.getLayoutManager();
                // Stop inertial motion, then keep the first visible child's
                // actual offset as the anchor.
                recycler.stopScroll();
                int firstAdapterPosition = manager.findFirstVisibleItemPosition();
                View logicalAnchor =
                        manager.findViewByPosition(firstAdapterPosition);
                int leftOffset = logicalAnchor == null ? 0 :
                        manager.getDecoratedLeft(logicalAnchor)
                                - recycler.getPaddingLeft();
                int firstVisible = manager.findFirstCompletelyVisibleItemPosition();
                int lastVisible = manager.findLastCompletelyVisibleItemPosition();
                List<String> order = appEdit.order();
                appEdit.move(order.indexOf(entries.get(to).component)
                        - order.indexOf(component));
                entries.add(to, entries.remove(from));
                notifyItemMoved(from, to);
                // If the moved tile stays fully visible the row is pinned to its previous offset;
                // otherwise it scrolls just enough to show the tile.
                if (logicalAnchor == null || to < firstVisible || to > lastVisible) {
                    // Scroll only when the moved card leaves the fully
                    // visible range.
                    manager.scrollToPosition(to);
                } else {
                    manager.scrollToPositionWithOffset(firstAdapterPosition,
                            leftOffset);
                }
            }
            // Each tile is a focusable card whose width follows the appearance size; one
            // appearance value changes the label padding and another hides the label.
            @Override public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LinearLayout layout = new Appearance.Card(MainActivity.this);
                layout.setOrientation(LinearLayout.VERTICAL);
                // Every horizontal tile is itself a D-pad stop.
                layout.setFocusable(true);
                layout.setPadding(0, 0, 0, 0);
                Appearance.paint(layout, false, false);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                        Ui.dp(MainActivity.this, Appearance.size(MainActivity.this, 144, 0)),
                        RecyclerView.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, Ui.dp(MainActivity.this, 12), 0);
                layout.setLayoutParams(params);
                AppTileArtwork image = new AppTileArtwork(MainActivity.this);
                layout.addView(image, new LinearLayout.LayoutParams(-1, -2));
                TextView text = Ui.text(MainActivity.this, "", 13);
                if (Appearance.get(MainActivity.this, 3) == 2) {
                    text.setPadding(Ui.dp(MainActivity.this, 10), 0,
                            Ui.dp(MainActivity.this, 10),
                            Ui.dp(MainActivity.this, 3));
                } else {
                    text.setPadding(Ui.dp(MainActivity.this, 6), 0,
                            Ui.dp(MainActivity.this, 6), 0);
                }
                text.setSingleLine(true);
                text.setEllipsize(TextUtils.TruncateAt.END);
                text.setVisibility(Appearance.get(MainActivity.this, 11) != 0
                        ? View.GONE : View.VISIBLE);
                layout.addView(text);
                return new AppHolder(layout, image, text);
            }
            // selected is fixed at bind time; beginAppMove and finishAppMove call render(), which
            // rebuilds sections and adapters, so the flag is refreshed when the edit state
            // changes.
            @Override public void onBindViewHolder(AppHolder holder, int position) {
                AppCatalog.AppEntry app = entries.get(position);
                String itemFocusKey = "app:" + listKey + ":" + app.component;
                boolean selected = appEdit.active() && editingApps.equals(listKey)
                        && appEdit.selected().equals(app.component);
                holder.bindArtwork(app.image, 0);
                holder.text.setText((selected ? "↔ " : "") + app.label);
                holder.itemView.setTag(itemFocusKey);
                holder.itemView.setContentDescription(app.label);
                holder.itemView.setOnTouchListener((view, event) -> {
                    // Only the selected tile starts a drag on touch down, and the parent is told
                    // not to intercept the gesture; returning false still lets clicks through.
                    if (selected && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        recycler.getParent().requestDisallowInterceptTouchEvent(true);
                        dragHelper.startDrag(holder);
                    }
                    return false;
                });
                // A click on the selected tile ends the move and keeps the order; any other click
                // opens the app.
                holder.itemView.setOnClickListener(view -> {
                    if (selected) finishAppMove(true);
                    else openApp(app.component);
                });
                holder.itemView.setOnLongClickListener(view -> {
                    if (!appEdit.active()) appMenu(app, listKey);
                    return true;
                });
                holder.itemView.setOnKeyListener((view, keyCode, event) -> {
                    // The selected tile ignores key handling here; during an edit,
                    // dispatchKeyEvent has already consumed its keys.
                    if (event.getAction() != KeyEvent.ACTION_DOWN
                            || selected) return false;
                    int adapterPosition = holder.getBindingAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) return false;
                    // Right at the last tile is swallowed so focus does not leave the row; left at
                    // the first tile goes to the row's control icon, only on the first press so a
                    // held key does not bounce.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && adapterPosition == entries.size() - 1) return true;
                    if (controls != null && keyCode == KeyEvent.KEYCODE_DPAD_LEFT && adapterPosition == 0) {
                        if (event.getRepeatCount() == 0) controls.icon.requestFocus();
                        return true;
                    }
                    // Horizontal moves stay inside this row.
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                            || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                            && event.hasNoModifiers()) {
                        int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                                ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
                        View next = recycler.focusSearch(view, direction);
                        if (next != null && next != view)
                            return next.requestFocus(direction);
                    }
                    return false;
                });
                // Paints the current focus state at bind, since a recycled view may still hold
                // focus.
                Appearance.paint(holder.itemView, holder.itemView.hasFocus(), selected);
                holder.itemView.setOnFocusChangeListener((view, focused) -> {
                    Appearance.paint(view, focused, selected);
                    HomeMotion.focus(view, focused);
                    if (focused) focusKey = itemFocusKey;
                });
            }
            @Override public int getItemCount() { return entries.size(); }
        });
        // Rows without controls are added directly; rows with controls wrap the icon and the
        // recycler in a horizontal layout, where the recycler takes the remaining width.
        if (controls == null) {
            rowTarget().addView(recycler, new LinearLayout.LayoutParams(-1, Ui.dp(this, Appearance.rowHeight(this, 104, 0))));
        } else {
            // Keep the channel control independently focusable beside the row.
            LinearLayout layout = new LinearLayout(this);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(controls);
            layout.addView(recycler, new LinearLayout.LayoutParams(0, -1, 1));
            rowTarget().addView(layout, new LinearLayout.LayoutParams(-1,
                    Ui.dp(this, Appearance.rowHeight(this, 104, 0))));
        }
    }

    /**
     * Saved horizontal layout state per row tag; it outlives individual renders so rebuilt rows
     * reopen at the same offset.
     */
    private final Map<String, Parcelable> rowStates = new HashMap<>();

    /**
     * Lets dispatchKeyEvent move the selected tile without knowing the anonymous adapter type.
     */
    private abstract static class AppRowAdapter extends RecyclerView.Adapter<AppHolder> {
        abstract void moveSelected(int direction);
    }

    static class AppHolder extends RecyclerView.ViewHolder {
        ImageView image; TextView text;
        /**
         * Banner artwork fills the tile, so its padding is forced to 0; other artwork uses the
         * requested padding.
         */
        void bindArtwork(Drawable drawable,
                         int controlledPadding) {
            drawable = AppBannerDrawable.forTile(drawable);
            if (drawable instanceof AppBannerDrawable) controlledPadding = 0;
            itemView.setPadding(controlledPadding, controlledPadding,
                    controlledPadding, controlledPadding);
            image.setImageDrawable(drawable);
        }
        AppHolder(View view, ImageView image, TextView text) {
            super(view);
            this.image = image;
            this.text = text;
        }
    }

    /**
     * Starts a move from the stored order completed with the current apps (favorites are
     * reconciled instead), arms focus retention on the tile, and renders so the adapter picks up
     * the selected state.
     */
    void beginAppMove(String listKey, String component) {
        List<String> ids = appIds(listKey);
        List<String> stored = listKey.equals("apps") ? OrderPolicy.reconcile(store.list("apps"), ids)
                : OrderPolicy.complete(store.list(listKey), ids);
        editingApps = listKey; appEdit.begin(component, stored);
        // Put focus on the selected recycler item, never on the remembered
        // key from before the long-press dialog.
        retainAppFocus(listKey, component);
        Toast.makeText(this, R.string.move_app_hint, Toast.LENGTH_LONG).show();
        render();
    }

    /**
     * Keep saves the confirmed order under the edited row's key; otherwise the edit is dropped.
     * Focus retention is armed before editingApps is cleared, because it needs the row key.
     */
    void finishAppMove(boolean keep) {
        String component = appEdit.selected();
        if (keep) store.saveList(editingApps, appEdit.confirm());
        else appEdit.cancel();
        retainAppFocus(editingApps, component);
        editingApps = ""; if (content != null) content.consumePending(); render();
        if (content != null) content.load();
    }

    /**
     * Earlier callbacks are removed first, so only one retry loop runs, starting from attempt 0.
     */
    private void retainAppFocus(String listKey, String component) {
        pendingAppRow = listKey;
        pendingAppComponent = component;
        appFocusAttempt = 0;
        focusKey = "app:" + listKey + ":" + component;
        root.removeCallbacks(restoreAppFocus);
        root.postOnAnimation(restoreAppFocus);
    }

    /**
     * A menu title is clickable but not focusable, so D-pad navigation passes over titles.
     */
    protected void rowTitle(String text, Runnable menu) {
        TextView title = Ui.text(this, text, 19);
        title.setPadding(8, 18, 0, 6);
        if (menu != null) {
            title.setOnClickListener(view -> menu.run());
            title.setFocusable(false);
        }
        rowTarget().addView(title);
    }

    protected void appMenu(AppCatalog.AppEntry app, String listKey) {
        appMenu(app, listKey, true);
    }

    /**
     * Item 0 toggles favorite and item 1 starts a move in the editable menu. Without editing, item
     * 1 is App info, which falls through to the else branch.
     */
    protected void appMenu(AppCatalog.AppEntry app, String listKey, boolean editable) {
        String favorite = getString(store.list("apps").contains(app.component)
                ? R.string.remove_favorite : R.string.add_favorite);
        String[] labels = editable ? new String[] { favorite,
                getString(R.string.move_app), getString(R.string.app_info) }
                : new String[] { favorite, getString(R.string.app_info) };
        int[] icons = editable
                ? new int[] { 20, 22, 19 }
                : new int[] { 20, 19 };
        new StableDialog(this)
                .icons(icons)
                .setTitle(app.label).setItems(labels, (dialog, which) -> {
                    if (which == 0) {
                        store.toggle("apps", app.component);
                        // Only the Favorites section changes; keep the focused
                        // tile's row as the return target.
                        refreshFavoriteSection("apps:apps", editable
                                ? "app-row:" + listKey : null);
                    }
                    else if (editable && which == 1) beginAppMove(listKey, app.component);
                    else {
                        try {
                            // A malformed component gives a null name; the resulting exception is
                            // caught like a missing settings screen and shows a toast.
                            ComponentName name = ComponentName.unflattenFromString(app.component);
                            startActivity(new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + name.getPackageName())));
                        } catch (Exception error) { toast(R.string.unavailable); }
                    }
                }).show();
    }

    /**
     * Records the focused tile index in the origin row, or no origin when nothing there is
     * focused, removes the section so even a passive render rebuilds it, and renders; render's
     * layout callback then calls focusFavoriteOrigin.
     */
    void refreshFavoriteSection(String sectionKey, String originTag) {
        RecyclerView originRow = originTag == null ? null
                : root.findViewWithTag(originTag);
        View focused = originRow == null ? null : originRow.getFocusedChild();
        favoriteOriginRow = focused == null ? null : originTag;
        favoriteOriginIndex = focused == null
                ? 0 : Math.max(0, originRow.getChildAdapterPosition(focused));
        sections.remove(sectionKey);
        renderPassive();
    }

    /**
     * Falls back to the first tile of the all-apps row, or of the first remaining row, when the
     * origin row is gone. The index is clamped, so index 5 in a row now holding 3 tiles focuses
     * position 2; an empty row is left alone.
     */
    private void focusFavoriteOrigin(String originRow, int originIndex) {
        RecyclerView row = rows.findViewWithTag(originRow);
        if (row == null) {
            // The origin row disappeared. Use the first tile of the all-apps
            // row, or else the first remaining row.
            row = rows.findViewWithTag("app-row:all-app-order");
            originIndex = 0;
            if (row == null) {
                List<View> remaining = recyclers(rows);
                if (remaining.isEmpty()) return;
                row = (RecyclerView) remaining.get(0);
            }
        }
        if (row.getAdapter() == null
                || row.getAdapter().getItemCount() == 0) return;
        int position = Math.min(originIndex,
                row.getAdapter().getItemCount() - 1);
        View target = row.getLayoutManager().findViewByPosition(position);
        if (target != null) {
            target.requestFocus();
            return;
        }
        // If the tile is not laid out yet, the row scrolls to it and one layout callback focuses
        // it, unless another render has started or the window lost focus.
        int expectedRevision = renderRevision;
        row.scrollToPosition(position);
        RecyclerView targetRow = row;
        targetRow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                targetRow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                View created = targetRow.getLayoutManager().findViewByPosition(position);
                if (expectedRevision == renderRevision
                        && hasWindowFocus()
                        && created != null)
                    created.requestFocus();
            }
        });
    }

    /**
     * Launches in a new task; on failure the catalogue is reloaded, as the entry may no longer
     * exist.
     */
    protected void openApp(String component) {
        clearPreview();
        try { startActivity(new Intent(Intent.ACTION_MAIN)
                .setComponent(ComponentName.unflattenFromString(component))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Exception error) { toast(R.string.unavailable); reload(); }
    }

    protected void settings() { if (content != null) content.settings(); }
    protected void toast(int message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
    protected void clearPreview() { if (content != null) content.clear(); }

    /**
     * Losing focus clears the preview. Regaining it replays everything deferred while focus was
     * away: the recovery offer, app focus, appearance focus or the drawer request, and a refused
     * passive render.
     */
    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (!focus) clearPreview();
        else {
            if (root != null && "TOX3".equals(DeviceGuard.profile()))
                root.post(this::offerRemoteRecovery);
            if (!pendingAppComponent.isEmpty()) root.post(restoreAppFocus);
            // Restore after focus settles.
            if (pendingAppearanceFocus != null || requestedApps)
                root.post(this::restoreAppearanceFocus);
            // Replay a passive render that was deferred while focus was away.
            if (pendingPassiveRender) {
                handler.post(() -> {
                    if (!isDestroyed()) renderPassive();
                });
            }
        }
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        if (content != null) content.load();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results for request 12 are handed to importWallpaper and those for request 14 to
        // importVideoWallpaper, each only on RESULT_OK with a data URI.
        if (request == 12 && result == RESULT_OK && data != null && data.getData() != null) content.importWallpaper(data.getData());
        if (request == 14
                && result == RESULT_OK && data != null
                && data.getData() != null) {
            if (content != null) content.importVideoWallpaper(data.getData());
        }
    }

    /**
     * Back first ends an app move, then a row edit; otherwise it scrolls to the top and focuses
     * the header. Without a store (device check failed) it finishes the activity.
     */
    @Override public void onBackPressed() {
        clearPreview();
        if (appEdit.active()) {
            finishAppMove(false);
            return;
        }
        if (content != null && content.cancelRowEdit()) return;
        if (store == null) { finish(); return; }
        // Invalidates pending render layout callbacks so they do not pull focus back down after
        // the jump to the top.
        renderRevision++;
        ((HomeMotion.HomeScroll) scroll).toTop(false);
        top.getChildAt(1).requestFocus();
    }

    @Override protected void onPause() {
        // Cleared so the handover countdown stops advancing while paused.
        handoverResumed = false;
        if (autoUpdates != null) autoUpdates.pause();
        if (whatsNew != null) whatsNew.stop();
        if (content != null) content.pauseBackdrop(); super.onPause();
    }

    @Override protected void onStop() {
        if (usbHeader != null) usbHeader.stop();
        if (content != null) content.pauseBackdrop();
        if (weather != null) weather.stop(); clearPreview(); super.onStop();
    }

    @Override protected void onDestroy() {
        if (usbHeader != null) usbHeader.close();
        getSharedPreferences("home-v1", MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(migrationApplied);
        if (autoUpdates != null) autoUpdates.close();
        dismissDialogs();
        // Incrementing generation makes any in-flight catalogue result discard itself; handler
        // callbacks are cleared, and both executors are interrupted with shutdownNow.
        generation++; if (content != null) content.close(); if (weather != null) weather.close();
        handler.removeCallbacksAndMessages(null); worker.shutdownNow();
        catalogWorker.shutdownNow();
        if (packages != null) { unregisterReceiver(packages);
            unregisterReceiver(homeKey); }
        super.onDestroy();
    }
}
