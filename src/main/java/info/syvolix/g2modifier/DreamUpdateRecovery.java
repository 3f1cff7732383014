/*
 * Reacts to the app being replaced or the device booting: it forwards a boot to the remote keys
 * and control services, then reapplies the owned screensaver selection. The reapply runs as a
 * chain of three attempts spaced on the main looper, each doing its work on a background thread. A
 * static scheduled flag, guarded by the class lock, keeps another broadcast or resume call from
 * starting a parallel chain. The "pending" flag in "dream-update-recovery" stays true until a
 * final attempt succeeds.
 */
package info.syvolix.g2modifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Reapplies the owned screensaver selection after an app update or a boot, and hands the boot on.
 */
public final class DreamUpdateRecovery extends BroadcastReceiver {
    private static final Handler MAIN=new Handler(Looper.getMainLooper());
    private static boolean scheduled;

    @Override public void onReceive(Context context,Intent intent){
        if(intent==null||!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())&&!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))return;
        // The boot also reaches the Tanix Home claim and, while control is activated, the control
        // service's one-shot app autostart.
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){RemoteKeysService.tanixBootCompleted();
            // The control service is started only when control is marked activated; a refused
            // foreground start is logged and does not stop the recovery below.
            if(context.getSharedPreferences("home-control",Context.MODE_PRIVATE).getBoolean("activated",false))try{context.startForegroundService(new Intent(context,InfoOverlayService.class).setAction(InfoOverlayService.ACTION_BOOT_COMPLETED));}catch(RuntimeException error){Log.w("TZ-RTG2-AUTOSTART","Control service unavailable at boot",error);}}
        // If pending cannot be committed, this broadcast schedules nothing.
        if(!context.getSharedPreferences("dream-update-recovery",Context.MODE_PRIVATE).edit().putBoolean("pending",true).commit())return;
        resume(context);
    }

    public static synchronized void resume(Context context){
        // Application context, since delayed runnables keep it after the broadcast ends.
        Context app=context.getApplicationContext();
        if(scheduled)return;
        // Nothing to recover unless enable left a snapshot.
        if(!app.getSharedPreferences("home-dream-backup",Context.MODE_PRIVATE).getBoolean("saved",false))return;
        app.getSharedPreferences("dream-update-recovery",Context.MODE_PRIVATE).edit().putBoolean("pending",true).apply();
        scheduled=true;
        // First attempt after 2 s; with the 8 s and 20 s gaps below, attempts start at about 2, 10
        // and 30 s plus each one's run time.
        MAIN.postDelayed(()->attempt(app,0),2_000);
    }

    // three attempts in total; pending is cleared only when the last one succeeds
    private static void attempt(Context context,int step){
        // Keeps the trust check and settings calls off the main looper.
        new Thread(()->{
            boolean settingsReady=false;
            try{
                if(DeviceGuard.isTrusted(context)){
                    DreamControl.recoverSelection(context);
                    // Ready only when the device passed the check and recovery returned without
                    // throwing.
                    settingsReady=true;
                }
            }catch(Exception error){Log.w("TZDreamRecovery","Selection recovery deferred",error);}
            boolean finalSettingsReady=settingsReady;
            MAIN.post(()->{
                if(step<2)MAIN.postDelayed(()->attempt(context,step+1),step==0?8_000:20_000);
                else{
                    if(finalSettingsReady)context.getSharedPreferences("dream-update-recovery",Context.MODE_PRIVATE).edit().putBoolean("pending",false).apply();
                    // Cleared so a later broadcast or resume can start a new chain.
                    synchronized(DreamUpdateRecovery.class){scheduled=false;}
                }
            });
        },"home-dream-recovery").start();
    }
}
