/*
 * Extends MenuDialog.Builder to keep the title, register each created dialog with MainActivity and
 * send non-volume activations through MainActivity.activateMenu. Every created dialog gets no
 * dimming and no window animation. When the context is not a MainActivity, activation and tracking
 * fall back to the base builder, but the window changes still apply.
 */
package info.syvolix.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import info.syvolix.g2modifier.MenuDialog;

/** Menu dialog builder that routes activation through MainActivity and keeps dialogs undimmed. */
final class StableDialog extends MenuDialog.Builder {
    private final MainActivity owner;
    private CharSequence title;

    StableDialog(Context context) {
        super(context);
        owner = context instanceof MainActivity ? (MainActivity) context : null;
    }

    StableDialog focusItem(int position) {
        // initialFocus belongs to the base builder; this only exposes a chained setter for it.
        initialFocus = position;
        return this;
    }

    @Override
    public StableDialog setTitle(CharSequence value) {
        super.setTitle(value);
        // The title is kept so that create() can pass it to trackDialog.
        title = value;
        return this;
    }

    @Override
    public StableDialog setTitle(int title) {
        // Resolves the resource text and delegates, so the title is captured for both overloads.
        return setTitle(getContext().getText(title));
    }

    @Override
    protected void activate(AlertDialog dialog, int position, boolean volumeToClick,
                            DialogInterface.OnClickListener action) {
        // Volume-to-click activations keep the base behaviour; the action runs only if it is
        // non-null.
        if (owner != null && !volumeToClick) {
            owner.activateMenu(dialog, position, () -> {
                if (action != null) action.onClick(dialog, position);
            });
            return;
        }
        super.activate(dialog, position, volumeToClick, action);
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        if (owner != null) {
            // The title is passed only when the builder has menu items; otherwise it is null.
            owner.trackDialog(dialog, hasMenuItems() ? title : null);
        }
        if (dialog.getWindow() != null) {
            // No dimming and no window animation behind the dialog.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setDimAmount(0f);
            dialog.getWindow().setWindowAnimations(0);
        }
        return dialog;
    }
}
