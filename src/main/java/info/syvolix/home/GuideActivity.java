/*
 * Shows a scrollable, remote-navigable setup guide for one device model, built from the
 * home-guide.json asset. onCreate reads the asset and picks the subtree for the current app
 * language. It then picks a profile, using the Kinhank G1 check first, then DeviceGuard.profile(),
 * and falling back to G2_NEXT when the model is absent. render builds the whole view tree from
 * that language text and the chosen model. The choose button swaps the profile and calls render
 * again. Any load or parse failure shows a toast and closes the screen, and leaving the screen
 * also closes it.
 */
package info.syvolix.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import info.syvolix.g2modifier.DeviceGuard;
import info.syvolix.g2modifier.MenuDialog;
import info.syvolix.g2modifier.RemoteButtonsActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GuideActivity extends Activity {
    /**
     * The order of this array sets both the menu labels and the index-to-profile mapping in the
     * chooser. Every entry must exist under "models" for each language, or opening the chooser
     * throws JSONException and the activity finishes.
     */
    private final String[] profiles = { "G2_NEXT", "G2S", "GX1", "G2", "X12", "GB1", "MIBOX9", "MIBOX14", "MIBOX_S3",
            "MITV_STICK14", "GD2", "GD1", "X11", "AM9_PRO", "UGOOS_SK1", "UGOOS_X3", "UGOOS_AM6",
            "UGOOS_X2_CUBE", "TOX1", "TOX3", "MECOOL_KM6", "KINHANK_G1", "TANIX_W2" };
    private JSONObject source;
    private JSONObject text;
    private String profile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An untrusted device is closed before any language or asset work happens.
        if (!DeviceGuard.isTrusted(this)) {
            finish();
            return;
        }
        // The locale is applied first, so the R.string toast and the language key read below both
        // follow the chosen language.
        HomeLanguage.apply(this);
        try (InputStream input = getAssets().open("home-guide.json");
                ByteArrayOutputStream data = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            // Copies the asset in 4096-byte chunks until read returns -1. The whole file is then
            // decoded once as UTF-8.
            for (int count; (count = input.read(buffer)) != -1;) data.write(buffer, 0, count);
            source = new JSONObject(data.toString(StandardCharsets.UTF_8.name()));
            text = source.getJSONObject("languages").getJSONObject(HomeLanguage.language(this));
            profile = DeviceGuard.isKinhankG1() ? "KINHANK_G1" : DeviceGuard.profile();
            // A detected profile with no guide entry falls back to G2_NEXT instead of failing.
            if (!text.getJSONObject("models").has(profile)) profile = "G2_NEXT";
            render();
        } catch (Exception unavailable) {
            Toast.makeText(this, R.string.unavailable, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Converts dp to pixels and rounds the result. For example, at density 1.5, dp(16) = 24 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The guide closes once it is no longer visible, except during a configuration change such
        // as rotation, when the activity is recreated anyway.
        if (!isChangingConfigurations()) finish();
    }

    /**
     * Focusable paragraphs can be reached with the D-pad and get a highlight while focused. This
     * lets the ScrollView bring long text into view. The -1/-2 layout params are MATCH_PARENT
     * width and WRAP_CONTENT height.
     */
    private void paragraph(LinearLayout root, String value, int size, boolean focusable) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setPadding(dp(16), dp(12), dp(16), dp(12));
        view.setFocusable(focusable);
        view.setOnFocusChangeListener((target, focused) ->
                target.setBackgroundColor(focused ? Color.rgb(33, 75, 92) : Color.TRANSPARENT));
        root.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Each call builds a fresh tree and setContentView replaces the previous one. That is why
     * picking a new profile simply calls render again.
     */
    private void render() throws JSONException {
        JSONObject model = text.getJSONObject("models").getJSONObject(profile);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(7, 19, 31));
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(48), dp(24), dp(48), dp(32));
        scroll.addView(root);
        setContentView(scroll);
        paragraph(root, text.getString("title") + " · " + source.getString("version") + " · " + model.getString("name"), 26, false);
        Button choose = new Button(this);
        choose.setText(text.getString("choose"));
        root.addView(choose);
        choose.setOnClickListener(control -> {
            try {
                // Labels are read on every click, in the same order as profiles, so the dialog
                // index maps straight back to profiles[index].
                String[] labels = new String[profiles.length];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = text.getJSONObject("models").getJSONObject(profiles[i]).getString("name");
                }
                new MenuDialog.Builder(this).icons(17).setTitle(text.getString("choose"))
                        .setItems(labels, (dialog, index) -> {
                            profile = profiles[index];
                            try { render(); } catch (JSONException invalid) { finish(); }
                        }).show();
            } catch (JSONException invalid) {
                finish();
            }
        });
        paragraph(root, text.getString("intro"), 19, true);
        paragraph(root, model.getString("note"), 19, true);
        JSONArray buttons = model.getJSONArray("buttons");
        for (int i = 0; i < buttons.length(); i++) paragraph(root, buttons.getString(i), 19, true);
        Button remote = new Button(this);
        remote.setText(text.getString("remote"));
        root.addView(remote);
        remote.setOnClickListener(control -> startActivity(new Intent(this, RemoteButtonsActivity.class)));
        JSONArray sections = text.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            paragraph(root, section.getString("title") + "\n" + section.getString("body"), 19, true);
        }
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(control -> finish());
        root.addView(done);
        // Initial focus goes to the model chooser, not to the non-focusable title.
        choose.requestFocus();
    }
}
