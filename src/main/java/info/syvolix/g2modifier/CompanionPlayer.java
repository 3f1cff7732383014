/*
 * Forwards one whitelisted playback command to the separate player app. Before acting, it confirms
 * that app is installed and signed by the certificate the module catalog expects. library launches
 * the player's library activity. Every other command goes through a content-provider call on a
 * fixed authority, which is used only if that provider is exported by the same package. Expected
 * outcomes come back as status values in a JSON reply; an unknown command throws instead.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

final class CompanionPlayer {
    static final List<String> COMMANDS = Arrays.asList(
            "library", "play", "pause", "seek_back_10", "seek_forward_10");

    private static final String AUTHORITY = "info.syvolix.player.remote";

    static JSONObject execute(Context context, String action) throws Exception {
        if (!COMMANDS.contains(action)) throw new IllegalArgumentException("Unknown player command");
        UpdateManifest.AppRelease player = ModuleCatalog.require(context, "player").release;
        PackageManager packages = context.getPackageManager();
        try {
            // Used only to detect absence; the returned info is discarded.
            packages.getApplicationInfo(player.packageName, 0);
        } catch (PackageManager.NameNotFoundException missing) {
            return result("not_installed");
        }
        // Compares the installed signer with the catalog's SHA-256 digest, so a same-named package
        // from another signer reports untrusted.
        if (!packages.hasSigningCertificate(player.packageName,
                new Signature(player.signerSha256).toByteArray(), PackageManager.CERT_INPUT_SHA256)) {
            return result("untrusted");
        }
        if ("library".equals(action)) {
            Intent launch = PlayerModuleActivity.libraryIntent(player.packageName);
            if (launch.resolveActivityInfo(packages, 0) == null) return result("unsupported");
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return result("launch_requested");
        }
        ProviderInfo provider = packages.resolveContentProvider(AUTHORITY, 0);
        // The authority must be exported and owned by the player package. Otherwise, for example
        // when a player lacks the provider or another app claims the authority, the caller is told
        // to update the player.
        if (provider == null || !provider.exported || !player.packageName.equals(provider.packageName)) {
            return result("update_player");
        }
        Bundle reply = context.getContentResolver().call(
                Uri.parse("content://" + AUTHORITY), "command", action, null);
        // A null reply or a missing status becomes empty. The switch maps that to unconfirmed, as
        // it does any status other than the three known ones.
        String status = reply != null ? reply.getString("status", "") : "";
        switch (status) {
            case "ok":
            case "unsupported":
            case "no_active_playback":
                return result(status);
            default:
                return result("unconfirmed");
        }
    }

    private static JSONObject result(String status) throws Exception {
        return new JSONObject().put("", true).put("status", status);
    }
}
