/*
 * Shows a dialog listing the gallery themes plus a final download entry, and either opens the
 * saver settings screen for downloading or opens a grid dialog for the chosen theme. The grid
 * dialog loads the theme's scene list on a single-thread executor, then on the main handler
 * installs a Tiles adapter and scrolls to and focuses the scene that is currently saved. Tiles
 * decode thumbnails on that same executor into a byte-bounded LRU cache, and each Tile remembers
 * the scene it is bound to so that late results for reused views are dropped. Dismissing the grid
 * clears the adapter and shuts the executor down. Tapping a tile asks for an interval and saves a
 * WallpaperRotation.
 */
package info.syvolix.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.concurrent.Executors;

/** Theme and interval chooser for the wallpaper gallery. */
final class WallpaperGallery {
    static void show(MainActivity activity) {
        show(activity, false);
    }

    static void show(MainActivity activity, boolean motion) {
        String[] titles = activity.getResources().getStringArray(R.array.gallery_themes);
        // The copy has one extra slot at the end for the download entry, so with six theme titles
        // indices 0 to 5 are themes and index 6 is download.
        final String[] items = Arrays.copyOf(titles, titles.length + 1);
        items[titles.length] = activity.getString(motion ? R.string.motion_download : R.string.gallery_download_full);
        new StableDialog(activity)
                .setTitle(motion ? R.string.motion_gallery : R.string.gallery_title)
                .setItems(items, (dialog, which) -> {
                    if (which == titles.length) {
                        activity.startActivity(new Intent(activity, SaverSettingsActivity.class)
                                .putExtra("open-gallery-download", true)
                                .putExtra("download-motion", motion));
                        return;
                    }
                    // A theme index is used directly on WallpaperRotation.THEMES, so the
                    // gallery_themes array must list titles in the same order and count; motion
                    // galleries prefix "motion-", which WallpaperRotation.baseTheme strips again
                    // when parsing.
                    openTheme(activity, (motion ? "motion-" : "") + WallpaperRotation.THEMES[which],
                            titles[which]);
                })
                .show();
    }

    /** Thumbnails are decoded on demand in a single-thread worker. */
    private static void openTheme(MainActivity activity, String theme, String title) {
        android.widget.LinearLayout root = new android.widget.LinearLayout(activity);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        // The same padding is reused below to keep the window inside the screen.
        int padding = Ui.dp(activity, 12);
        root.setPadding(padding, padding, padding, padding);
        android.widget.TextView state = Ui.text(activity, title, 20);
        root.addView(state);
        androidx.recyclerview.widget.RecyclerView grid =
                new androidx.recyclerview.widget.RecyclerView(activity);
        androidx.recyclerview.widget.GridLayoutManager manager =
                new androidx.recyclerview.widget.GridLayoutManager(activity, 3);
        grid.setLayoutManager(manager);
        // -1 is MATCH_PARENT, so the grid fills the space under the title.
        root.addView(grid, new android.widget.LinearLayout.LayoutParams(-1, -1));
        android.app.AlertDialog dialog = new StableDialog(activity).create();
        dialog.setView(root, 0, 0, 0, 0);
        // One thread means the scene list load, queued first, finishes before any thumbnail decode
        // queued later by the adapter, and decodes run one at a time.
        java.util.concurrent.ExecutorService worker = Executors.newSingleThreadExecutor();
        // Clearing the adapter detaches holders, and shutdownNow interrupts work still running and
        // drops queued decodes once the grid is closed.
        dialog.setOnDismissListener(d -> {
            grid.setAdapter(null);
            worker.shutdownNow();
        });
        dialog.show();
        android.view.Window window = dialog.getWindow();
        // Each side is the smaller of a fixed dp size and the screen minus padding on both edges,
        // so on a narrow screen the width follows the screen. getWindow is read after show so the
        // dialog window exists.
        window.setLayout(
                Math.min(Ui.dp(activity, 690),
                        activity.getResources().getDisplayMetrics().widthPixels - 2 * padding),
                Math.min(Ui.dp(activity, 400),
                        activity.getResources().getDisplayMetrics().heightPixels - 2 * padding));
        worker.execute(() -> {
            try {
                // Runs on the worker thread; the result is handed to the main thread through the
                // activity handler.
                java.util.List<SaverGallery.Scene> scenes = SaverGallery.available(activity, theme);
                activity.handler.post(() -> {
                    // The user may have closed the dialog while the list loaded, in which case
                    // nothing is touched.
                    if (!dialog.isShowing()) return;
                    if (scenes.isEmpty()) {
                        state.setText(R.string.gallery_empty);
                        return;
                    }
                    // The title gains the scene count, for example "Nature · 42".
                    state.setText(title + " · " + scenes.size());
                    Tiles adapter = new Tiles(activity, worker, theme, title, scenes);
                    grid.setAdapter(adapter);
                    int selected = adapter.selectedPosition();
                    manager.scrollToPosition(selected);
                    // Focus is requested in a post because the scrolled-to view is not laid out
                    // until after the next layout pass; before that findViewByPosition returns
                    // null.
                    grid.post(() -> {
                        android.view.View view = manager.findViewByPosition(selected);
                        if (view != null) view.requestFocus();
                    });
                });
            } catch (Exception loadingFailed) {
                // Any loading failure ends in the same empty message as an empty list.
                activity.handler.post(() -> {
                    if (dialog.isShowing()) state.setText(R.string.gallery_empty);
                });
            }
        });
    }

    /** Binds previews only while their ViewHolder is attached. */
    private static final class Tiles extends androidx.recyclerview.widget.RecyclerView.Adapter<Tile> {
        final MainActivity activity;
        final java.util.concurrent.ExecutorService worker;
        final String theme;
        final String title;
        final java.util.List<SaverGallery.Scene> scenes;
        /**
         * Keyed by scene file name and sized in bytes; with previews of 256x144 at 4 bytes per
         * pixel, each is 147,456 bytes and about 21 fit in the 3 MiB limit.
         */
        final android.util.LruCache<String, Bitmap> previews;

        Tiles(MainActivity activity, java.util.concurrent.ExecutorService worker, String theme,
              String title, java.util.List<SaverGallery.Scene> scenes) {
            this.activity = activity;
            this.worker = worker;
            this.theme = theme;
            this.title = title;
            this.scenes = scenes;
            previews = new android.util.LruCache<String, Bitmap>(3 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Returning the allocation size makes the cache's 3 MiB limit a byte count
                    // rather than an entry count.
                    return bitmap.getAllocationByteCount();
                }
            };
        }

        /**
         * Returns the index of the saved scene when the stored rotation uses this exact theme
         * string, including any motion prefix; an empty or unparsable stored value, another theme
         * or a missing file all give 0.
         */
        int selectedPosition() {
            WallpaperRotation rotation = WallpaperRotation.parse(
                    activity.store.text(WallpaperRotation.KEY, ""));
            if (rotation != null && rotation.theme.equals(theme)) {
                for (int i = 0; i < scenes.size(); i++) {
                    if (scenes.get(i).file.equals(rotation.file)) return i;
                }
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            return scenes.size();
        }

        @Override
        public Tile onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
            // Tiles are focusable so focus can land on them, and the focus listener repaints the
            // card whenever focus moves.
            android.widget.LinearLayout tile = new Appearance.Card(activity);
            tile.setOrientation(android.widget.LinearLayout.VERTICAL);
            tile.setFocusable(true);
            int inset = Ui.dp(activity, 3);
            androidx.recyclerview.widget.RecyclerView.LayoutParams lp =
                    new androidx.recyclerview.widget.RecyclerView.LayoutParams(
                            -1, Ui.dp(activity, 105));
            lp.setMargins(inset, inset, inset, inset);
            tile.setLayoutParams(lp);
            tile.setPadding(inset, inset, inset, inset);
            tile.setOnFocusChangeListener(
                    (view, focused) -> Appearance.paint(view, focused, false));
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Zero height with weight 1 lets the image take whatever height the label leaves.
            tile.addView(image, new android.widget.LinearLayout.LayoutParams(-1, 0, 1));
            android.widget.TextView label = Ui.text(activity, "", 14);
            label.setGravity(android.view.Gravity.CENTER);
            tile.addView(label);
            return new Tile(tile, image, label);
        }

        @Override
        public void onBindViewHolder(Tile holder, int position) {
            // Holders are reused, so any previous decode is cancelled and its image cleared before
            // the new scene is bound.
            holder.release();
            SaverGallery.Scene scene = scenes.get(position);
            // This reference is what a finishing decode compares against to decide whether its
            // bitmap still belongs here.
            holder.bound = scene;
            String label = sceneLabel(scene, position);
            holder.label.setText(label);
            holder.itemView.setContentDescription(label);
            // A reused view may carry the paint of its previous focus state, so it is repainted
            // from its current focus.
            Appearance.paint(holder.itemView, holder.itemView.hasFocus(), false);
            holder.itemView.setOnClickListener(view -> chooseInterval(scene, label));
            Bitmap cached = previews.get(scene.file);
            if (cached != null) {
                holder.image.setImageBitmap(cached);
                return;
            }
            // cancel(false) in release does not interrupt a decode that has already started, so a
            // started decode still fills the cache and relies on the bound check below.
            holder.pending = worker.submit(() -> {
                try {
                    // Exceptions and OutOfMemoryError from a bad scene leave the tile without an
                    // image and the cache unchanged.
                    Bitmap preview = WallpaperGalleryImage.decode(activity, scene, 256, 144);
                    previews.put(scene.file, preview);
                    activity.handler.post(() -> {
                        // Identity comparison: a holder rebound to another scene, or released to
                        // null, ignores this result.
                        if (holder.bound == scene) holder.image.setImageBitmap(preview);
                    });
                } catch (Exception | OutOfMemoryError ignored) {
                    // Corrupt or truncated scenes must not stop browsing.
                }
            });
        }

        /**
         * In motion themes four specific files get their own named label; every other scene is
         * labelled by title and 1-based position, so position 0 in "Space" gives "Space · 1".
         */
        private String sceneLabel(SaverGallery.Scene scene, int position) {
            if (theme.startsWith("motion-")) {
                switch (scene.file) {
                    case "space-038.webp":
                        return activity.getString(R.string.gargantua);
                    case "steampunk-021.webp":
                        return activity.getString(R.string.motion_station_clock);
                    case "steampunk-029.webp":
                        return activity.getString(R.string.motion_lighthouse);
                    case "steampunk-049.webp":
                        return activity.getString(R.string.motion_night_lighthouse);
                }
            }
            return title + " · " + (position + 1);
        }

        @Override
        public void onViewRecycled(Tile holder) {
            holder.release();
        }

        void chooseInterval(SaverGallery.Scene scene, String label) {
            String[] allIntervals = activity.getResources().getStringArray(R.array.gallery_intervals);
            // With a single scene only the first interval is offered; it maps to MINUTES[0], which
            // is 0, so a lone scene never rotates. The chosen index is used on MINUTES, so
            // gallery_intervals must align with it.
            final String[] intervals = scenes.size() == 1
                    ? Arrays.copyOf(allIntervals, 1)
                    : allIntervals;
            new StableDialog(activity).setTitle(label).setItems(intervals, (dialog, chosen) -> {
                // Start is stamped at the moment of choosing, so rotation slots are counted from
                // here.
                WallpaperRotation rotation = new WallpaperRotation(theme, scene.file,
                        WallpaperRotation.MINUTES[chosen], System.currentTimeMillis());
                // The rotation is saved and the weather and video wallpaper settings are switched
                // off before applySettings, so the content reapplies with the gallery as the
                // active wallpaper.
                activity.store.putText(WallpaperRotation.KEY, rotation.encode());
                activity.store.bool("weather-wallpaper", false, true);
                activity.store.putText("video-wallpaper", "off");
                activity.content.applySettings();
                activity.toast(R.string.wallpaper_saved);
            }).show();
        }
    }

    /** Tile view plus the one future whose decoded result it may still accept. */
    private static final class Tile extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        final ImageView image;
        final android.widget.TextView label;
        /**
         * Set on bind and cleared on release; compared by identity with the scene a decode was
         * started for.
         */
        SaverGallery.Scene bound;
        /**
         * Only the most recent submission is kept; release cancels it.
         */
        java.util.concurrent.Future<?> pending;

        Tile(android.widget.LinearLayout root, ImageView image, android.widget.TextView label) {
            super(root);
            this.image = image;
            this.label = label;
        }

        void release() {
            java.util.concurrent.Future<?> work = pending;
            // Cancelling a queued task stops it from running; a running one is left to finish and
            // is then ignored through bound.
            if (work != null) work.cancel(false);
            bound = null;
            image.setImageDrawable(null);
        }
    }
}
