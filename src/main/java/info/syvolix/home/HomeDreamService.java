/*
 * Runs a non-interactive, full-screen, dimmed screensaver that displays a SaverRenderer view. The
 * renderer is created when attached to the window and started only on a trusted device. It is
 * stopped in each teardown callback.
 */
package info.syvolix.home;

import android.service.dreams.DreamService;

import info.syvolix.g2modifier.DeviceGuard;

public final class HomeDreamService extends DreamService {
    private SaverRenderer renderer;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setInteractive(false);
        setFullscreen(true);
        setScreenBright(false);
        renderer = new SaverRenderer(this);
        setContentView(renderer.view());
    }

    @Override public void onDreamingStarted() {
        super.onDreamingStarted();
        if (!DeviceGuard.isTrusted(this)) {
            finish();
            return;
        }
        if (renderer != null) renderer.start();
    }

    /**
     * Null-safe, because stop can run from several callbacks and after detaching has cleared
     * renderer.
     */
    private void stop() {
        if (renderer != null) renderer.stop();
    }

    @Override public void onDreamingStopped() { stop(); super.onDreamingStopped(); }
    @Override public void onDetachedFromWindow() { stop(); renderer = null; super.onDetachedFromWindow(); }
    @Override public void onDestroy() { stop(); super.onDestroy(); }
}
