/*
 * A channel row's header: a round icon button with a vertical column of two round actions, move
 * and hide, placed to its left. The owner passes callbacks for starting edits, hiding, shifting
 * (-1 up, +1 down) and finishing. The editing flag changes what the move button's keys do. In
 * editing mode the column stays visible, hide is gone, up and down shift the row at a limited
 * rate, and Back ends editing. setEditing must be called to keep the label, the column and hide in
 * step with the flag.
 */
package info.syvolix.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import info.syvolix.g2modifier.ColorScheme;

import java.util.function.IntConsumer;

final class ChannelRowControls extends LinearLayout {
    final LinearLayout actions;
    final Button move;
    final Button hide;
    final Button icon;
    /**
     * The drawable that the icon button paints itself; it is kept apart from the button's
     * background, which the focus listener replaces.
     */
    private Drawable sourceIcon;
    private boolean editing;
    /**
     * Event time of the last shift that was accepted, used to limit the rate of auto-repeat
     * shifts.
     */
    private long lastShift;

    ChannelRowControls(
            MainActivity activity,
            String label,
            String rowId,
            Drawable iconDrawable,
            boolean initialEditing,
            Runnable startEditing,
            Runnable hideRow,
            IntConsumer shiftRow,
            Runnable finishEditing) {
        super(activity);
        editing = initialEditing;
        sourceIcon = iconDrawable;
        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(HORIZONTAL);
        actions = new LinearLayout(activity);
        actions.setOrientation(VERTICAL);
        // The action column starts hidden outside editing; pressing the icon or pressing left on
        // it shows the column.
        actions.setVisibility(initialEditing ? View.VISIBLE : View.GONE);

        move =
                circle(
                        activity,
                        initialEditing ? "\u2713" : "\u2195",
                        activity.getString(R.string.move_up)
                                + " / "
                                + activity.getString(R.string.move_down),
                        startEditing);
        move.setTag("row-move:" + rowId);
        hide = circle(activity, "\u2212", activity.getString(R.string.hide), hideRow);
        if (initialEditing) hide.setVisibility(View.GONE);
        actions.addView(move);
        actions.addView(hide);
        addView(actions);

        icon =
                new Button(activity) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        super.onDraw(canvas);
                        if (sourceIcon == null) return;
                        // Scales the icon to 26/38 of the circle. For example, if Ui.dp gives a
                        // 76-pixel diameter, size = round(76 * 26 / 38) = 52, and the icon is
                        // centred inside the button.
                        int size =
                                Math.round(
                                        Ui.dp(activity, Appearance.channelDiameter(activity))
                                                * 26f
                                                / 38f);
                        int left = (getWidth() - size) / 2;
                        int top = (getHeight() - size) / 2;
                        sourceIcon.setBounds(left, top, left + size, top + size);
                        sourceIcon.draw(canvas);
                    }
                };
        // The icon button has no text and uses the row label as its content description. Clicking
        // it toggles the action column between shown and gone.
        configure(
                activity,
                icon,
                "",
                label,
                true,
                () ->
                        actions.setVisibility(
                                actions.getVisibility() == View.VISIBLE
                                        ? View.GONE
                                        : View.VISIBLE));
        icon.setTag("row-icon:" + rowId);
        addView(icon);

        icon.setOnKeyListener(
                (view, keyCode, event) -> {
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        actions.setVisibility(View.VISIBLE);
                        move.requestFocus();
                        return true;
                    }
                    return false;
                });
        move.setOnKeyListener(
                (view, keyCode, event) -> {
                    // Outside editing, down moves from move to hide. The key-up event is consumed
                    // too, so it does not start another focus search.
                    if (!editing
                            && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) hide.requestFocus();
                        return true;
                    }
                    // While editing, left and right are swallowed so focus cannot leave the move
                    // button in the middle of an edit.
                    if (editing
                            && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) return true;
                    if (editing
                            && (keyCode == KeyEvent.KEYCODE_DPAD_UP
                                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                        // Only held keys are limited: the first press (repeat count 0) always
                        // shifts, while repeats need 220 ms since the last shift. For example,
                        // with a shift at 1000, a repeat at 1100 is dropped and one at 1230
                        // shifts.
                        if (event.getRepeatCount() > 0
                                && event.getEventTime() - lastShift < 220) return true;
                        lastShift = event.getEventTime();
                        shiftRow.accept(keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                        return true;
                    }
                    // Key-up events for all other keys are passed on to the default handling.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    if (editing && keyCode == KeyEvent.KEYCODE_BACK) {
                        finishEditing.run();
                        return true;
                    }
                    return false;
                });
        hide.setOnKeyListener(
                (view, keyCode, event) -> {
                    // Hide handles only up, which returns focus to move; all other keys keep their
                    // default handling.
                    if (keyCode != KeyEvent.KEYCODE_DPAD_UP) return false;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) move.requestFocus();
                    return true;
                });
    }

    void setIcon(Drawable drawable) {
        // A null drawable is ignored, so the icon already shown stays in place.
        if (drawable == null) return;
        sourceIcon = drawable;
        icon.invalidate();
    }

    void setEditing(boolean enabled) {
        editing = enabled;
        // Clearing the time means the first repeat in a new mode is never held back by a shift
        // from an earlier session.
        lastShift = 0;
        move.setText(enabled ? "\u2713" : "\u2195");
        actions.setVisibility(enabled ? View.VISIBLE : View.GONE);
        hide.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    private Button circle(
            MainActivity activity, String text, String description, Runnable action) {
        Button button = Ui.button(activity, text, action);
        configure(activity, button, text, description, false, action);
        return button;
    }

    private void configure(
            MainActivity activity,
            Button button,
            String text,
            String description,
            boolean primary,
            Runnable action) {
        // Styles a button as a bare circle: the minimum sizes, the tint, the foreground and the
        // padding are all cleared, so the fixed square size and the oval background decide how it
        // looks.
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(0xFFF5FCFF);
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        button.setContentDescription(description);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setBackgroundTintList(null);
        button.setForeground(null);
        button.setPadding(0, 0, 0, 0);
        // The icon button takes the channel diameter from Appearance; the action buttons use 38,
        // both passed through Ui.dp.
        int size = Ui.dp(
                activity,
                primary ? Appearance.channelDiameter(activity) : 38);
        LayoutParams params = new LayoutParams(size, size);
        params.setMargins(0, Ui.dp(activity, 2), Ui.dp(activity, 8), Ui.dp(activity, 2));
        button.setLayoutParams(params);
        button.setBackground(shape(activity, false));
        // Each focus change swaps in a new oval, so the focused button gets the focused surface
        // colour and a stroke.
        button.setOnFocusChangeListener(
                (view, hasFocus) -> button.setBackground(shape(activity, hasFocus)));
    }

    private GradientDrawable shape(Context context, boolean focused) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(ColorScheme.surface(context, focused));
        // The stroke is 3 pixels wide and is added only for focus, so unfocused circles have no
        // outline.
        if (focused) shape.setStroke(3, 0xFF66F1FF);
        return shape;
    }
}
