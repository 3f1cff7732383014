/*
 * Runs a foreground service that samples system state (CPU, temperature, network, display, HDR,
 * audio route and format, memory) and shows it once per second in a small overlay window. It also
 * acts on control actions that arrive as broadcasts, as start-command intents or as remote keys.
 * Shell work goes through LocalAdbShell on one single-thread worker, so buildInfo,
 * refreshAdbSnapshot and companionSnapshot all run in order and share the adb* fields without
 * locks. The main-thread Handler only does timing and view updates. onCreate publishes the running
 * instance in monitorSource so that companionSnapshot can ask it for a JSON sample, and onDestroy
 * unpublishes it.
 */
package info.syvolix.g2modifier;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class InfoOverlayService extends Service {
 public static final String ACTION_BOOT_COMPLETED="info.syvolix.home.action.BOOT_COMPLETED";
 public static final String ACTION_TOGGLE_OVERLAY="info.syvolix.home.action.TOGGLE_OVERLAY";
 private static final String CHANNEL_ID="rtg2_overlay"; private static final int NOTIFICATION_ID=804;
 /**
  * Single permit, so at most one companionSnapshot request is in flight at a time; a second caller
  * fails at once instead of waiting.
  */
 private static final Semaphore monitorRequest=new Semaphore(1);
 /**
  * alive turns true only at the end of a full onCreate and false in onDestroy.
  */
 private static volatile InfoOverlayService monitorSource; static volatile boolean alive;
 /**
  * The single worker thread keeps every shell call and every read or write of the adb* sample
  * fields on one thread; the main handler drives the one-second refresh loop.
  */
 private final Handler main=new Handler(Looper.getMainLooper()); private final ExecutorService worker=Executors.newSingleThreadExecutor(); private final BootAutostartController bootAutostart=new BootAutostartController();
 private WindowManager windows; private TextView overlay; private long previousTime,previousNetwork,previousTotal,previousIdle,lastInfoLog; private RemoteServiceHealth remoteHealth; private LocalAdbKeyWatcher keyWatcher; private XiaomiVoiceWatcher voiceWatcher; private X11DisplayGuard x11DisplayGuard; private X11Runtime x11Runtime;
  /**
   * Previous counters for the ADB-based CPU and network deltas; a zero time or total means no
   * earlier sample exists yet.
   */
  private long lastAdbSnapshot,adbPreviousTime,adbPreviousNetwork,adbPreviousTotal,adbPreviousIdle;
  /**
   * True only when the last snapshot produced an audio section; audioStatus falls back to system
   * properties when it is false.
   */
  private boolean adbAudioSampleValid;
  /**
   * Last formatted readings from refreshAdbSnapshot; "n/a" is the text shown until a valid sample
   * exists.
   */
  private String adbCpu="n/a",adbTemperature="n/a",adbNetwork="n/a",adbHdr="n/a",adbAudio="n/a",adbPassthrough="n/a",adbKodiCodec="n/a";
 /**
  * Throws IOException when no instance is published or another request holds the permit; the
  * permit is only taken when the source exists, so the finally block never releases one that was
  * not acquired.
  */
 static JSONObject companionSnapshot()throws Exception{InfoOverlayService source=monitorSource; if(source==null||!monitorRequest.tryAcquire())throw new IOException("INFO collector unavailable or busy");
  // The sample is built on the worker so that it cannot interleave with the overlay refresh that
  // also writes the adb* fields.
  Future<JSONObject>future=null;try{future=source.worker.submit(()->{String info=source.buildInfo();ActivityManager.MemoryInfo memory=new ActivityManager.MemoryInfo();((ActivityManager)source.getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memory);
   // ram is the used percentage, for example total 2000 MB and available 500 MB gives
   // 1500*100/2000 = 75.0; Math.max(1L, …) keeps a zero total from dividing by zero.
   return new JSONObject().put("ok",true).put("info",info).put("model",DeviceLabel.current()).put("sampleTime",System.currentTimeMillis())
    .put("ram",((memory.totalMem-memory.availMem)*100.0)/Math.max(1L,memory.totalMem)).put("memoryTotal",memory.totalMem).put("memoryAvailable",memory.availMem)
    .put("storageFree",source.getFilesDir().getUsableSpace()).put("storageTotal",source.getFilesDir().getTotalSpace())
    .put("uptimeSeconds",SystemClock.elapsedRealtime()/1000).put("cpu",monitorNumber(source.adbCpu)).put("temperature",monitorNumber(source.adbTemperature))
    .put("network",Double.isFinite(MonitorValues.networkKb(source.adbNetwork))?MonitorValues.networkKb(source.adbNetwork):JSONObject.NULL);});
  // Waits at most 12 seconds, then the TimeoutException propagates; an unfinished task is
  // cancelled with interruption, and the permit is released on every exit path.
  return future.get(12,TimeUnit.SECONDS);}finally{if(future!=null&&!future.isDone())future.cancel(true);monitorRequest.release();}}
 /**
  * Pulls the first unsigned decimal out of a formatted reading, so "23.4%" gives 23.4 and "48°C"
  * gives 48.0, while "n/a" or any failure gives JSON null.
  */
 private static Object monitorNumber(String text){try{Matcher matcher=Pattern.compile("[0-9]+(?:\\.[0-9]+)?").matcher(text);return matcher.find()?Double.valueOf(matcher.group()):JSONObject.NULL;}catch(Exception error){return JSONObject.NULL;}}
 /**
  * Each check is a separate if, not an else-if, so an action is compared against every branch;
  * shell commands run on the worker so the main thread never blocks on them.
  */
 private void handleCommand(String action){
  if(Intent.ACTION_SCREEN_ON.equals(action)||Intent.ACTION_USER_PRESENT.equals(action))DreamUpdateRecovery.resume(this);
  if(ACTION_TOGGLE_OVERLAY.equals(action)||"info.syvolix.home.TOGGLE_OVERLAY".equals(action))toggleOverlay();
  if(ControlActions.POWER_MENU.equals(action))launchPowerMenu();
  if(ControlActions.GLOBAL_POWER.equals(action))worker.execute(()->LocalAdbShell.run(this,"input keyevent --longpress 26"));
  if(ControlActions.SCREENSHOT.equals(action))worker.execute(()->LocalAdbShell.run(this,"mkdir -p /sdcard/Pictures; screencap -p /sdcard/Pictures/SYVOLIX_RTG2.png"));
  // Waits 900 ms on the main thread before the worker dumps the UI, so the screen has time to show
  // the entry that gets tapped.
  if("info.syvolix.home.NAVIGATE_REMOTE_BUTTONS".equals(action))main.postDelayed(this::clickRemoteButtonsViaLocalAdb,900);
  // Runs the shell probe off the main thread, logs the raw result, and posts the Toast back to the
  // main thread because Toasts need a looper thread.
  if("info.syvolix.home.TEST_LOCAL_ADB".equals(action))worker.execute(()->{LocalAdbShell.Result result=LocalAdbShell.run(this,"dumpsys cpuinfo | tail -n 1; echo __TZ_TEMP__; dumpsys hardware_properties | grep 'CPU temperatures'; echo __TZ_NET__; cat /proc/net/dev");Log.i("TZ-RTG2-ADB","code="+result.code+" output="+result.output);main.post(()->Toast.makeText(this,result.ok()?"Local ADB: "+result.output:"Local ADB error: "+result.output,Toast.LENGTH_LONG).show());});}
 /**
  * Every received action is routed through the same handleCommand used by onStartCommand.
  */
 private final BroadcastReceiver control=new BroadcastReceiver(){@Override public void onReceive(Context context,Intent intent){if(intent!=null)handleCommand(intent.getAction());}};
 /**
  * Reschedules itself every 1000 ms whether or not the overlay is shown, but only samples while it
  * is. Logging is throttled to once per 3500 ms. overlay is checked again on the main thread
  * because it may have been removed while the sample was being built.
  */
 private final Runnable update=new Runnable(){@Override public void run(){if(overlay!=null)worker.execute(()->{String result=buildInfo();long now=SystemClock.elapsedRealtime();if(now-lastInfoLog>=3500){lastInfoLog=now;Log.i("TZ-RTG2-OVERLAY",result.replace('\n',' '));}main.post(()->{if(overlay!=null)overlay.setText(result);});});main.postDelayed(this,1000);}};
 /**
  * monitorSource is set before the trust check, and an untrusted device stops immediately without
  * any watchers. The notification is created first so the service is foreground before other
  * setup. The XcpeBootGuard check runs once now and again after 90 s. On Android 11+ with the
  * matching device profile, Am9HomeRecovery runs after 2 s. The RED remote key opens the power
  * menu and the YELLOW key toggles the overlay, both posted to the main thread.
  */
 @Override public void onCreate(){super.onCreate();monitorSource=this;if(!DeviceGuard.isTrusted(this)){stopSelf();return;}createForegroundNotification();worker.execute(()->XcpeBootGuard.check(this));main.postDelayed(()->worker.execute(()->XcpeBootGuard.check(this)),90000);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R&&LauncherDeviceRules.nativeUgoos(DeviceGuard.profile()))main.postDelayed(()->worker.execute(()->Am9HomeRecovery.afterCrash(this)),2000);HomeDiagnostics.event(this,"control_service_started",-1);windows=(WindowManager)getSystemService(WINDOW_SERVICE);keyWatcher=new LocalAdbKeyWatcher(this,key->main.post(()->{if("RED".equals(key))launchPowerMenu();else if("YELLOW".equals(key))toggleOverlay();}));keyWatcher.start();remoteHealth=new RemoteServiceHealth(this);remoteHealth.start();voiceWatcher=new XiaomiVoiceWatcher(this);voiceWatcher.start();x11DisplayGuard=new X11DisplayGuard(this);x11DisplayGuard.start();x11Runtime=new X11Runtime(this);x11Runtime.start();IntentFilter filter=new IntentFilter();filter.addAction(Intent.ACTION_SCREEN_ON);filter.addAction(Intent.ACTION_USER_PRESENT);filter.addAction(ACTION_TOGGLE_OVERLAY);filter.addAction("info.syvolix.home.TOGGLE_OVERLAY");filter.addAction(ControlActions.POWER_MENU);filter.addAction("info.syvolix.home.TEST_LOCAL_ADB");filter.addAction(ControlActions.GLOBAL_POWER);
  filter.addAction(ControlActions.SCREENSHOT);filter.addAction("info.syvolix.home.NAVIGATE_REMOTE_BUTTONS");
  // The receiver is not exported, so only this app and system broadcasts reach it. Posting update
  // starts the one-second loop, and alive is set last, after everything is registered.
  ContextCompat.registerReceiver(this,control,filter,ContextCompat.RECEIVER_NOT_EXPORTED);main.post(update);alive=true;}
 /**
  * The boot token comes from the global boot counter, for example "boot-17", or "boot--1" when the
  * setting is missing; the scheduling rules belong to bootAutostart. START_STICKY asks the system
  * to recreate the service after it is killed.
  */
 @Override public int onStartCommand(Intent intent,int flags,int startId){if(!DeviceGuard.isTrusted(this)){stopSelf();return START_NOT_STICKY;}if(intent!=null)handleCommand(intent.getAction());if(intent!=null&&ACTION_BOOT_COMPLETED.equals(intent.getAction())){String token="boot-"+Settings.Global.getInt(getContentResolver(),Settings.Global.BOOT_COUNT,-1);boolean scheduled=bootAutostart.schedule(token,main::postDelayed,this::launchConfiguredAutostartApp);android.util.Log.i("TZ-RTG2-AUTOSTART","scheduled="+scheduled+" token="+token+" delayMs=30000");}return START_STICKY;}
 @Override public IBinder onBind(Intent intent){return null;}
 /**
  * The field is cleared before the view is removed, so the refresh loop's null check stops setting
  * text on a detached view; a removal failure such as an already detached view is ignored.
  */
 private void removeOverlay(){TextView view=overlay;overlay=null;if(view!=null&&windows!=null){try{windows.removeView(view);}catch(RuntimeException ignored){}}}
 /**
  * Acts as a toggle: a shown overlay is removed. Without the overlay permission or a
  * WindowManager, it only shows a hint. The new view is anchored top-right with a 32 px offset and
  * shows placeholder text until the first sample arrives.
  */
 private void toggleOverlay(){if(overlay!=null){removeOverlay();return;}if(!Settings.canDrawOverlays(this)||windows==null){Toast.makeText(this,"Enable overlay permission in Setup",Toast.LENGTH_SHORT).show();return;}TextView view=new TextView(this);view.setTextColor(Color.WHITE);view.setTextSize(15);view.setTypeface(Typeface.MONOSPACE);view.setPadding(22,14,22,14);view.setBackgroundColor(0xD911171A);view.setText("SYVOLIX\nReading system data…");WindowManager.LayoutParams params=overlayParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,Gravity.TOP|Gravity.END);params.x=32;params.y=32;
  // overlay is assigned only after addView succeeds, so a failed attempt leaves it null and the
  // next toggle tries again.
  try{windows.addView(view,params);overlay=view;Log.i("TZ-RTG2-KEYS","overlay=shown");}catch(RuntimeException error){Log.w("TZ-RTG2-OVERLAY","Overlay unavailable",error);Toast.makeText(this,"Overlay unavailable",Toast.LENGTH_SHORT).show();}}
 /**
  * If startActivity throws, the same activity is started through an am start shell command on the
  * worker, and the result is logged.
  */
 private void launchPowerMenu(){try{startActivity(new Intent(this,PowerMenuActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP));Log.i("TZ-RTG2-KEYS","action=RED power-menu=opened");}catch(Exception error){Log.e("TZ-RTG2-POWER","Direct menu launch failed",error);worker.execute(()->{LocalAdbShell.Result result=LocalAdbShell.run(this,"am start -n info.syvolix.home/info.syvolix.g2modifier.PowerMenuActivity");Log.i("TZ-RTG2-POWER","ADB menu launch code="+result.code+" output="+result.output);});}}
 /**
  * Launches the saved autostart component only when the saved selection is enabled and
  * AutostartPolicy approves it.
  */
 private void launchConfiguredAutostartApp(){
  AutostartPolicy.Selection selection=AutostartConfig.load(this);if(!selection.enabled){Log.i("TZ-RTG2-AUTOSTART","skip=disabled");return;}
  ComponentName component=new ComponentName(selection.packageName,selection.className);
  Intent app=new Intent(Intent.ACTION_MAIN).setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
  // The candidate stays null when the component cannot be resolved, for example when the package
  // is missing; its enabled flag needs both the activity and its application enabled.
  AutostartPolicy.Candidate candidate=null;try{ActivityInfo activity=getPackageManager().getActivityInfo(component,0);ApplicationInfo appInfo=activity.applicationInfo;candidate=new AutostartPolicy.Candidate(true,activity.enabled&&appInfo!=null&&appInfo.enabled,true);}catch(Exception ignored){}
  AutostartPolicy.Decision decision=AutostartPolicy.evaluate(selection,candidate,getPackageName(),false);if(!decision.shouldLaunch()){Log.w("TZ-RTG2-AUTOSTART","skip="+decision.status+" component="+component.flattenToShortString());return;}
  // A failed direct launch is retried as am start -W through local ADB, with the component name
  // shell-quoted.
  try{startActivity(app);Log.i("TZ-RTG2-AUTOSTART","launched="+component.flattenToShortString());}catch(Exception error){Log.w("TZ-RTG2-AUTOSTART","direct launch failed; trying local ADB",error);worker.execute(()->{String target=shellQuote(component.flattenToShortString());LocalAdbShell.Result result=LocalAdbShell.run(this,"am start -W -n "+target);Log.i("TZ-RTG2-AUTOSTART","adbCode="+result.code+" output="+result.output);});}
 }
 /**
  * Wraps the value in single quotes and turns each embedded quote into '\'' , so a'b becomes
  * 'a'\''b' and reaches the shell as one literal argument.
  */
 private static String shellQuote(String value){return "'"+value.replace("'","'\\''")+"'";}
 /**
  * Dumps the UI hierarchy to XML, finds the node whose text is "Set up remote buttons", and taps
  * the centre of its bounds. For example, bounds [100,200][300,260] give a tap at 200,230. Nothing
  * is tapped when the command fails or the node is missing.
  */
 private void clickRemoteButtonsViaLocalAdb(){worker.execute(()->{LocalAdbShell.Result result=LocalAdbShell.run(this,"uiautomator dump /sdcard/tz-remote-buttons.xml >/dev/null 2>&1; cat /sdcard/tz-remote-buttons.xml");Matcher matcher=Pattern.compile("text=\\\"Set up remote buttons\\\"[^>]*bounds=\\\"\\[(\\d+),(\\d+)\\]\\[(\\d+),(\\d+)\\]\\\"").matcher(result.output);if(result.ok()&&matcher.find()){int x=(Integer.parseInt(matcher.group(1))+Integer.parseInt(matcher.group(3)))/2;int y=(Integer.parseInt(matcher.group(2))+Integer.parseInt(matcher.group(4)))/2;LocalAdbShell.Result done=LocalAdbShell.run(this,"input tap "+x+" "+y);Log.i("TZ-RTG2-REMOTE","Local ADB click "+x+","+y+" code="+done.code);}else Log.w("TZ-RTG2-REMOTE","Entry bounds not found: "+result.output);});}
 private WindowManager.LayoutParams overlayParams(int width,int height,int gravity){
  // The window is not touchable and not focusable, so remote input keeps going to the app
  // underneath; TRANSLUCENT lets the semi-transparent background blend.
  WindowManager.LayoutParams params=new WindowManager.LayoutParams(width,height,WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSLUCENT);
  params.gravity=gravity;return params;
 }
 /**
  * Runs only on the worker. It builds the six overlay lines and refreshes the costly ADB snapshot
  * at most once every 3500 ms, so the one-second loop reuses cached values in between.
  */
 private String buildInfo(){
  if(SystemClock.elapsedRealtime()-lastAdbSnapshot>=3500)refreshAdbSnapshot();
  Display display=windows.getDefaultDisplay(); Display.Mode mode=display.getMode();
  String fallbackResolution=mode.getPhysicalWidth()+"x"+mode.getPhysicalHeight()+"@"+String.format(Locale.US,"%.2f",mode.getRefreshRate());
  String realOutput=value("sys.nes.info.display_resolution",fallbackResolution);
  return "SYVOLIX · "+DeviceLabel.current()+"\nOUT  "+realOutput+"\nHDR  "+hdrType(display)+"\nAUD  "+audioStatus()+"\nCPU  "+adbCpu+"   TEMP "+adbTemperature+"\nRAM  "+memory()+"   NET "+adbNetwork;
 }
 /**
  * Order of precedence: the ADB HDR line, then three vendor properties in order, then the
  * display's HDR capabilities. The last can only report "SDR" or "SDR (HDR capable)" because it
  * shows support, not the active mode.
  */
 private String hdrType(Display display){
  String adb=normalizeHdr(adbHdr);if(!"n/a".equals(adb))return adb;
  for(String key:new String[]{"sys.nes.info.hdr_status","sys.nes.info.hdr_type","sys.nes.info.video_format"}){String property=normalizeHdr(value(key,""));if(!"n/a".equals(property))return property;}
  try{int[]types=display.getHdrCapabilities().getSupportedHdrTypes();return types==null||types.length==0?"SDR":"SDR (HDR capable)";}catch(Exception ignored){return "n/a";}
 }
 /**
  * Returns "route · format"; any exception, for example from a missing audio service, gives "n/a".
  */
 private String audioStatus(){
  try{
   String route="SPEAKER";AudioManager audio=(AudioManager)getSystemService(AUDIO_SERVICE);AudioDeviceInfo[] devices=audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
   for(AudioDeviceInfo device:devices){int type=device.getType();
    // Any Bluetooth output wins at once, whatever the other devices are.
    if(type==AudioDeviceInfo.TYPE_BLUETOOTH_A2DP||type==AudioDeviceInfo.TYPE_BLE_HEADSET||type==AudioDeviceInfo.TYPE_BLE_SPEAKER)return "BLUETOOTH";
    // Among USB, HDMI and digital line outputs, the last matching device in the returned order
    // sets the route; with none of them the route stays SPEAKER.
    if(type==AudioDeviceInfo.TYPE_USB_DEVICE||type==AudioDeviceInfo.TYPE_USB_HEADSET||type==AudioDeviceInfo.TYPE_USB_ACCESSORY)route="USB";
    if(type==AudioDeviceInfo.TYPE_HDMI||type==AudioDeviceInfo.TYPE_HDMI_ARC||type==AudioDeviceInfo.TYPE_HDMI_EARC)route="HDMI";
    if(type==AudioDeviceInfo.TYPE_LINE_DIGITAL)route="SPDIF";
   }
   // encoded_surround_output: 0 auto, 1 never (PCM), 2 always (passthrough), otherwise manual
   int policy=Settings.Global.getInt(getContentResolver(),"encoded_surround_output",0);
   // Maps the surround policy setting to text; this is only used when no actual stream format can
   // be found.
   String policyText=policy==1?"PCM":policy==2?"PASSTHROUGH":policy==0?"AUTO":"MANUAL";
   String actualFormat=normalizeAudio(adbAudio);
   // When the stream is plain passthrough, the transport format is tried for a concrete codec: the
   // first choice is the SPDIF line, and the player codec is used when that is missing or PCM. For
   // example, SPDIF "AC3" turns PASSTHROUGH into "Dolby Digital".
   if("PASSTHROUGH".equals(actualFormat)){String transport=normalizeAudio(adbPassthrough);if(("n/a".equals(transport)||"PCM".equals(transport)))transport=normalizeAudio(adbKodiCodec);if(!"n/a".equals(transport)&&!"PCM".equals(transport)&&!"PASSTHROUGH".equals(transport))actualFormat=transport;}
   // Vendor properties are consulted only when the snapshot never reached its audio section, so a
   // valid but idle sample is not replaced by properties.
   if(!adbAudioSampleValid&&"n/a".equals(actualFormat))actualFormat=normalizeAudio(value("sys.nes.info.audio_mode","")+" "+value("sys.nes.info.digital_audio_format",""));
   if("n/a".equals(actualFormat))actualFormat=policyText;
   return route+" · "+actualFormat;
  }catch(Exception ignored){return "n/a";}
 }
 private String firstProperty(String... keys){for(String key:keys){String found=value(key,"");if(!found.trim().isEmpty()&&!"null".equalsIgnoreCase(found.trim()))return found.trim();}return "";}
 /**
  * Lowercases and turns underscores into hyphens, then tests the most specific names first:
  * low-latency Dolby Vision before plain Dolby Vision, and HDR10+ before HDR10, because the
  * shorter names are substrings of the longer ones. "0", "none" and "sdr" map to SDR.
  */
 private String normalizeHdr(String raw){if(raw==null||raw.trim().isEmpty())return "n/a";String value=raw.toLowerCase(Locale.US).replace('_','-');if(value.contains("dolbyvision-lowlatency")||value.contains("dolby vision low")||value.contains("lldv"))return "Dolby Vision LL";if(value.contains("dolbyvision")||value.contains("dolby vision")||value.matches(".*\\bdv\\b.*"))return "Dolby Vision";if(value.contains("hdr10plus")||value.contains("hdr10+")||value.contains("vsif"))return "HDR10+";if(value.contains("st2084")||value.contains("hdr10"))return "HDR10";if(value.contains("hlg"))return "HLG";if(value.contains("sdr")||value.equals("0")||value.contains("none"))return "SDR";return "n/a";}
 /**
  * Order matters for the same reason: Atmos before TrueHD, DTS-HD MA before DTS-HD before DTS, and
  * E-AC3 before AC3, since "EAC3" contains "AC3". Digit-only input is "n/a", and an unrecognised
  * string is returned trimmed as it came.
  */
 private String normalizeAudio(String raw){if(raw==null||raw.trim().isEmpty())return "n/a";String value=raw.toUpperCase(Locale.US).replace('_','-');if(value.contains("ATMOS")||value.contains("JOC"))return "Dolby Atmos";if(value.contains("TRUEHD"))return "Dolby TrueHD";if(value.startsWith("MAT")||value.contains(" MAT")||value.contains("-MAT"))return "Dolby MAT";if(value.contains("DTS-HD-MA")||value.contains("DTS-HD MA")||value.contains("DTSHDMA"))return "DTS-HD MA";if(value.contains("DTS-HD")||value.contains("DTSHD"))return "DTS-HD";if(value.contains("DTS")||value.equals("DCA"))return "DTS";if(value.contains("AC4")||value.contains("AC-4"))return "Dolby AC-4";if(value.contains("EAC3")||value.contains("E-AC3")||value.contains("E-AC-3")||value.contains("DD+")||value.contains("DOLBY-DIGITAL-PLUS"))return "Dolby Digital+";if(value.contains("AC3")||value.contains("AC-3")||value.contains("DOLBY DIGITAL")||value.contains("DOLBY-DIGITAL"))return "Dolby Digital";if(value.contains("IEC61937")||value.contains("IEC-61937")||value.contains("BITSTREAM")||value.contains("PASSTHROUGH"))return "PASSTHROUGH";if(value.contains("PCM"))return "PCM";if(value.contains("AUTO"))return "AUTO";if(value.matches("[0-9\\s]+"))return "n/a";return raw.trim();}
 private String readLine(String path){try(BufferedReader reader=new BufferedReader(new FileReader(path))){String line=reader.readLine();return line==null?"":line.trim();}catch(Exception ignored){return "";}}
 private String prefer(String primary,String fallback){return "n/a".equals(primary)||"…".equals(primary)?fallback:primary;}
 // One local ADB shell call; its output is split into sections by the __TZ_*__ markers.
 private void refreshAdbSnapshot(){
  // The timestamp is set before the call, so even a failed snapshot is not retried for 3500 ms.
  // All readings are reset first, so a partial or failed run shows "n/a" rather than stale values.
  lastAdbSnapshot=SystemClock.elapsedRealtime();adbCpu="n/a";adbTemperature="n/a";adbNetwork="n/a";adbHdr="n/a";adbAudio="n/a";adbPassthrough="n/a";adbKodiCodec="n/a";adbAudioSampleValid=false;
  // Sections in order: the first /proc/stat line, CPU temperatures, /proc/net/dev, the line after
  // hdmi_hdr_status, and then audio. The audio part has ACTIVE lines with the HAL format of
  // threads that have active tracks, SPDIF and SPDIFB format lines, and a KODI-prefixed codec from
  // a JSON-RPC query on local port 9090.
  LocalAdbShell.Result snapshot=LocalAdbShell.run(this,"head -n 1 /proc/stat; echo __TZ_TEMP__; dumpsys hardware_properties | grep 'CPU temperatures'; echo __TZ_NET__; cat /proc/net/dev; echo __TZ_HDR__; dumpstate_display 2>/dev/null | sed -n '/hdmi_hdr_status/{n;p;q}'; echo __TZ_AUDIO__; dumpsys media.audio_flinger | awk '/HAL format:/ { format=$0 } /Tracks of which [1-9][0-9]* are active/ { print \"ACTIVE:\" format } /Audio spdif format[ ]/ { line=$0; sub(/^.*> /,\"\",line); sub(/,.*/,\"\",line); spdif=line } /Audio spdif_b format[ ]/ { line=$0; sub(/^.*> /,\"\",line); sub(/,.*/,\"\",line); spdifb=line } END { print \"SPDIF:\" spdif; print \"SPDIFB:\" spdifb }'; printf '%s\\n' '{\"jsonrpc\":\"2.0\",\"method\":\"Player.GetProperties\",\"params\":{\"playerid\":1,\"properties\":[\"currentaudiostream\"]},\"id\":7}' | nc -w 1 -q 1 127.0.0.1 9090 2>/dev/null | grep -o '\"codec\":\"[^\"]*\"' | head -n 1 | sed 's/.*:\"//;s/\"$//' | sed 's/^/KODI:/'");
  if(!snapshot.ok()){Log.w("TZ-RTG2-ADB","snapshot code="+snapshot.code+" output="+snapshot.output);return;}
  // Sections are indexed by position, so a missing marker shifts the later sections; each index is
  // guarded by the array length.
  String[] sections=snapshot.output.split("__TZ_TEMP__|__TZ_NET__|__TZ_HDR__|__TZ_AUDIO__");
  if(sections.length>0)updateAdbCpu(sections[0]);
  // Takes the first number after an opening bracket, so "CPU temperatures: [45.3, 46.1]" gives
  // "45°C".
  if(sections.length>1){Matcher matcher=Pattern.compile("\\[\\s*([0-9]+(?:\\.[0-9]+)?)").matcher(sections[1]);if(matcher.find())adbTemperature=String.format(Locale.US,"%.0f°C",Double.parseDouble(matcher.group(1)));}
  // Sums received and transmitted bytes (fields 1 and 9 after the split) for every interface
  // except lo. For example, 5,242,880 bytes in 1000 ms gives "5.0MB/s" and 300,000 gives
  // "292KB/s". The first sample reports 0, and a negative delta is clamped to 0 KB/s.
  if(sections.length>2){String[]deviceLines=sections[2].split("\\n");long total=0;for(String line:deviceLines){if(!line.contains(":"))continue;String[]parts=line.trim().split("[:\\s]+");try{if(!"lo".equals(parts[0]))total+=Long.parseLong(parts[1])+Long.parseLong(parts[9]);}catch(Exception ignored){}}long now=SystemClock.elapsedRealtime();long bytes=adbPreviousTime==0?0:(total-adbPreviousNetwork)*1000/Math.max(1,now-adbPreviousTime);adbPreviousNetwork=total;adbPreviousTime=now;adbNetwork=bytes>=1024*1024?String.format(Locale.US,"%.1fMB/s",bytes/(1024f*1024f)):String.format(Locale.US,"%dKB/s",Math.max(0,bytes/1024));}
  if(sections.length>3)adbHdr=sections[3].trim();
  // The last ACTIVE line wins. SPDIF is taken only while no transport is set, but SPDIFB has no
  // such check, so a usable SPDIFB value overrides it. Empty lines and "STEREO PCM" lines never
  // count as a transport.
  if(sections.length>4){adbAudioSampleValid=true;for(String line:sections[4].split("\\n")){String entry=line.trim();if(entry.startsWith("ACTIVE:"))adbAudio=entry.substring("ACTIVE:".length()).trim();else if(entry.startsWith("SPDIFB:")){String candidate=entry.substring("SPDIFB:".length()).trim();if(!candidate.isEmpty()&&!candidate.toUpperCase(Locale.US).contains("STEREO PCM"))adbPassthrough=candidate;}else if(entry.startsWith("SPDIF:")&&"n/a".equals(adbPassthrough)){String candidate=entry.substring("SPDIF:".length()).trim();if(!candidate.isEmpty()&&!candidate.toUpperCase(Locale.US).contains("STEREO PCM"))adbPassthrough=candidate;}else if(entry.startsWith("KODI:")){String codec=entry.substring("KODI:".length()).trim();if(!codec.isEmpty())adbKodiCodec=codec;}}}
 }
 private void updateAdbCpu(String statLine){
  // idle is the idle plus iowait columns and total is the sum of all columns. For example, a
  // previous total of 10000 with idle 8000 and a current total of 10400 with idle 8300 gives
  // (400-300)/400 = 25.0%. The first sample only seeds the counters, and only the first "cpu "
  // line is used.
  for(String line:statLine.split("\\n")){line=line.trim();if(!line.startsWith("cpu "))continue;String[] values=line.split("\\s+");try{long total=0;for(int index=1;index<values.length;index++)total+=Long.parseLong(values[index]);long idle=Long.parseLong(values[4])+(values.length>5?Long.parseLong(values[5]):0);if(adbPreviousTotal>0){long totalDelta=total-adbPreviousTotal;long idleDelta=idle-adbPreviousIdle;if(totalDelta>0&&idleDelta>=0)adbCpu=String.format(Locale.US,"%.1f%%",Math.max(0,Math.min(100,100.0*(totalDelta-idleDelta)/totalDelta)));}adbPreviousTotal=total;adbPreviousIdle=idle;}catch(NumberFormatException error){Log.w("TZ-RTG2-CPU","Invalid /proc/stat: "+line);}return;}
 }
 /**
  * Reads one line from getprop; an empty value or any failure gives the caller's fallback.
  */
 private String value(String key,String fallback){try{Process process=new ProcessBuilder("getprop",key).start();try(BufferedReader reader=new BufferedReader(new InputStreamReader(process.getInputStream()))){String value=reader.readLine();return value==null||value.trim().isEmpty()?fallback:value.trim();}}catch(Exception ignored){return fallback;}}
 /**
  * The first call only seeds the previous values and returns "…".
  */
 private String cpu(){try(BufferedReader reader=new BufferedReader(new FileReader("/proc/stat"))){String[] values=reader.readLine().trim().split("\\s+");long idle=Long.parseLong(values[4])+(values.length>5?Long.parseLong(values[5]):0),total=0;for(int index=1;index<values.length;index++)total+=Long.parseLong(values[index]);long oldTotal=previousTotal;
  if(oldTotal==0){previousIdle=idle;previousTotal=total;return "…";}long totalDelta=total-oldTotal,busyDelta=totalDelta-(idle-previousIdle);previousIdle=idle;previousTotal=total;return totalDelta<=0?"…":String.format(Locale.US,"%.1f%%",Math.max(0,Math.min(100,100.0*busyDelta/totalDelta)));}catch(Exception ignored){return "n/a";}}
 private String temperature(){for(String path:new String[]{"/sys/class/thermal/thermal_zone0/temp","/sys/class/thermal/thermal_zone1/temp"}){try(BufferedReader reader=new BufferedReader(new FileReader(path))){float value=Float.parseFloat(reader.readLine().trim());if(value>1000)value/=1000;if(value>10&&value<150)return String.format(Locale.US,"%.0f°C",value);}catch(Exception ignored){}}return "n/a";}
 /**
  * Used percentage from /proc/meminfo in kB, with integer division: 4,000,000 total and 1,000,000
  * available gives 75%; a missing MemTotal gives "n/a".
  */
 private String memory(){try(BufferedReader reader=new BufferedReader(new FileReader("/proc/meminfo"))){long total=0,available=0;String line;while((line=reader.readLine())!=null){if(line.startsWith("MemTotal:"))total=number(line);if(line.startsWith("MemAvailable:"))available=number(line);}return total==0?"n/a":String.format(Locale.US,"%d%%",((total-available)*100)/total);}catch(Exception ignored){return "n/a";}}
 private String network(){try(BufferedReader reader=new BufferedReader(new FileReader("/proc/net/dev"))){long total=0;String line;while((line=reader.readLine())!=null){if(!line.contains(":"))continue;String[]values=line.trim().split("[:\\s]+");if(!"lo".equals(values[0]))total+=Long.parseLong(values[1])+Long.parseLong(values[9]);}long now=SystemClock.elapsedRealtime(),oldTime=previousTime,oldTotal=previousNetwork;long bytes=oldTime==0?0:(total-oldTotal)*1000/Math.max(1,now-oldTime);previousNetwork=total;previousTime=now;return bytes>=1024*1024?String.format(Locale.US,"%.1fMB/s",bytes/(1024f*1024f)):String.format(Locale.US,"%dKB/s",bytes/1024);}catch(Exception ignored){return "n/a";}}
 /**
  * Drops every non-digit, so "MemTotal:  4000000 kB" becomes 4000000; a line without digits
  * throws, and memory() turns that into "n/a".
  */
 private long number(String line){return Long.parseLong(line.replaceAll("[^0-9]",""));}
 /**
  * Creates a low-importance channel and an ongoing notification, then makes the service foreground
  * with the fixed notification id.
  */
 private void createForegroundNotification(){NotificationManager notifications=getSystemService(NotificationManager.class);notifications.createNotificationChannel(new NotificationChannel(CHANNEL_ID,"SYVOLIX Home overlay",NotificationManager.IMPORTANCE_LOW));Notification notification=new Notification.Builder(this,CHANNEL_ID).setSmallIcon(android.R.drawable.stat_sys_warning).setContentTitle("SYVOLIX Home").setContentText("Overlay and Power service").setOngoing(true).build();startForeground(NOTIFICATION_ID,notification);}
 /**
  * monitorSource is cleared only if it still points at this instance, so a newer instance stays
  * published. Removing all handler callbacks ends the refresh loop and any pending delayed tasks,
  * and shutdownNow interrupts the worker. Unregistering can fail when onCreate returned early
  * before registering, which is ignored.
  */
 @Override public void onDestroy(){if(monitorSource==this)monitorSource=null;HomeDiagnostics.event(this,"control_service_destroyed",-1);alive=false;main.removeCallbacksAndMessages(null);if(keyWatcher!=null)keyWatcher.stop();if(remoteHealth!=null)remoteHealth.close();if(voiceWatcher!=null)voiceWatcher.stop();if(x11DisplayGuard!=null)x11DisplayGuard.stop();if(x11Runtime!=null)x11Runtime.stop();removeOverlay();worker.shutdownNow();try{unregisterReceiver(control);}catch(Exception ignored){}stopForeground(STOP_FOREGROUND_REMOVE);super.onDestroy();}
}
