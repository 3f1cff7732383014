/*
 * Follows one Sweet.TV row item's poster end to end. PosterSourcePolicy builds the fallback,
 * SweetArtwork.resolve maps it to the https poster address, and ImageCache.load hands back a 20×30
 * bitmap.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import info.syvolix.StandIn;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SweetPosterTest {
    /**
     * A Sweet.TV row item's poster fallback is the endpoint that SweetArtwork resolves through the
     * search (its http address upgraded), and ImageCache loads the poster from it.
     */
    @Test public void sweetFallbackReachesThePoster() throws Exception {
        StandIn.servers();
        String fallback = PosterSourcePolicy.sweetFallback("tv.sweet.tvplayer", "sweettv://movie/1001", "Кайдашева");
        assertEquals("https://static.sweet.tv/images/cache/posters/1001.png", SweetArtwork.resolve(fallback));
        // The callback completes a future, and the loop advances the main looper 50 ms at a time
        // until it is done or 20 s of real time pass.
        CompletableFuture<Bitmap> poster = new CompletableFuture<>();
        ImageCache.get(RuntimeEnvironment.getApplication()).load(fallback, new ImageCache.Callback() {
            @Override public void loaded(Bitmap bitmap) { poster.complete(bitmap); }
        });
        for (long end = System.currentTimeMillis() + 20_000; !poster.isDone() && System.currentTimeMillis() < end; )
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // getNow(null) yields null when the callback never ran, so a timeout fails assertNotNull
        // rather than hanging.
        Bitmap bitmap = poster.getNow(null);
        assertNotNull(bitmap);
        assertEquals(20, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
    }
}
