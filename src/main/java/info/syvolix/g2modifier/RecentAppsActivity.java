/*
 * Shows a full-screen list of recent tasks read through a local ADB shell, and lets the user bring
 * one back, relaunch it, or force-stop it after a confirmation. onCreate builds the layout and
 * calls load. load runs read on a single worker thread, which checks the user, dumps recents and
 * parses them. It keeps enabled, not-stopped, launchable packages as Entry rows and hands them to
 * show on the UI thread. The busy flag is set on the UI thread before each load, open or stop job
 * and cleared in its posted callback, so those jobs never overlap. Focus is remembered by package
 * and index so each reload restores it.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RecentAppsActivity extends Activity {
    /**
     * Points to the resumed instance. It is cleared in onStop and onDestroy only while it still
     * points to this instance, so an older instance tearing down cannot clear a newer one.
     */
    private static WeakReference<RecentAppsActivity> visible = new WeakReference<>(null);
    /**
     * A single thread runs every shell and package lookup in order. onDestroy shuts it down with
     * shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout list;
    private boolean busy;
    private AlertDialog confirmation;
    /**
     * Updated whenever an Open or Close button gains focus. show prefers a row matching
     * focusPackage and otherwise clamps this index, so focusIndex 5 with 3 entries targets row 2.
     */
    private int focusIndex;
    private String focusPackage = "";
    /**
     * Returns true only when a live, not-finishing instance was found and asked to finish.
     */
    static boolean closeIfOpen() { RecentAppsActivity activity = visible.get(); if(activity == null || activity.isFinishing()) return false; activity.finish(); return true; }
    /**
     * Applies the saved language only when it is ru, uk or en; any other value keeps the system
     * locale. It must wrap the context before super.attachBaseContext so every resource lookup
     * uses it.
     */
    @Override protected void attachBaseContext(Context base) { String tag = base.getSharedPreferences("home-language", 0).getString("language", ""); if(Arrays.asList("ru","uk","en").contains(tag)) { Configuration c = new Configuration(base.getResources().getConfiguration()); c.setLocale(Locale.forLanguageTag(tag)); base = base.createConfigurationContext(c); } super.attachBaseContext(base); }
    /**
     * Any language other than ru or uk falls back to the English string.
     */
    private String localize(String ru,String uk,String en){String l=getResources().getConfiguration().getLocales().get(0).getLanguage(); return l.equals("ru")?ru:l.equals("uk")?uk:en;}
    /**
     * Converts dp to pixels: at density 2.0, dp(40) gives 80.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    @Override public void onCreate(Bundle state) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(ColorScheme.activityTheme(this)); super.onCreate(state);
        // When DeviceGuard rejects the device, the activity ends before any UI or shell work.
        if(!DeviceGuard.isTrusted(this)){finish();return;}
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(40), dp(24), dp(40), dp(24));
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{ColorScheme.panel(this), ColorScheme.surface(this, false)}));
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text(localize("Недавние приложения","Нещодавні застосунки","Recent apps"), 26), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(button(localize("Закрыть список","Закрити список","Close list"), this::finish));
        root.addView(header);
        root.addView(text(localize("Выберите приложение, чтобы вернуться к нему","Виберіть застосунок, щоб повернутися до нього","Choose an app to return to it"), 15));
        // A zero height with weight 1 lets the scroll view fill the space below the header. load
        // runs after list exists because it writes into it.
        ScrollView scroll = new ScrollView(this); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(0, dp(14), 0, 0); scroll.addView(list); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); setContentView(root); load();
    }
    private TextView text(String value, int size) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(0xFFEFF7FF); return view; }
    private GradientDrawable background(boolean focus) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(ColorScheme.surface(this, focus)); drawable.setCornerRadius(dp(10)); drawable.setStroke(dp(2), focus ? 0xFF5CE6CB : 0xFF304B60); return drawable; }
    private Button button(String label, Runnable action) { Button button=new Button(this); button.setText(label); button.setAllCaps(false); button.setTextSize(16); button.setTextColor(0xFFEFF7FF); MenuDialog.paint(button, false); button.setPadding(dp(14),dp(8),dp(14),dp(8)); button.setOnFocusChangeListener((view, focus) -> MenuDialog.paint(button, focus)); button.setOnClickListener(view -> action.run()); return button; }
    /**
     * Throws when the current user is not exactly "0" after trimming, or when the dumpsys output
     * lacks the recents header. Callers treat any exception as a failure.
     */
    private List<RecentTaskPolicy.Task> read() throws Exception {
        LocalAdbShell.Result current=LocalAdbShell.run(this,"am get-current-user");
        if(!current.ok()||!current.output.trim().equals("0")) throw new IllegalStateException("Android user 0 required");
        LocalAdbShell.Result result=LocalAdbShell.run(this,"dumpsys activity recents"); if(!result.ok()||!result.output.contains("ACTIVITY MANAGER RECENT TASKS")) throw new IllegalStateException("Local ADB unavailable"); return RecentTaskPolicy.parse(result.output);
    }
    private void load() {
        if(busy) return; busy=true;
        // The loading text appears only when the list is empty, so a reload keeps the old rows
        // until show replaces them.
        if(list.getChildCount()==0) list.addView(text(localize("Загрузка…","Завантаження…","Loading…"),18));
        // Any exception from read replaces the rows with an error message and a Retry button that
        // calls load again.
        worker.execute(() -> {
            try {
                List<RecentTaskPolicy.Task> tasks=read(); List<Entry> entries=new ArrayList<>();
                // Packages that no longer exist are skipped silently. A leanback launch intent is
                // preferred over the normal one, and a task with neither is dropped.
                for(RecentTaskPolicy.Task task:tasks) { try { ApplicationInfo app=getPackageManager().getApplicationInfo(task.packageName,0); if(!RecentTaskPolicy.visible(app.enabled,(app.flags&ApplicationInfo.FLAG_STOPPED)!=0)) continue; Intent launch=getPackageManager().getLeanbackLaunchIntentForPackage(task.packageName); if(launch==null) launch=getPackageManager().getLaunchIntentForPackage(task.packageName); if(launch!=null) entries.add(new Entry(task,getPackageManager().getApplicationLabel(app).toString(),getPackageManager().getApplicationIcon(app),canClose(app))); } catch(PackageManager.NameNotFoundException ignored) {} }
                // Results are applied only while the activity is neither finishing nor destroyed.
                runOnUiThread(() -> { if(!isFinishing()&&!isDestroyed()){busy=false;show(entries);} });
            } catch(Exception error) { runOnUiThread(() -> { if(!isFinishing()&&!isDestroyed()){busy=false;list.removeAllViews();list.addView(text(localize("Нет связи с локальным ADB. Проверьте управление Home.","Немає зв’язку з локальним ADB. Перевірте керування Home.","Local ADB unavailable. Check Home controls."),18));list.addView(button(localize("Повторить","Повторити","Retry"),this::load));} }); }
        });
    }
    private boolean canClose(ApplicationInfo app) {
        // RecentTaskPolicy makes the first decision from the package name, uid and persistent
        // flag.
        if(!RecentTaskPolicy.canClose(app.packageName,app.uid,(app.flags&ApplicationInfo.FLAG_PERSISTENT)!=0)) return false;
        // Apps serving as an enabled accessibility service or the current keyboard are never offered for closing
        String accessibility=Settings.Secure.getString(getContentResolver(),Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES); String input=Settings.Secure.getString(getContentResolver(),Settings.Secure.DEFAULT_INPUT_METHOD);
        // Joining both settings with ":" lets one split cover the accessibility list and the
        // keyboard id, and null settings become empty. For "com.x/.Svc:com.y/.Ime", the app com.y
        // matches "com.y/" and is not closable.
        for(String component:((accessibility==null?"":accessibility)+":"+(input==null?"":input)).split(":")) if(component.startsWith(app.packageName+"/")) return false; return true;
    }
    private void show(List<Entry> entries) {
        // Clears the old rows first, and an empty result shows a message instead of rows.
        list.removeAllViews(); if(entries.isEmpty()){list.addView(text(localize("Пока нет недавних приложений","Поки немає нещодавніх застосунків","No recent apps yet"),18));return;}
        // Starts from the clamped saved index; a package match found below overrides it.
        int target=Math.min(focusIndex, entries.size()-1);
        for(int index=0;index<entries.size();index++) if(entries.get(index).task.packageName.equals(focusPackage)) { target=index; break; }
        Button first=null; int index=0;
        for(Entry entry:entries) {
            LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(12),dp(8),dp(12),dp(8));
            // The icon gets a square box of MenuDialog.symbol(this, 52) on each side.
            ImageView icon=new ImageView(this); icon.setImageDrawable(entry.icon); icon.setScaleType(ImageView.ScaleType.FIT_CENTER); row.addView(icon,new LinearLayout.LayoutParams(MenuDialog.symbol(this,52),MenuDialog.symbol(this,52)));
            TextView label=text(entry.label,20); label.setPadding(dp(16),0,dp(16),0); row.addView(label,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            // A copy of index is needed because the lambda cannot capture the changing loop
            // variable.
            int position=index;
            // This listener replaces the one set in button, so it repaints the button as well as
            // recording the focused row.
            Button open=button(localize("Открыть","Відкрити","Open"),()->open(entry)); row.addView(open); open.setOnFocusChangeListener((view,focus)->{MenuDialog.paint(open,focus);if(focus){focusPackage=entry.task.packageName;focusIndex=position;}});
            // Only the target row's Open button is kept for focus. A Close button is added only
            // for closable entries and records focus the same way.
            if(index==target) first=open; if(entry.closable){Button close=button(localize("Закрыть приложение","Закрити застосунок","Close app"),()->confirmClose(entry)); int current=index; close.setOnFocusChangeListener((view,focus)->{MenuDialog.paint(close,focus);if(focus){focusPackage=entry.task.packageName;focusIndex=current;}});LinearLayout.LayoutParams closeParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);closeParams.leftMargin=dp(10);row.addView(close,closeParams);}
            LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);rowParams.bottomMargin=dp(8);list.addView(row,rowParams);index++;
        }
        // Requests focus on the target row's Open button.
        if(first!=null) first.requestFocus();
    }
    private void open(Entry entry) {
        if(busy) return; busy=true;
        // Re-reads recents and requires a task with the same id and component; the last such match
        // wins. A task that still has activities is moved to the front by id, otherwise the app is
        // relaunched, and the list finishes on success. A failure on the UI thread only shows a
        // toast, while a worker failure also reloads.
        worker.execute(() -> { try { RecentTaskPolicy.Task current=null; for(RecentTaskPolicy.Task task:read()) if(task.id==entry.task.id&&task.component.equals(entry.task.component)) current=task; if(current==null) throw new IllegalStateException("Task expired"); boolean existing=current.hasActivities; runOnUiThread(() -> { if(isFinishing()||isDestroyed()) return; try { if(existing) getSystemService(ActivityManager.class).moveTaskToFront(entry.task.id,0); else { Intent launch=getPackageManager().getLeanbackLaunchIntentForPackage(entry.task.packageName); if(launch==null) launch=getPackageManager().getLaunchIntentForPackage(entry.task.packageName); if(launch==null) throw new ActivityNotFoundException(); startActivity(launch);} finish(); } catch(RuntimeException error){busy=false;error();} }); } catch(Exception error) { runOnUiThread(() -> { if(!isFinishing()&&!isDestroyed()){busy=false;error();load();} }); } });
    }
    private void confirmClose(Entry entry) {
        if(busy) return;
        // busy is not set here; stop checks it when the positive button is pressed.
        confirmation=new AlertDialog.Builder(this,ColorScheme.dialogTheme(this)).setTitle(entry.label).setMessage(localize("Полностью закрыть приложение? Воспроизведение и его фоновые службы остановятся.","Повністю закрити застосунок? Відтворення та його фонові служби зупиняться.","Close the app completely? Playback and its background services will stop.")).setNegativeButton(android.R.string.cancel, null).setPositiveButton(localize("Закрыть приложение","Закрити застосунок","Close app"),(dialog,which)->stop(entry)).create(); confirmation.show();
    }
    private void stop(Entry entry) {
        if(busy) return; busy=true;
        // Re-checks canClose with fresh package info and user 0 before running force-stop. Success
        // counts only when dumpsys package shows the app stopped for user 0, and any exception
        // leaves closed false. A diagnostic event is logged either way, then the list always
        // reloads, with a toast on failure.
        worker.execute(() -> { boolean closed=false; try{ApplicationInfo app=getPackageManager().getApplicationInfo(entry.task.packageName,0); if(!canClose(app)) throw new SecurityException("Protected application"); LocalAdbShell.Result current=LocalAdbShell.run(this,"am get-current-user"); if(!current.ok()||!current.output.trim().equals("0")) throw new SecurityException("Wrong user"); if(LocalAdbShell.run(this,"am force-stop --user 0 "+entry.task.packageName).ok()){ LocalAdbShell.Result status=LocalAdbShell.run(this,"dumpsys package "+entry.task.packageName); closed=status.ok()&&RecentTaskPolicy.stoppedForUserZero(status.output); }}catch(Exception ignored){} HomeDiagnostics.event(this,closed?"recent_close_verified":"recent_close_failed",-1L); boolean verified=closed; runOnUiThread(()->{if(!isFinishing()&&!isDestroyed()){busy=false;if(!verified)error();load();}});});
    }
    private void error(){Toast.makeText(this,localize("Не удалось выполнить действие","Не вдалося виконати дію","Unable to complete action"),Toast.LENGTH_LONG).show();}
    /**
     * onStop finishes the activity unless a configuration change is in progress, so the list never
     * stays in the background.
     */
    @Override protected void onResume(){super.onResume();visible=new WeakReference<>(this);} @Override protected void onStop(){if(visible.get()==this)visible.clear();super.onStop();if(!isChangingConfigurations())finish();} @Override protected void onDestroy(){if(visible.get()==this)visible.clear();worker.shutdownNow();super.onDestroy();}
    /**
     * A new intent for the running list closes it.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);finish();}
    /**
     * Holds one row's task, label, icon and closable flag, fixed when the list is built.
     */
    private static final class Entry{final RecentTaskPolicy.Task task;final String label;final Drawable icon;final boolean closable;Entry(RecentTaskPolicy.Task task,String label,Drawable icon,boolean closable){this.task=task;this.label=label;this.icon=icon;this.closable=closable;}}
}
