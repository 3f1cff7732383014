/*
 * Loads images into ImageViews lazily, starting a cache load only for views that are currently
 * visible and never more than two at once. load records a Request as the view's tag and in a weak
 * map, then schedules a pump on the main looper 80 ms later; layout and scroll changes schedule it
 * too. pump walks the map and starts loads, whose callbacks post back to the main thread, apply
 * the bitmap only if the view still carries the same Request, and on completion free a slot,
 * switch to the fallback or set a retry delay, and reschedule. close stops pumping and detaches
 * both listeners.
 */
package info.syvolix.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public final class ImageLoader {
    private final ImageCache cache;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let views that are no longer referenced elsewhere drop out; the value is compared
     * with the view's tag to detect reuse.
     */
    private final Map<ImageView, Request> requests = new WeakHashMap<>();
    private final Rect visible = new Rect();
    private final View root;
    /**
     * Loads in flight, capped at two by pump; only changed on the main thread because both
     * callbacks post there first.
     */
    private int running;
    private boolean scheduled, closed;

    public ImageLoader(Context context) {
        cache = ImageCache.get(context);
        // The cast requires the context to be an Activity.
        root = ((Activity) context).getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(layout);
        root.getViewTreeObserver().addOnScrollChangedListener(scroll);
    }

    public void load(String uri, ImageView iv) {
        // Empty fallback and package skip both the fallback and the banner branches.
        load(uri, "", "", iv);
    }

    public void load(ContentItem item, ImageView iv) {
        load(item.posterUri, PosterSourcePolicy.sweetFallback(item.sourcePackage, item.intentUri, item.title), item.sourcePackage, iv);
    }

    private void load(String uri, String fallback, String pkg, ImageView iv) {
        Request r = new Request(uri, fallback);
        // An already cached fallback is shown right away and replaces the primary source
        if (!fallback.isEmpty() && cache.peek(fallback) != null) {
            r.uri = fallback;
            r.usingFallback = true;
            iv.setImageBitmap(cache.peek(fallback));
        }
        // A later load into the same view replaces this tag, so callbacks for the older Request
        // see a mismatch and do nothing.
        iv.setTag(r);
        requests.put(iv, r);
        schedule();
        // Show the source app's banner as a placeholder until the poster arrives
        if (!pkg.isEmpty() && cache.peek(r.uri) == null) {
            WeakReference<ImageView> weak = new WeakReference<>(iv);
            cache.loadAppIcon(pkg, "package-banner", true, drawable -> {
                ImageView view = weak.get();
                // The done check keeps a late banner from covering a poster that arrived first.
                if (!closed && view != null && view.getTag() == r && !r.done && drawable != null)
                    view.setImageDrawable(drawable);
            });
        }
    }

    private void schedule() {
        // Collapses the many calls from scroll events into one pump per 80 ms.
        if (closed || scheduled) return;
        scheduled = true;
        main.postDelayed(this::pump, 80);
    }

    private void pump() {
        scheduled = false;
        if (closed) return;
        Iterator<Map.Entry<ImageView, Request>> iterator = requests.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ImageView, Request> entry = iterator.next();
            ImageView iv = entry.getKey();
            Request r = entry.getValue();
            // The view was reused for another Request, so this entry is dropped.
            if (iv == null || iv.getTag() != r) {
                iterator.remove();
                continue;
            }
            // Skipped requests stay in the map, so a later pump can start them once they are
            // visible or their retry time has passed.
            if (r.done || r.busy || r.attempts >= 2 || r.retryAfter > SystemClock.uptimeMillis()
                    || !iv.isAttachedToWindow() || !iv.isShown() || !iv.getGlobalVisibleRect(visible)
                    || visible.isEmpty()) continue;
            // Breaks rather than continues: with both slots taken nothing more can start this
            // pass, and each completion reschedules.
            if (running >= 2) break;
            r.busy = true;
            r.attempts++;
            running++;
            WeakReference<ImageView> weak = new WeakReference<>(iv);
            cache.load(r.uri, new ImageCache.Callback() {
                public void loaded(Bitmap bitmap) {
                    main.post(() -> {
                        ImageView view = weak.get();
                        if (closed || view == null || view.getTag() != r || bitmap == null) return;
                        view.setImageBitmap(bitmap);
                        r.done = true;
                    });
                }

                public void complete() {
                    main.post(() -> {
                        // Guards against a second complete call decrementing running twice.
                        if (!r.busy) return;
                        r.busy = false;
                        running--;
                        ImageView view = weak.get();
                        if (closed || view == null || view.getTag() != r) {
                            // Even for a stale Request the freed slot may serve another view, so a
                            // pump is still scheduled.
                            schedule();
                            return;
                        }
                        if (!r.done) {
                            if (!r.usingFallback && !r.fallback.isEmpty()) {
                                r.uri = r.fallback;
                                r.usingFallback = true;
                                // The fallback gets its own two attempts.
                                r.attempts = 0;
                                r.retryAfter = 0;
                            } else {
                                // Example: a failure with attempts 1 waits 2000 ms and posts a
                                // delayed schedule; a second failure leaves attempts at 2, so pump
                                // skips this Request from then on.
                                r.retryAfter = SystemClock.uptimeMillis() + 2_000;
                                if (r.attempts < 2)
                                    main.postDelayed(ImageLoader.this::schedule, 2_000);
                            }
                        }
                        schedule();
                    });
                }
            });
        }
    }

    /**
     * Held in fields so close can remove the same instances that were added.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layout = this::schedule;
    private final ViewTreeObserver.OnScrollChangedListener scroll = this::schedule;

    public void close() {
        closed = true;
        requests.clear();
        // Also discards pending pumps, retries and posted callbacks.
        main.removeCallbacksAndMessages(null);
        if (root.getViewTreeObserver().isAlive()) {
            root.getViewTreeObserver().removeOnGlobalLayoutListener(layout);
            root.getViewTreeObserver().removeOnScrollChangedListener(scroll);
        }
    }

    private static final class Request {
        String uri;
        final String fallback;
        boolean usingFallback, busy, done;
        int attempts;
        long retryAfter;

        Request(String uri, String fallback) {
            this.uri = uri;
            this.fallback = fallback;
        }
    }
}
