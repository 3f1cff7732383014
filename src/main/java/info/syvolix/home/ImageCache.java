/*
 * Loads images for media URIs and for app icons or banners, keeping decoded bitmaps in a 70 MB
 * memory LRU and the encoded bytes in a 245 MB disk cache. Concurrent requests for one key share a
 * single pending entry, and the work runs on small bounded pools; results reach callers on the
 * main thread. When a pool's queue is full the request is rejected and its waiters get null. A
 * global epoch, bumped by clear, and per-package counters, bumped by invalidatePackage, let
 * in-flight work notice that caches were wiped: it then skips storing, and its waiters are sent
 * back through a fresh load. Where both locks are held, diskMutation is taken first and this
 * second.
 */
package info.syvolix.home;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class ImageCache {
    /**
     * Created lazily by get under the class lock, holding the application context so no activity
     * is retained.
     */
    private static ImageCache INSTANCE;
    // Serializes requests that go through the own server.
    private static final Object PROXY_LOCK = new Object();
    /**
     * Capacity is counted in bytes through sizeOf, so the limit is 70 MB of bitmap allocations;
     * keys start with "remote:" or "app:".
     */
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(70 * 1024 * 1024) {
        protected int sizeOf(final String key, final Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    /**
     * Holds encoded bytes under the same keys as memory; writtenAt supplies the timestamp that
     * load uses to decide on a refetch.
     */
    private final DiskImageCache disk;
    private final Context context;
    /**
     * Guarded by this; maps a key to its single in-flight request so only one worker runs per key.
     */
    private final Map<String, Pending> pending = new HashMap<>();
    /**
     * Two threads and a queue of 128; AbortPolicy throws RejectedExecutionException once both are
     * busy and the queue is full, which load catches.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128), new ThreadPoolExecutor.AbortPolicy());
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each request records this value when it starts; a mismatch later means clear ran in between,
     * so the result belongs to a wiped cache.
     */
    private volatile int epoch;
    public final AtomicLong reads = new AtomicLong();
    public final AtomicLong hits = new AtomicLong();
    public final AtomicLong appReads = new AtomicLong();
    /**
     * Outer lock around disk writes, so a worker's epoch check and its disk.put cannot interleave
     * with clear or invalidatePackage.
     */
    private final Object diskMutation = new Object();
    /**
     * Maps the unversioned lookup key from appLookup to the full versioned key last stored in
     * memory, so peekAppIcon can find an icon without asking PackageManager.
     */
    private final Map<String, String> appKeys = new ConcurrentHashMap<>();
    /**
     * Per-package counter bumped by invalidatePackage; a missing entry counts as 0.
     */
    private final Map<String, Integer> packageEpoch = new ConcurrentHashMap<>();
    private final ThreadPoolExecutor iconPool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(96), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Guarded by this; coalesces icon loads by lookup key, like pending does for images.
     */
    private final Map<String, java.util.List<java.util.function.Consumer<Drawable>>> pendingIcons = new HashMap<>();

    /**
     * loaded may run more than once for one load: synchronously on a memory hit, again with a
     * stale snapshot, and once more with the final result, which is followed by complete.
     */
    public interface Callback {
        void loaded(Bitmap bitmap);

        default void complete() {
        }
    }

    /**
     * generation is the epoch when the request was created; callbacks is guarded by this and grows
     * while later loads join.
     */
    private static final class Pending {
        final java.util.List<Callback> callbacks = new java.util.ArrayList<>();
        final int generation;

        Pending(final int generation) {
            this.generation = generation;
        }
    }

    public static synchronized ImageCache get(final Context context) {
        if (INSTANCE == null) INSTANCE = new ImageCache(context.getApplicationContext());
        return INSTANCE;
    }

    private ImageCache(final Context context) {
        this.context = context;
        disk = new DiskImageCache(new File(context.getCacheDir(), "home-images-v1"), 245*1024*1024);
    }

    /**
     * Drops bitmaps only; disk entries and appKeys stay, so later lookups fall back to disk and
     * repopulate memory.
     */
    public void trimMemory() {
        memory.evictAll();
    }

    public long diskBytes() {
        return disk.size();
    }

    /**
     * The disk is cleared first under diskMutation so no worker can write between the wipe and the
     * epoch bump. Clearing pending makes new loads start fresh requests instead of joining ones
     * whose results would be discarded as stale.
     */
    public void clear() {
        synchronized (diskMutation) {
            disk.clear();
            synchronized (this) {
                epoch++;
                pending.clear();
                memory.evictAll();
                appKeys.clear();
            }
        }
    }

    /**
     * The trailing colon in the prefix keeps a package from matching a longer name that starts
     * with it. Bumping the package counter makes in-flight appIcon work for it skip storing.
     */
    public void invalidatePackage(final String packageName) {
        final String prefix = "app:" + packageName + ":";
        synchronized (diskMutation) {
            disk.invalidate(prefix);
            synchronized (this) {
                packageEpoch.merge(packageName, 1, Integer::sum);
                appKeys.keySet().removeIf(key -> key.startsWith(prefix));
                // Iterates a snapshot copy so removing entries from the live cache does not
                // disturb the loop.
                for (final String key : memory.snapshot().keySet()) {
                    if (key.startsWith(prefix)) memory.remove(key);
                }
            }
        }
    }

    /**
     * Content URIs get no synchronous hit here or in load, so their access is rechecked on the
     * worker each time.
     */
    public Bitmap peek(final String source) {
        return source.startsWith("content:") ? null : memory.get("remote:" + source);
    }

    /**
     * Answers a memory hit at once, then still queues a request so the copy can be checked for
     * age; the final result comes through the pending entry on the main thread.
     */
    public void load(final String source, final Callback callback) {
        // Even a rejected source is answered by a post, so the callback does not run inside this
        // call.
        if (!ContentPolicy.mediaUri(source)) {
            main.post(() -> {
                callback.loaded(null);
                callback.complete();
            });
            return;
        }
        final String key = "remote:" + source;
        final boolean localSource = source.startsWith("content:");
        final Bitmap cached = localSource ? null : memory.get(key);
        // A hit is delivered on the caller's thread and does not end the request; the same
        // callback receives loaded again later.
        if (cached != null) {
            hits.incrementAndGet();
            callback.loaded(cached);
        }
        final Pending existing;
        final int generation;
        final Pending request;
        synchronized (this) {
            existing = pending.get(key);
            // A joiner only gets the shared final result; any synchronous hit above was already
            // delivered.
            if (existing != null) {
                existing.callbacks.add(callback);
                return;
            }
            generation = epoch;
            request = new Pending(generation);
            request.callbacks.add(callback);
            pending.put(key, request);
        }
        try {
            pool.execute(() -> {
                Bitmap bitmap = null;
                boolean cacheable = true;
                try {
                    if (localSource) {
                        try (final AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(Uri.parse(source), "r")) {
                            // The descriptor is opened only to prove access is still granted; a
                            // failure lands in the catch below, which drops cached copies of this
                            // URI.
                            if (descriptor == null) throw new IOException("No access");
                        }
                    }
                    // Memory is read again on the worker because another request may have filled
                    // it since the caller checked.
                    bitmap = memory.get(key);
                    // A value of 0 or less means no timestamp, which forces a refetch below.
                    final long storedAt = disk.writtenAt(key);
                    if (bitmap == null) {
                        final byte[] cachedBytes = disk.get(key);
                        if (cachedBytes != null) {
                            bitmap = decode(cachedBytes);
                            if (bitmap == null) disk.remove(key);
                            else hits.incrementAndGet();
                        }
                    }
                    // Copies older than a day are shown first and then fetched again.
                    if (bitmap == null || storedAt <= 0 || System.currentTimeMillis() - storedAt >= 24 * 60 * 60 * 1000L) {
                        // Waiters see the old image now, without complete; the fetched one
                        // follows.
                        if (bitmap != null) deliverSnapshot(request, bitmap);
                        final ReadResult read = readPoster(source);
                        // If the new bytes fail to decode, the older bitmap and cacheable = true
                        // are kept, so the old copy is still delivered.
                        final Bitmap decoded = decode(read.bytes);
                        if (decoded != null) {
                            cacheable = read.cacheable;
                            bitmap = decoded;
                            synchronized (diskMutation) {
                                // The epoch is checked inside diskMutation so clear cannot run
                                // between this check and the write.
                                if (generation == epoch) {
                                    if (cacheable) disk.put(key, read.bytes);
                                    else {
                                        disk.remove(key);
                                        memory.remove(key);
                                    }
                                }
                            }
                        }
                    }
                    if (bitmap != null && cacheable) synchronized (this) {
                        if (generation == epoch) memory.put(key, bitmap);
                    }
                } catch (final Exception e) {
                    if (localSource) {
                        memory.remove(key);
                        disk.remove(key);
                        bitmap = null;
                    }
                }
                final java.util.List<Callback> waiters;
                synchronized (this) {
                    // The identity check keeps a newer request under the same key, created after
                    // clear, from being removed.
                    if (pending.get(key) == request) pending.remove(key);
                    waiters = new java.util.ArrayList<>(request.callbacks);
                }
                final Bitmap delivered = bitmap;
                main.post(() -> {
                    final boolean stale;
                    synchronized (this) {
                        // Staleness is judged on the main thread at delivery time; stale waiters
                        // go through load again and join or start a request under the new epoch.
                        stale = generation != epoch;
                    }
                    for (final Callback waiter : waiters) {
                        if (stale) {
                            load(source, waiter);
                        } else {
                            waiter.loaded(delivered);
                            waiter.complete();
                        }
                    }
                });
            });
        } catch (final java.util.concurrent.RejectedExecutionException e) {
            final java.util.List<Callback> waiters;
            synchronized (this) {
                if (pending.get(key) == request) pending.remove(key);
                waiters = new java.util.ArrayList<>(request.callbacks);
            }
            main.post(() -> {
                for (final Callback waiter : waiters) {
                    waiter.loaded(null);
                    waiter.complete();
                }
            });
        }
    }

    /**
     * The epoch is checked before copying the waiters and again on the main thread, since clear
     * may run between the post and its execution.
     */
    private void deliverSnapshot(final Pending request, final Bitmap bitmap) {
        final java.util.List<Callback> waiters;
        synchronized (this) {
            if (request.generation != epoch) return;
            waiters = new java.util.ArrayList<>(request.callbacks);
        }
        main.post(() -> {
            synchronized (this) {
                if (request.generation != epoch) return;
            }
            for (final Callback waiter : waiters) waiter.loaded(bitmap);
        });
    }

    /**
     * Leaves out update time and user, so one lookup maps through appKeys to whichever versioned
     * key was stored last; density is included so a density change uses other entries.
     */
    private String appLookup(final String packageName, final String className) {
        return "app:" + packageName + ":" + context.getResources().getDisplayMetrics().densityDpi + ":" + className;
    }

    /**
     * Two steps: lookup to versioned key, then memory; returns null if either is missing.
     */
    public Drawable peekAppIcon(final String packageName, final String className) {
        final String key = appKeys.get(appLookup(packageName, className));
        final Bitmap cached = key == null ? null : memory.get(key);
        if (cached == null) return null;
        hits.incrementAndGet();
        return new BitmapDrawable(context.getResources(), cached);
    }

    /**
     * With banner set, a non-null application banner is used, otherwise the application icon.
     */
    public void loadAppIcon(final String packageName, final String className, final boolean banner, final java.util.function.Consumer<Drawable> callback) {
        loadAppIcon(packageName, className, () -> {
            final Drawable source = banner ? context.getPackageManager().getApplicationBanner(packageName) : null;
            return source == null ? context.getPackageManager().getApplicationIcon(packageName) : source;
        }, callback);
    }

    public void loadAppIcon(final String packageName, final String className, final java.util.concurrent.Callable<Drawable> source, final java.util.function.Consumer<Drawable> callback) {
        // Even a hit is posted, so callback always runs on the main thread after this returns.
        final Drawable cached = peekAppIcon(packageName, className);
        if (cached != null) {
            main.post(() -> callback.accept(cached));
            return;
        }
        final String lookup = appLookup(packageName, className);
        final java.util.List<java.util.function.Consumer<Drawable>> waiters;
        final int generation;
        final int requestedPackageEpoch;
        synchronized (this) {
            final java.util.List<java.util.function.Consumer<Drawable>> existing = pendingIcons.get(lookup);
            if (existing != null) {
                existing.add(callback);
                return;
            }
            waiters = new java.util.ArrayList<>();
            waiters.add(callback);
            pendingIcons.put(lookup, waiters);
            // Both counters are captured under the same lock that registered the waiter, so later
            // changes are detected at delivery.
            generation = epoch;
            requestedPackageEpoch = packageEpoch.getOrDefault(packageName, 0);
        }
        try {
            iconPool.execute(() -> {
                final Drawable icon = appIcon(packageName, className, source);
                main.post(() -> {
                    final java.util.List<java.util.function.Consumer<Drawable>> callbacks;
                    synchronized (this) {
                        // Removed before delivering so a stale waiter's new loadAppIcon starts its
                        // own entry instead of joining this finished list.
                        pendingIcons.remove(lookup);
                        callbacks = new java.util.ArrayList<>(waiters);
                    }
                    for (final java.util.function.Consumer<Drawable> waiter : callbacks) {
                        if (generation != epoch || requestedPackageEpoch != packageEpoch.getOrDefault(packageName, 0)) {
                            loadAppIcon(packageName, className, source, waiter);
                        } else waiter.accept(icon);
                    }
                });
            });
        } catch (final java.util.concurrent.RejectedExecutionException e) {
            synchronized (this) {
                pendingIcons.remove(lookup);
            }
            main.post(() -> {
                for (final java.util.function.Consumer<Drawable> waiter : waiters) waiter.accept(null);
            });
        }
    }

    /**
     * Synchronous; returns null on any exception, including a package that is not installed. On
     * the main thread a stored icon is returned from the appKeys mapping; elsewhere the versioned
     * key is rebuilt from the current update time, so an updated package gets a new entry.
     */
    public Drawable appIcon(final String packageName, final String className, final java.util.concurrent.Callable<Drawable> source) {
        try {
            final String appKey = appLookup(packageName, className);
            final String activeKey = appKeys.get(appKey);
            final Bitmap activeBitmap = activeKey == null ? null : memory.get(activeKey);
            if (activeBitmap != null && Looper.myLooper() == Looper.getMainLooper()) {
                hits.incrementAndGet();
                return new BitmapDrawable(context.getResources(), activeBitmap);
            }
            final int generation = epoch;
            final int requestedPackageEpoch = packageEpoch.getOrDefault(packageName, 0);
            final long updateTime = context.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime;
            // The key holds the update time and the user, so updates and profiles get their own entries.
            final String key = "app:" + packageName + ":" + updateTime + ":" + (android.os.Process.myUid() / 100000) + ":" + context.getResources().getDisplayMetrics().densityDpi + ":" + className;
            Bitmap bitmap = memory.get(key);
            if (bitmap != null) {
                hits.incrementAndGet();
                return new BitmapDrawable(context.getResources(), bitmap);
            }
            final byte[] cached = disk.get(key);
            // Rendered icons are at most 576x324, inside decode's 640x480 limit, so they come back
            // at full size.
            if (cached != null) bitmap = decode(cached);
            if (bitmap == null) {
                reads.incrementAndGet();
                appReads.incrementAndGet();
                android.util.Log.d("TZImageCache", "source " + key);
                final Drawable drawable = source.call();
                if (drawable == null) return null;
                final int drawableWidth = drawable.getIntrinsicWidth();
                final int drawableHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report values of 0 or less and are drawn at
                // 288x162.
                final int sourceWidth = drawableWidth > 0 && drawableHeight > 0 ? drawableWidth : 288;
                final int sourceHeight = drawableWidth > 0 && drawableHeight > 0 ? drawableHeight : 162;
                // Scaled down to fit within 576x324, never up.
                final float scale = Math.min(1f, Math.min(576f / sourceWidth, 324f / sourceHeight));
                // Math.max keeps at least one pixel for very thin drawables.
                final int width = Math.max(1, (int) (sourceWidth * scale));
                final int height = Math.max(1, (int) (sourceHeight * scale));
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, width, height);
                drawable.draw(new Canvas(bitmap));
                final ByteArrayOutputStream output = new ByteArrayOutputStream();
                // PNG is lossless and keeps alpha; the quality argument has no effect for it.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                synchronized (diskMutation) {
                    // Written only if neither clear nor invalidatePackage for this package ran
                    // since the counters were read.
                    if (generation == epoch && requestedPackageEpoch == packageEpoch.getOrDefault(packageName, 0)) {
                        disk.put(key, output.toByteArray());
                    }
                }
            } else hits.incrementAndGet();
            // memory and appKeys are updated together under the same check so the lookup never
            // points at a key from a wiped generation.
            synchronized (this) {
                if (generation == epoch && requestedPackageEpoch == packageEpoch.getOrDefault(packageName, 0)) {
                    memory.put(key, bitmap);
                    appKeys.put(appKey, key);
                }
            }
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * A bounds-only pass rejects non-images and anything over 100 million pixels before
     * allocating. The sample size then doubles until both sides fit 640x480: 2000x1500 goes 1, 2,
     * 4, giving 500x375.
     */
    private static Bitmap decode(final byte[] data) {
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long) bounds.outWidth * bounds.outHeight > 100_000_000L) return null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / options.inSampleSize > 640 || bounds.outHeight / options.inSampleSize > 480) options.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * cacheable stays true unless an HTTP response says no-store.
     */
    private static class ReadResult {
        byte[] bytes;
        boolean cacheable = true;
    }

    /**
     * Requests to the own server hold PROXY_LOCK, so at most one runs at a time. Other sources are
     * read directly first and proxied only when that fails or yields no image and
     * PosterSourcePolicy allows it.
     */
    private ReadResult readPoster(final String source) throws Exception {
        // The resolved artwork address is read without the lock; on any failure the original
        // address is read under it.
        if (source.startsWith("https://home-assets.example/home/sweet-artwork.php?")) {
            try {
                return read(SweetArtwork.resolve(source));
            } catch (final Exception ignored) {
                synchronized (PROXY_LOCK) {
                    return read(source);
                }
            }
        }
        if (source.startsWith("https://home-assets.example/")) synchronized (PROXY_LOCK) {
            return read(source);
        }
        final String remote = PosterSourcePolicy.canonical(source);
        try {
            final ReadResult direct = read(remote);
            final BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(direct.bytes, 0, direct.bytes.length, bounds);
            // The bounds check turns a non-image reply, such as an error page, into an exception
            // so the proxy is tried.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Unsupported image");
            return direct;
        } catch (final Exception e) {
            // Rethrowing hands the failure to load's catch.
            if (!PosterSourcePolicy.proxyAllowed(remote)) throw e;
            synchronized (PROXY_LOCK) {
                // The original address is encoded as a query parameter for the proxy.
                return read("https://home-assets.example/search/image-proxy.php?url=" + Uri.encode(remote));
            }
        }
    }

    /**
     * HTTP(S) addresses use HttpURLConnection with a 4 s connect timeout and a read timeout of 12
     * s for the own server, 4 s otherwise; other schemes go through ContentResolver. reads counts
     * attempts, failed ones included.
     */
    private ReadResult read(final String source) throws Exception {
        HttpURLConnection connection = null;
        InputStream stream = null;
        final ReadResult result = new ReadResult();
        try {
            reads.incrementAndGet();
            if (source.startsWith("http:") || source.startsWith("https:")) {
                connection = (HttpURLConnection) new URL(source).openConnection();
                connection.setConnectTimeout(4_000);
                connection.setReadTimeout(source.startsWith("https://home-assets.example/") ? 12_000 : 4_000);
                connection.setRequestProperty("User-Agent", "HomeLauncher/1.x");
                connection.setRequestProperty("Accept", "image/*,*/*;q=0.8");
                stream = connection.getInputStream();
                final String cacheControl = connection.getHeaderField("Cache-Control");
                // A missing header counts as cacheable; no-store is matched case-insensitively
                // anywhere in the value.
                result.cacheable = cacheControl == null || !cacheControl.toLowerCase(java.util.Locale.ROOT).contains("no-store");
            } else {
                final ContentResolver resolver = context.getContentResolver();
                stream = resolver.openInputStream(Uri.parse(source));
            }
            // openInputStream may return null, which is treated as a failed read.
            if (stream == null) throw new IOException();
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                // Checked before writing, so the buffer never passes 8 MB: at 8,388,000 bytes a
                // further 8,192 gives 8,396,192 > 8,388,608 and the read fails.
                if (output.size() + count > 8 * 1024 * 1024) throw new IOException("oversized image");
                output.write(buffer, 0, count);
            }
            result.bytes = output.toByteArray();
            return result;
        } finally {
            if (stream != null) stream.close();
            if (connection != null) connection.disconnect();
        }
    }
}
