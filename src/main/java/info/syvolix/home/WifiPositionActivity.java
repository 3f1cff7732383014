/*
 * Full-screen Wi-Fi meter that polls the current connection once a second while resumed and shows
 * signal strength, network details and a bar. The user can remember the current reading as a
 * reference; later readings then show the difference from it, until the access point or frequency
 * changes or the connection drops, which clears the reference. WifiRadio supplies the channel
 * number, the bar scale and the check that a reading is a real signal.
 */
package info.syvolix.home;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Objects;

public final class WifiPositionActivity extends Activity {
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Runs update at once and then re-posts itself every second; onResume starts it and onPause
   * removes it, so polling happens only while the activity is in the foreground.
   */
  private final Runnable refresh = new Runnable() {
    @Override public void run() {
      update();
      handler.postDelayed(this, 1_000);
    }
  };
  private WifiManager wifi;
  private TextView signal;
  private TextView network;
  private TextView comparison;
  private Button remember;
  private Button showName;
  private ProgressBar meter;
  /**
   * Identify the link the reference was taken on; a change in either makes update drop the
   * reference.
   */
  private String lastAccessPoint;
  private int lastFrequency;
  /**
   * Both are dBm values, null when unset or when the current reading is not a valid signal.
   */
  private Integer reference;
  private Integer reading;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    HomeLanguage.apply(this);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    wifi = getApplicationContext().getSystemService(WifiManager.class);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(0xff101c26);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER_VERTICAL);
    content.setPadding(Ui.dp(this, 48), Ui.dp(this, 18), Ui.dp(this, 48), Ui.dp(this, 18));
    scroll.addView(content);
    content.addView(Ui.text(this, getString(R.string.wifi_position), 24));
    content.addView(Ui.text(this, getString(R.string.wifi_hint), 17));
    signal = Ui.text(this, "", 34);
    content.addView(signal);
    meter = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    // Matches the 0 to 60 range that WifiRadio.scale produces.
    meter.setMax(60);
    meter.setProgressTintList(ColorStateList.valueOf(0xff60e1d8));
    content.addView(meter, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 18)));
    network = Ui.text(this, "", 19);
    comparison = Ui.text(this, "", 19);
    content.addView(network);
    content.addView(comparison);
    remember = Ui.button(this, getString(R.string.wifi_remember), () -> {
      // The button is enabled only while reading is non-null, so the reference is always a real
      // value.
      reference = reading;
      showComparison();
    });
    remember.setEnabled(false);
    // No permission result is handled here; the next one-second update re-checks the permission
    // and hides the button once it is granted.
    showName = Ui.button(this, getString(R.string.wifi_show_name), () ->
        requestPermissions(new String[] {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        }, 1));
    content.addView(remember);
    content.addView(showName);
    content.addView(Ui.button(this, getString(android.R.string.cancel), this::finish));
    setContentView(scroll);
  }

  @Override protected void onResume() {
    super.onResume();
    refresh.run();
  }

  @Override protected void onPause() {
    handler.removeCallbacks(refresh);
    super.onPause();
  }

  private void update() {
    WifiInfo info;
    try {
      // A SecurityException while reading the connection is reported as unavailable instead of
      // ending the refresh loop.
      info = wifi != null && wifi.isWifiEnabled() ? wifi.getConnectionInfo() : null;
    } catch (SecurityException denied) {
      clear(R.string.wifi_unavailable);
      return;
    }
    if (info == null || info.getSupplicantState() != SupplicantState.COMPLETED) {
      clear(R.string.wifi_disconnected);
      return;
    }
    int frequency = info.getFrequency();
    String reportedBssid = info.getBSSID();
    // Roaming to another BSSID or moving from, say, 2437 to 5180 MHz invalidates the reference.
    if (!Objects.equals(reportedBssid, lastAccessPoint) || frequency != lastFrequency) reference = null;
    lastAccessPoint = reportedBssid;
    lastFrequency = frequency;
    String identifier = info.getSSID();
    // An empty, null or placeholder SSID is treated as hidden; otherwise surrounding quotes are
    // stripped, e.g. "Home" in quotes becomes Home.
    boolean hidden = identifier == null || identifier.isEmpty() || "<unknown ssid>".equals(identifier);
    if (!hidden && identifier.length() >= 2 && identifier.startsWith("\"") && identifier.endsWith("\"")) {
      identifier = identifier.substring(1, identifier.length() - 1);
    }
    StringBuilder details = new StringBuilder(getString(R.string.wifi_network, hidden ? getString(R.string.wifi_hidden) : identifier));
    if (frequency > 0) details.append("  ·  ").append(getString(R.string.wifi_frequency, frequency));
    // Omitted when WifiRadio cannot map the frequency, since it then returns -1.
    int channel = WifiRadio.channel(frequency);
    if (channel > 0) details.append("  ·  ").append(getString(R.string.wifi_channel, channel));
    if (info.getLinkSpeed() > 0) details.append("  ·  ").append(getString(R.string.wifi_link, info.getLinkSpeed()));
    network.setText(details);
    showName.setVisibility(hidden && checkSelfPermission(
        android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ? View.VISIBLE : View.GONE);

    // For example, -70 dBm is valid and puts the bar at 30 of 60; 0 or -127 is rejected and shown
    // as unavailable.
    int rssi = info.getRssi();
    reading = WifiRadio.hasSignal(rssi) ? rssi : null;
    signal.setText(reading == null ? getString(R.string.wifi_unavailable)
        : getString(R.string.wifi_rssi, rssi));
    meter.setVisibility(reading == null ? View.INVISIBLE : View.VISIBLE);
    meter.setProgress(reading == null ? 0 : WifiRadio.scale(rssi));
    remember.setEnabled(reading != null);
    showComparison();
  }

  /**
   * Shows the reference and the signed change, e.g. reference -60 and reading -52 give a
   * difference of 8; empty until both exist.
   */
  private void showComparison() {
    comparison.setText(reference == null || reading == null ? ""
        : getString(R.string.wifi_comparison, reference, reading - reference));
  }

  /**
   * Resets all per-connection state, so no stale reference carries over to the next connection.
   */
  private void clear(int message) {
    reference = null;
    reading = null;
    lastAccessPoint = null;
    lastFrequency = 0;
    signal.setText(message);
    meter.setVisibility(View.INVISIBLE);
    network.setText("");
    comparison.setText("");
    remember.setEnabled(false);
    showName.setVisibility(View.GONE);
  }
}
