/*
 * Copies a user-chosen video into app storage as the custom wallpaper, but only after showing the
 * device can play it. The URI is streamed into a cache temp file under a size cap, and that temp
 * file is validated. It is then copied into the target through AtomicFile, so a failed write does
 * not replace the installed file; the finally block deletes the temp file. Validation checks the
 * tracks, the measured and declared frame rate, the size, duration and codec against
 * VideoWallpaperPolicy, then finds a hardware decoder and decodes one real frame. Cancellation and
 * thread interrupts are polled throughout, and every failure returns false.
 */
package info.syvolix.home;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.function.BooleanSupplier;

final class VideoWallpaperImporter {
	private final Context context;
	/**
	 * The application context avoids holding an activity.
	 */
	VideoWallpaperImporter(Context context){this.context=context.getApplicationContext();}
	File file(){return new File(context.getFilesDir(),"video-wallpaper.mp4");}

	boolean importVideo(Uri uri){return importVideo(uri,()->false);}
	boolean importVideo(Uri uri,BooleanSupplier cancelled) {
		File temporary=null;
		try {
			temporary=File.createTempFile("video-wallpaper-",".mp4",context.getCacheDir());
			try(InputStream in=context.getContentResolver().openInputStream(uri);
					OutputStream out=new FileOutputStream(temporary)){
				// A provider can return a null stream; that counts as a rejection.
				if(in==null)return false;
				byte[] buffer=new byte[65_536]; long total=0; int read;
				while((read=in.read(buffer))!=-1){
					if(cancelled.getAsBoolean()||Thread.currentThread().isInterrupted())return false;
					// The running total is checked before writing, so a stream is rejected on the
					// chunk that pushes it past MAX_BYTES.
					total+=read; if(total>VideoWallpaperPolicy.MAX_BYTES)return false; out.write(buffer,0,read);
				}
			}
			// Validation runs on the temp copy, so a rejected video never touches the installed
			// one.
			if(!validFile(temporary,cancelled)||cancelled.getAsBoolean()||Thread.currentThread().isInterrupted())return false;
			AtomicFile target=new AtomicFile(file());
			FileOutputStream out=null;
			try(InputStream in=new FileInputStream(temporary)){
				out=target.startWrite();
				byte[] buffer=new byte[65_536]; int read;
				while((read=in.read(buffer))!=-1)out.write(buffer,0,read);
				target.finishWrite(out);
			}catch(Throwable failed){ if(out!=null)target.failWrite(out); throw failed;}
			return true;
		}catch(Exception ex){Log.w("TZVideoWallpaper","Import rejected",ex);return false;}
		finally{if(temporary!=null)temporary.delete();}
	}

	static boolean validFile(File file){return validFile(file,()->false);}
	/**
	 * Needs exactly one video track; an audio track is recorded and later makes the policy reject
	 * the file.
	 */
	static boolean validFile(File file,BooleanSupplier cancelled) {
		MediaExtractor extractor=new MediaExtractor(); MediaFormat format=null;
		try{
			extractor.setDataSource(file.getPath());
			boolean audio=false; int videoTrack=-1;
			for(int index=0;index<extractor.getTrackCount();index++){
				MediaFormat current=extractor.getTrackFormat(index);
				String type=current.getString(MediaFormat.KEY_MIME);
				if(type!=null&&type.startsWith("audio/"))audio=true;
				// A second video track rejects the file at once.
				if(type!=null&&type.startsWith("video/")){if(format!=null)return false;
					format=current;videoTrack=index;}
			}
			if(format==null)return false;
			extractor.selectTrack(videoTrack);
			long first=extractor.getSampleTime(), last=first; int frames=0;
			// Reads up to 120 sample timestamps after the first. For example, 120 samples spanning
			// 4 000 000 µs give 1e6*120/4e6 = 30 fps.
			while(frames<120&&extractor.advance()){long time=extractor.getSampleTime();if(time<0)break;last=Math.max(last,time);frames++;}
			double sampled=last>first?1_000_000.0*frames/(last-first):0;
			double declared=sampled;
			if(format.containsKey(MediaFormat.KEY_FRAME_RATE)){
				// The frame-rate key may be stored as int or float; taking the larger of the
				// declared and sampled rates means low metadata cannot hide a faster stream.
				try{declared=Math.max(sampled,format.getInteger(MediaFormat.KEY_FRAME_RATE));}
				catch(ClassCastException floating){declared=Math.max(sampled,format.getFloat(MediaFormat.KEY_FRAME_RATE));}
			}
			int width=format.getInteger(MediaFormat.KEY_WIDTH);
			int height=format.getInteger(MediaFormat.KEY_HEIGHT);
			// KEY_DURATION is in microseconds and is converted to milliseconds; a missing key
			// throws and ends as false.
			long duration=format.getLong(MediaFormat.KEY_DURATION)/1_000L;
			String mime=format.getString(MediaFormat.KEY_MIME);
			if(!VideoWallpaperPolicy.valid(file.length(),width,height,duration,declared,mime,audio)
				||!hardwareSupports(mime,width,height,declared))return false;
			String decoderName=hardwareDecoder(format);
			if(decoderName==null)return false;
			// Sampling advanced the extractor, so it rewinds to the first sync frame before
			// decoding.
			extractor.seekTo(0L,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			return decodesFrame(extractor,format,decoderName,cancelled);
		}catch(Exception ignored){return false;}
		finally{extractor.release();}
	}

	/**
	 * Returns the first hardware decoder whose capabilities accept this exact format;
	 * software-named codecs are skipped on every API level.
	 */
	private static String hardwareDecoder(MediaFormat requested){
		String mime=requested.getString(MediaFormat.KEY_MIME);
		for(MediaCodecInfo codec:new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()){
			if(codec.isEncoder()||Build.VERSION.SDK_INT>=29&&!codec.isHardwareAccelerated())continue;
			String name=codec.getName().toLowerCase(Locale.ROOT);
			if(name.startsWith("omx.google.")||name.startsWith("c2.android."))continue;
			for(String type:codec.getSupportedTypes())
				if(type.equalsIgnoreCase(mime)){
					try{if(codec.getCapabilitiesForType(type).isFormatSupported(requested))return codec.getName();}
					catch(RuntimeException ignored){}
				}
		}
		return null;
	}

	/**
	 * Feeds samples until the decoder yields one non-empty output buffer, which is released
	 * without rendering; it stops at end of stream, the 8-second deadline or cancellation.
	 */
	private static boolean decodesFrame(MediaExtractor extractor,MediaFormat format,String decoderName,
			BooleanSupplier cancelled){
		if(cancelled.getAsBoolean()||Thread.currentThread().isInterrupted())return false;
		android.media.MediaCodec decoder=null;
		try{
			decoder=android.media.MediaCodec.createByCodecName(decoderName);
			// No surface, so output comes back as byte buffers.
			decoder.configure(format,null,null,0);
			if(cancelled.getAsBoolean()||Thread.currentThread().isInterrupted())return false;
			decoder.start(); long deadline=SystemClock.elapsedRealtime()+8_000;
			android.media.MediaCodec.BufferInfo info=new android.media.MediaCodec.BufferInfo();
			boolean ended=false;
			while(SystemClock.elapsedRealtime()<deadline
					&&!cancelled.getAsBoolean()&&!Thread.currentThread().isInterrupted()){
				if(!ended){
					int input=decoder.dequeueInputBuffer(10_000);
					if(input>=0){
						ByteBuffer buffer=decoder.getInputBuffer(input);
						if(buffer==null)return false;
						((Buffer)buffer).clear();
						int size=extractor.readSampleData(buffer,0); long time=extractor.getSampleTime();
						// Once samples run out, the end-of-stream flag is queued and output is
						// still drained.
						if(size<0){decoder.queueInputBuffer(input,0,0,0,
							android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM);ended=true;}
						else{decoder.queueInputBuffer(input,0,size,time,0);extractor.advance();}
					}
				}
				int output=decoder.dequeueOutputBuffer(info,10_000);
				if(output>=0){
					boolean rendered=info.size>0;decoder.releaseOutputBuffer(output,false);
					if(rendered)return true;
					// End of stream with no data decoded means the file yields no frame.
					if((info.flags&android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0)return false;
				}
			}
			return false;
		}catch(Exception ignored){return false;}
		finally{if(decoder!=null)decoder.release();}
	}

	/**
	 * Below API 29 there is no hardware flag, so software decoders are recognised by name prefix.
	 * Returns true if any matching decoder supports this size and rate.
	 */
	static boolean hardwareSupports(String type,int width,int height,double fps) {
		try{
			for(MediaCodecInfo codec:new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()){
				if(codec.isEncoder())continue;
				if(Build.VERSION.SDK_INT>=29){if(!codec.isHardwareAccelerated())continue;}
				else{
					String name=codec.getName().toLowerCase(Locale.ROOT);
					if(name.startsWith("omx.google.")||name.startsWith("c2.android."))continue;
				}
				for(String supported:codec.getSupportedTypes()){
					if(!supported.equalsIgnoreCase(type))continue;
					MediaCodecInfo.VideoCapabilities video=codec.getCapabilitiesForType(supported)
						.getVideoCapabilities();
					if(video!=null&&video.areSizeAndRateSupported(width,height,fps))return true;
				}
			}
		}catch(RuntimeException ignored){}
		return false;
	}
}
