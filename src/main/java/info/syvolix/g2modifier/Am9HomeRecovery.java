package info.syvolix.g2modifier;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

/**
 * On the Ugoos firmwares a crash of Home lets the system fall back to another launcher; once the
 * control service is back this makes Home the home activity again.
 */
final class Am9HomeRecovery {
    static void afterCrash(Context context) {
        SharedPreferences control = context.getSharedPreferences("home-control", Context.MODE_PRIVATE);
        // Only while Home replaces the stock launcher, which the rollback snapshot records.
        if (!HomeRollbackPolicy.valid(RemotePanelActions.profile(), control.getString("stock-home", ""),
                control.getInt("stock-state", -2), control.getInt("recovery-state", -2))) return;
        // Written as package/class so it can be compared with the resolved default below.
        String home = context.getPackageName() + "/info.syvolix.home.MainActivity";
        ResolveInfo resolved = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        // Nothing is run when Home already resolves as the home activity. Any other result,
        // including none, leads to the reset.
        if (resolved != null && resolved.activityInfo != null
                && home.equals(resolved.activityInfo.packageName + "/" + resolved.activityInfo.name)) return;
        // The outcome is only logged; a failed command is not retried.
        LocalAdbShell.Result result = LocalAdbShell.run(context, "cmd package set-home-activity --user 0 " + home);
        Log.i("TZHomeRecovery", "home restored code=" + result.code + " output=" + result.output);
    }
}
