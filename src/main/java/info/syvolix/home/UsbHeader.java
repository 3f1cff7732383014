/*
 * Shows a focusable icon for each attached USB device in a header row and opens a per-device
 * dialog, with an eject action for mass-storage devices. start registers a receiver for USB attach
 * and detach and media events, and also starts a 5-second poll. Both paths call refresh, which
 * redraws icons only when the device map changes. The fields dialog, dialogDevice and confirmed
 * track the open dialog so it can be closed when its device disappears. Ejection runs on one
 * background thread and reports back through runOnUiThread. draw uses icons, so bind has to run
 * before a refresh can redraw.
 */
package info.syvolix.home;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.syvolix.g2modifier.UsbStorageEject;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class UsbHeader {
	private final MainActivity home;
	private final UsbManager manager;
	/**
	 * A single thread means ejects never run in parallel; busy also blocks starting a second one.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private LinearLayout icons;
	/**
	 * Sorted by device name so icon order and numbering stay stable between refreshes.
	 */
	private Map<String, UsbDevice> devices = Collections.emptyMap();
	private AlertDialog dialog;
	private String dialogDevice;
	/**
	 * busy is set while an eject runs. listening is set while receivers are registered. confirmed
	 * is set while the open dialog reports a confirmed eject.
	 */
	private boolean busy, listening, confirmed;

	UsbHeader(MainActivity home) {
		this.home = home;
		manager = home.getSystemService(UsbManager.class);
	}

	void bind(LinearLayout row) {
		icons = new LinearLayout(home);
		icons.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		row.addView(icons, params);
		draw();
	}

	void start() {
		// The guard prevents double registration. With no USB service nothing is registered and no
		// poll starts.
		if (listening || manager == null)
			return;
		IntentFilter attached = new IntentFilter(
				UsbManager.ACTION_USB_DEVICE_ATTACHED);
		attached.addAction(
				UsbManager.ACTION_USB_DEVICE_DETACHED);
		IntentFilter storage = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		storage.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		storage.addAction(Intent.ACTION_MEDIA_CHECKING);
		storage.addAction(Intent.ACTION_MEDIA_REMOVED);
		storage.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// Media broadcasts carry file: data URIs, so this filter needs the scheme to match them.
		storage.addDataScheme("file");
		register(attached);
		register(storage);
		listening = true;
		// Refreshes at once and schedules the next poll.
		poll.run();
	}

	private void register(IntentFilter filter) {
		// On API 33 and later the receiver is registered as not exported.
		if (Build.VERSION.SDK_INT >= 33)
			home.registerReceiver(changes, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			home.registerReceiver(changes, filter);
	}

	void stop() {
		// One unregister covers both filters because the same receiver was registered for each.
		if (listening)
			home.unregisterReceiver(changes);
		listening = false;
		home.handler.removeCallbacks(poll);
		dismiss();
	}

	void close() {
		stop();
		// Besides stopping, this ends the worker thread and attempts to interrupt an eject in
		// progress.
		worker.shutdownNow();
	}

	private final Runnable poll = new Runnable() {
		public void run() {
			// Stops rescheduling once stop has cleared listening, even if one run was still
			// queued.
			if (!listening)
				return;
			refresh();
			home.handler.postDelayed(this, 5000);
		}
	};

	private final BroadcastReceiver changes = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// After a confirmed eject, the result dialog stays open on the expected unmount
			// broadcast but closes on any other event.
			if (confirmed && !Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction()))
				dismiss();
			refresh();
		}
	};

	private void refresh() {
		Map<String, UsbDevice> current;
		try {
			// A TreeMap copy sorts by name and compares by value against the previous map. A
			// failing device query counts as no devices.
			current = new TreeMap<>(manager.getDeviceList());
		} catch (RuntimeException e) {
			current = Collections.emptyMap();
		}
		// A dialog for a vanished device closes even if the map is otherwise unchanged.
		if (dialogDevice != null && !current.containsKey(dialogDevice))
			dismiss();
		if (current.equals(devices))
			return;
		devices = current;
		draw();
	}

	private void draw() {
		// The focused icon's tag is remembered so focus can be restored after the icons are
		// rebuilt.
		View focused = icons.findFocus();
		Object focusId = focused == null ? null : focused.getTag();
		icons.removeAllViews();
		int number = 0;
		for (UsbDevice device : devices.values()) {
			boolean storage = storage(device);
			Appearance.Card icon = new Appearance.Card(home);
			icon.setGravity(Gravity.CENTER);
			icon.setFocusable(true);
			icon.setTag("top:usb:" + device.getDeviceName());
			icon.setContentDescription((storage
					                            ? home.getString(R.string.usb_storage)
					                            : home.getString(
                            R.string.usb_accessory)) + " · " +
			                           name(device) + " · " + address(device));
			ImageView image = new ImageView(home);
			image.setImageResource(storage ? R.drawable.usb_storage : R.drawable.usb_accessory);
			image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			int imageSize = Ui.dp(home,
			                   Appearance.size(home, 24,
                                               2));
			icon.addView(image, new LinearLayout.LayoutParams(imageSize, imageSize));
			// Numbers appear only with two or more devices, and those icons are widened from 44 to
			// 52 to fit them.
			if (devices.size() > 1) {
				number++;
				TextView index = Ui.text(home, Integer.toString(number), 12);
				index.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				icon.addView(index);
			}
			icon.setOnFocusChangeListener((view, focus) -> Appearance.paint(view, focus, false));
			icon.setOnClickListener(view -> show(device));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					Ui.dp(home, Appearance.size(home, devices.size() > 1 ? 52 : 44,
					                         2)),
					Ui.dp(home, Appearance.size(home, 42,
					                         2)));
			params.leftMargin = Ui.dp(home, 5);
			icons.addView(icon, params);
		}
		// Focus goes back to the same device's icon, else the first icon, else the view just
		// before the icon strip.
		if (focusId != null) {
			View focus = icons.findViewWithTag(focusId);
			if (focus == null && icons.getChildCount() > 0)
				focus = icons.getChildAt(0);
			// No icons left: hand focus to the view just before the icon strip
			if (focus == null && icons.getParent() instanceof LinearLayout) {
				LinearLayout row = (LinearLayout) icons.getParent();
				int index = row.indexOfChild(icons);
				if (index - 1 >= 0)
					focus = row.getChildAt(index - 1);
			}
			if (focus != null)
				focus.requestFocus();
		}
	}

	private static boolean storage(UsbDevice device) {
		// Counts as storage if the device class or any interface class is mass storage.
		if (device.getDeviceClass() == UsbConstants.USB_CLASS_MASS_STORAGE)
			return true;
		for (int index = 0; index < device.getInterfaceCount(); index++)
			if (device.getInterface(index).getInterfaceClass() ==
                    UsbConstants.USB_CLASS_MASS_STORAGE)
				return true;
		return false;
	}

	private String name(UsbDevice device) {
		String product = device.getProductName();
		return product == null || product.trim().isEmpty() ? home.getString(
                                                                     storage(device) ? R.string.usb_storage : R.string.usb_accessory)
		                                                   : product.trim();
	}

	private String address(UsbDevice device) {
		// For example "/dev/bus/usb/001/002" becomes "USB 001/002".
		return device.getDeviceName().replace("/dev/bus/usb/", "USB ");
	}

	private void show(UsbDevice device) {
		// The previous dialog is closed first so only one dialog is tracked at a time.
		dismiss();
		boolean storage = storage(device);
		StableDialog builder = new StableDialog(home).setTitle(name(device));
		builder.setMessage(address(device) + "\n\n" +
		                   home.getString(storage ? R.string.usb_before_eject : R.string.usb_accessory));
		builder.setNegativeButton(android.R.string.cancel, null);
		// Eject and settings buttons appear only for storage with no eject running. While busy,
		// the message is replaced by the wait text.
		if (storage && !busy) {
			builder.setPositiveButton(R.string.usb_eject,
			                          (ignored, button) ->
					                          eject(device));
			builder.setNeutralButton(R.string.usb_settings,
			                         (ignored, button) ->
					                         settings());
		} else if (storage)
			builder.setMessage(R.string.usb_wait);
		track(device, builder.show());
	}

	private void track(UsbDevice device, AlertDialog current) {
		dialogDevice = device.getDeviceName();
		dialog = current;
		// State is cleared only if this dialog is still the current one, so a late dismiss of a
		// replaced dialog leaves the newer one tracked.
		current.setOnDismissListener(ignored -> {
			if (dialog == current) {
				dialog = null;
				dialogDevice = null;
				confirmed = false;
			}
		});
	}

	private void dismiss() {
		if (dialog != null)
			dialog.dismiss();
		dialog = null;
		dialogDevice = null;
		confirmed = false;
	}

	private boolean attached(UsbDevice device) {
		try {
			UsbDevice current = manager.getDeviceList().get(device.getDeviceName());
			// The vendor and product ids must also match, so a different device reusing the same
			// path is not treated as this one.
			return current != null && current.getVendorId() == device.getVendorId() &&
			       current.getProductId() == device.getProductId();
		} catch (RuntimeException e) {
			return false;
		}
	}

	private void eject(UsbDevice device) {
		// Attachment is checked again because the device may have been removed while the dialog
		// was open.
		if (busy || !attached(device))
			return;
		busy = true;
		AlertDialog working = new StableDialog(home).setTitle(name(device))
				.setMessage(R.string.usb_wait)
				.setNegativeButton(android.R.string.ok, null)
				.show();
		track(device, working);
		worker.execute(() -> {
			// Runs off the UI thread and passes a callback that re-checks attachment.
			boolean confirmed =
					UsbStorageEject.run(
							home, device.getDeviceName(), () -> attached(device));
			home.runOnUiThread(() -> {
				busy = false;
				// If the activity is gone, the wait dialog was replaced or closed, or the device
				// is detached, only busy is cleared.
				if (!listening || home.isDestroyed() || home.isFinishing() ||
				    dialog != working || !working.isShowing() || !attached(device))
					return;
				dismiss();
				StableDialog result = new StableDialog(home).setTitle(name(device));
				result.setMessage(confirmed ? R.string.usb_safe : R.string.usb_unconfirmed);
				result.setNegativeButton(android.R.string.ok, null);
				if (!confirmed)
					result.setPositiveButton(R.string.usb_settings,
					                         (ignored, button) -> settings());
				track(device, result.show());
				// Set after dismiss, which resets confirmed.
				this.confirmed = confirmed;
			});
		});
	}

	private void settings() {
		// Each settings screen is tried in order and the first that starts wins; the toast shows
		// only if all three fail.
		for (String action : new String[]{
				Settings.ACTION_MEMORY_CARD_SETTINGS,
				Settings.ACTION_INTERNAL_STORAGE_SETTINGS,
				Settings.ACTION_SETTINGS}) {
			try {
				home.startActivity(new Intent(
						action));
				return;
			} catch (ActivityNotFoundException | SecurityException ignored) {
			}
		}
		Toast.makeText(home, R.string.usb_settings_missing, Toast.LENGTH_LONG).show();
	}
}
