/*
 * Pure rules for video wallpapers: which setting values are valid modes, the limits an imported
 * file must meet, and when playback may run. Unknown mode values map to "off".
 */
package info.syvolix.home;

/** Pure validation and lifecycle policy for Home's real-media wallpapers. */
public final class VideoWallpaperPolicy {
	public static final long MAX_BYTES = 128L * 1024L * 1024L;
	private VideoWallpaperPolicy() {}

	public static String mode(String value) {
		return "aurora".equals(value) || "orbit".equals(value) || "facets".equals(value)
			|| "custom".equals(value) ? value : "off";
	}

	public static boolean valid(long bytes,int width,int height,long durationMs,double fps,
			String mime,boolean audio) {
		// A 3840x2160, 30 fps, 20 s AVC clip without audio passes; the 30.1 ceiling tolerates
		// rates measured slightly above 30.
		return bytes > 0 && bytes <= MAX_BYTES && width > 0 && height > 0
			&& width <= 3840 && height <= 2160
			&& durationMs >= 1_000 && durationMs <= 60_000
			&& Double.isFinite(fps) && fps > 0 && fps <= 30.1
			&& ("video/avc".equals(mime) || "video/hevc".equals(mime)) && !audio;
	}

	public static boolean shouldPlay(String mode,boolean resumed,boolean surfaceReady,boolean closed) {
		return !"off".equals(mode(mode)) && resumed && surfaceReady && !closed;
	}
}
