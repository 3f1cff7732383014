/*
 * Points the system screensaver at COMPONENT by running settings commands through LocalAdbShell,
 * and undoes that later. enable commits a snapshot of the six KEYS, the values it will write (as
 * "owned:" entries) and a "saved" flag before touching anything. restore and recoverSelection act
 * only while that flag is set, and they change a key only while it still holds the owned value.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Switches the device screensaver to COMPONENT over the local shell, keeps a
 * snapshot of the prior values in "home-dream-backup" and puts them back only where they still
 * hold what this class wrote.
 */
public final class DreamControl {
    public static final String COMPONENT = "info.syvolix.home/info.syvolix.home.HomeDreamService";
    /**
     * Each entry is "namespace name" and goes straight after settings get/put/delete. Index 0 must
     * stay the component list, which the other methods check; enable writes in this order and undo
     * runs in reverse.
     */
    private static final String[] KEYS={"secure screensaver_components","secure screensaver_enabled","secure screensaver_activate_on_sleep","system screen_off_timeout","secure screensaver_default_component","secure screensaver_activate_on_dock"};
    private DreamControl(){}

    /**
     * Returns the trimmed output, which is the text "null" for an unset key; a failing command or
     * characters outside the allowed set throw instead.
     */
    private static String read(Context c,String key)throws Exception{LocalAdbShell.Result r=LocalAdbShell.run(c,"settings get "+key);if(!r.ok())throw new IllegalStateException("Cannot read screensaver settings");String v=r.output.trim();if(!v.matches("[A-Za-z0-9_./,: -]*"))throw new IllegalStateException("Unexpected screensaver setting");return v;}
    /**
     * An empty or "null" value deletes the key. The key is read back afterwards and must match
     * (empty is expected as "null"), so a put the shell accepted but that did not stick still
     * throws.
     */
    private static void write(Context c,String key,String value)throws Exception{String cmd=value.equals("null")||value.isEmpty()?"settings delete "+key:"settings put "+key+" '"+value+"'";LocalAdbShell.Result r=LocalAdbShell.run(c,cmd);if(!r.ok()||!read(c,key).equals(value.isEmpty()?"null":value))throw new IllegalStateException("Cannot save screensaver settings");}

    public static boolean selected(Context c)throws Exception{return COMPONENT.equals(read(c,KEYS[0]));}

    public static synchronized void recoverSelection(Context c)throws Exception {
        SharedPreferences p=c.getSharedPreferences("home-dream-backup",Context.MODE_PRIVATE);
        // Does nothing unless a snapshot exists and its owned component is ours.
        if(!p.getBoolean("saved",false)||!COMPONENT.equals(p.getString("owned:"+KEYS[0],"")))return;
        String active=Settings.Secure.getString(c.getContentResolver(),"screensaver_components");
        // leave the selection alone when the user disabled the screensaver or picked another one
        if("0".equals(Settings.Secure.getString(c.getContentResolver(),"screensaver_enabled"))||active!=null&&!active.isEmpty()&&!active.equals("null")&&!active.equals(COMPONENT))return;
        // An unset selection (null, empty or "null") passes the check above, and each key is set
        // back to COMPONENT unless it already holds it.
        for(String key:new String[]{"screensaver_components","screensaver_default_component"}){
            if(COMPONENT.equals(Settings.Secure.getString(c.getContentResolver(),key)))continue;
            // Writes go through Settings.Secure directly rather than the shell, and each one is
            // read back.
            if(!Settings.Secure.putString(c.getContentResolver(),key,COMPONENT)||!COMPONENT.equals(Settings.Secure.getString(c.getContentResolver(),key)))throw new IllegalStateException("Cannot restore screensaver selection");
            Log.i("TZDreamRecovery","Restored owned "+key);
        }
    }

    public static synchronized void enable(Context c,int seconds)throws Exception{
        // Only these delays in seconds pass; 300 becomes the timeout "300000" in milliseconds
        // below.
        if(seconds!=120&&seconds!=300&&seconds!=600&&seconds!=900&&seconds!=1800)throw new IllegalArgumentException("Delay");
        // The whole prior snapshot is copied so a full rollback can put the preferences back as
        // they were.
        SharedPreferences p=c.getSharedPreferences("home-dream-backup",Context.MODE_PRIVATE);Map<String,Object> old=new LinkedHashMap<>(p.getAll());
        // All six values are read before anything is written, so a failed read throws with nothing
        // changed.
        Map<String,String> before=new LinkedHashMap<>(),owned=new LinkedHashMap<>();for(String key:KEYS)before.put(key,read(c,key));
        owned.put(KEYS[0],COMPONENT);owned.put(KEYS[1],"1");owned.put(KEYS[2],"1");owned.put(KEYS[3],String.valueOf(seconds*1000));owned.put(KEYS[4],COMPONENT);owned.put(KEYS[5],"1");
        // keep the existing snapshot of original values when our screensaver is already active
        SharedPreferences.Editor e=p.edit();for(String key:KEYS)if(!p.getBoolean("saved",false)||!COMPONENT.equals(before.get(KEYS[0]))||!p.contains(key))e.putString(key,before.get(key));
        for(String key:KEYS)e.putString("owned:"+key,owned.get(key));
        // Committed before any setting changes, so a crash midway still leaves restore the
        // originals and the owned values to compare.
        if(!e.putBoolean("saved",true).commit())throw new IllegalStateException("Cannot save original screensaver");
        try{for(String key:KEYS)write(c,key,owned.get(key));}
        catch(Exception f){
            // roll back in reverse order, touching only values that still hold what we wrote
            boolean complete=true;for(int i=KEYS.length-1;i>=0;--i){String k=KEYS[i];try{String current=read(c,k);if(current.equals(owned.get(k)))write(c,k,before.get(k));else if(!current.equals(before.get(k)))complete=false;}catch(Exception ignored){complete=false;}}
            // Only String and Boolean entries are copied back, the only kinds this class stores;
            // the commit result picks the message thrown.
            if(complete){SharedPreferences.Editor r=p.edit().clear();for(Map.Entry<String,Object> item:old.entrySet()){Object v=item.getValue();if(v instanceof String)r.putString(item.getKey(),(String)v);else if(v instanceof Boolean)r.putBoolean(item.getKey(),(Boolean)v);}complete=r.commit();}
            throw new IllegalStateException(complete?"Could not enable; original settings preserved":"Could not enable; restoration incomplete. Use Restore previous screensaver",f);
        }
    }

    public static synchronized void restore(Context c)throws Exception{
        SharedPreferences p=c.getSharedPreferences("home-dream-backup",Context.MODE_PRIVATE);if(!p.getBoolean("saved",false))return;
        // another screensaver was chosen since: drop the snapshot without touching settings
        String active=read(c,KEYS[0]);
        if(!active.equals(COMPONENT)&&!active.equals(p.getString(KEYS[0],"null"))){p.edit().clear().commit();return;}
        // A key is written only if it still holds our value and differs from the saved one. A key
        // missing from the snapshot defaults to "null", which write turns into a delete. Example:
        // owned "600000", saved "300000", current "600000" writes 300000; current "60000" is left
        // as the user set it.
        for(int i=KEYS.length-1;i>=0;--i){String k=KEYS[i],current=read(c,k),saved=p.getString(k,"null");if(current.equals(p.getString("owned:"+k,""))&&!current.equals(saved))write(c,k,saved);}
        // Reached only after every write succeeded; a failed write throws first and keeps the
        // snapshot for another try.
        if(!p.edit().clear().commit())throw new IllegalStateException("Settings restored; could not clear saved snapshot");
    }
}
