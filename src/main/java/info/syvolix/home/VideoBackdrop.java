/*
 * Plays a muted, looping video behind the home screen on a transparent TextureView. The video is a
 * bundled asset or the imported custom file, picked by the store's "video-wallpaper" setting.
 * Resume, pause, close and surface callbacks all lead to apply() or release(). apply() rebuilds
 * the player only when the mode or the custom file changed. A generation counter ties each
 * player's async callbacks to the player that registered them. The view stays invisible until the
 * first frame renders, and any error or a 10-second stall turns the setting off and restores the
 * static wallpaper.
 */
package info.syvolix.home;

import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.io.FileInputStream;

final class VideoBackdrop implements TextureView.SurfaceTextureListener {
	final TextureView view;
	private final MainActivity activity;
	private final HomeStore store;
	private final Runnable restoreStatic;
	private MediaPlayer player;
	private Surface surface;
	private boolean resumed;
	private boolean closed;
	private String key = "";
	private int generation;
	/**
	 * Default video size used by transform() until the prepared listener reports the real
	 * dimensions.
	 */
	private int width=3840;
	private int height=2160;
	/**
	 * Frame statistics: frames counts every texture update, and maximumFrameGapMs keeps the
	 * longest elapsed-realtime gap between two updates, reset whenever a new player starts.
	 */
	int frames; long lastFrameTimeMs; long maximumFrameGapMs;
	private final Runnable timeout=this::checkTimeout;

	VideoBackdrop(MainActivity activity,HomeStore store,Runnable restoreStatic) {
		this.activity=activity; this.store=store; this.restoreStatic=restoreStatic;
		view=new TextureView(activity); view.setOpaque(false); view.setFocusable(false);
		view.setImportantForAccessibility(TextureView.IMPORTANT_FOR_ACCESSIBILITY_NO);
		view.setAlpha(0f); view.setSurfaceTextureListener(this);
	}
	/**
	 * Runs 10 seconds after prepareAsync; a view still at alpha 0 means no frame ever rendered, so
	 * playback is treated as failed.
	 */
	private void checkTimeout(){if(player!=null&&view.getAlpha()==0f)fail();}
	void resume(){resumed=true;apply();}
	void pause(){resumed=false;release();}
	/**
	 * closed makes shouldPlay false, and it makes fail() skip resetting the setting, so errors
	 * raised during shutdown leave the user's choice alone.
	 */
	void close(){closed=true;release();view.setSurfaceTextureListener(null);}

	void apply() {
		// The weather wallpaper takes precedence and stops any video.
		if(store.bool("weather-wallpaper",false)){release();return;}
		String mode=VideoWallpaperPolicy.mode(store.text("video-wallpaper","off"));
		transform();
		if(!VideoWallpaperPolicy.shouldPlay(mode,resumed,view.isAvailable(),closed)){release();return;}
		File customFile=new VideoWallpaperImporter(activity).file();
		// For custom mode the key also holds the file's modification time and length, so a fresh
		// import yields a new key and restarts playback.
		String nextKey=mode+("custom".equals(mode)?":"+customFile.lastModified()+":"+customFile.length():"");
		// Same key with a live player means nothing changed, so resuming does not restart the
		// video.
		if(player!=null&&key.equals(nextKey))return;
		// Callbacks from players of an older generation are ignored.
		release(); key=nextKey; lastFrameTimeMs=0; maximumFrameGapMs=0; int gen=++generation;
		try{
			// Bundled assets are checked for hardware AVC decoding at 3840x2160 and 24 fps before
			// any player exists; custom files were already checked at import.
			if(!"custom".equals(mode)&&!VideoWallpaperImporter.hardwareSupports(
				"video/avc",3840,2160,24)){fail();return;}
			player=new MediaPlayer(); surface=new Surface(view.getSurfaceTexture()); player.setSurface(surface);
			player.setVolume(0,0); player.setLooping(true);
			// AtomicFile.openRead falls back to its backup if a write was cut short; the
			// descriptor is closed once setDataSource returns.
			if("custom".equals(mode))
				try(FileInputStream source=new AtomicFile(customFile).openRead()){player.setDataSource(source.getFD());}
			else
				try(AssetFileDescriptor source=activity.getAssets().openFd("video-wallpapers/"+mode+".mp4")){
					player.setDataSource(source.getFileDescriptor(),source.getStartOffset(),source.getLength());}
			// Starts only if this is still the current player and the screen is still resumed, so
			// a pause during preparation does not start playback; the real video size feeds
			// transform().
			player.setOnPreparedListener(prepared->{if(gen==generation&&prepared==player&&resumed){try{
				width=prepared.getVideoWidth(); height=prepared.getVideoHeight();transform();prepared.start();
				Log.i("TZVideoWallpaper","playing "+mode+" "+width+"x"+height);
			}catch(RuntimeException ignored){fail();}}});
			// The view becomes visible only when rendering actually starts, which also cancels the
			// timeout.
			player.setOnInfoListener((started,what,extra)->{if(gen==generation&&started==player&&resumed
				&&what==MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){ view.setAlpha(1f); activity.handler.removeCallbacks(timeout);}
				return false;});
			// Returning true marks the error as handled by fail().
			player.setOnErrorListener((failed,what,extra)->{if(gen==generation&&failed==player)fail();return true;});
			player.prepareAsync(); activity.handler.postDelayed(timeout,10_000);
		}catch(Exception ex) { Log.w("TZVideoWallpaper","Playback unavailable",ex);fail(); }
	}
	private void fail(){release(); if(closed)return; store.putText("video-wallpaper","off"); restoreStatic.run();
		activity.toast(R.string.video_wallpaper_error);}
	private void release() {
		// Bumping generation invalidates callbacks still in flight, and clearing key forces the
		// next apply() to build a new player.
		generation++;activity.handler.removeCallbacks(timeout); view.setAlpha(0f); key = "";
		MediaPlayer old=player; player=null; if(old!=null){old.setOnPreparedListener(null);old.setOnInfoListener(null);
			old.setOnErrorListener(null);old.release();Log.i("TZVideoWallpaper","released");}
		if(surface!=null){surface.release();surface=null;}
	}
	/**
	 * TextureView stretches the video to the view, so the matrix corrects the aspect ratio. For a
	 * 1080x1920 view and 3840x2160 video, cover scale is max(0.28125, 0.889) = 0.889, giving x
	 * 3.16 and y 1.0: height fills and the sides crop about the centre. With "fit", min gives x
	 * 1.0 and y 0.316, which letterboxes.
	 */
	private void transform() {
		int cw=view.getWidth(), ch=view.getHeight();
		// The view is 0x0 before layout, so it is skipped until onSurfaceTextureSizeChanged calls
		// it again.
		if (cw==0 || ch==0 || width<=0 || height<=0) return;
		float scale=store.bool("fit",false)
			? Math.min(cw/(float)width,ch/(float)height)
			: Math.max(cw/(float)width,ch/(float)height);
		Matrix matrix=new Matrix();
		matrix.setScale(scale*width/cw, scale*height/ch, cw/2f, ch/2f);
		view.setTransform(matrix);
	}
	public void onSurfaceTextureAvailable(SurfaceTexture texture,int w,int h){apply();}
	public void onSurfaceTextureSizeChanged(SurfaceTexture texture,int w,int h){transform();}
	/**
	 * Returning true lets the TextureView release its SurfaceTexture after the player and Surface
	 * are gone.
	 */
	public boolean onSurfaceTextureDestroyed(SurfaceTexture texture){release();return true;}
	public void onSurfaceTextureUpdated(SurfaceTexture texture){frames++;long now=SystemClock.elapsedRealtime();if(lastFrameTimeMs!=0)maximumFrameGapMs=Math.max(maximumFrameGapMs,now-lastFrameTimeMs);lastFrameTimeMs=now;}
	/**
	 * Counts as playing only after the first frame made the view visible.
	 */
	boolean playing(){return player!=null&&view.getAlpha()>0f&&resumed;}
}
