package info.syvolix.g2modifier;

import android.content.Context;

/**
 * Colours of every control-centre screen and Home dialog, chosen by the Home look scheme (the
 * "look-scheme" option of Appearance: 0 dark, 1 basic, 2 light). The screens draw white text on
 * all of them, so even the light shades keep it readable (contrast at least 4.5:1).
 */
public final class ColorScheme {
    /**
     * All five arrays are indexed by scheme in the same order and must keep the same length,
     * because scheme() bounds the index by PANEL.length.
     */
    private static final int[] ACTIVITY = {R.style.ctl_Activity_Dark, R.style.ctl_Activity_Basic, R.style.ctl_Activity_Light};
    private static final int[] DIALOG = {R.style.ctl_Dialog_Dark, R.style.ctl_Dialog_Basic, R.style.ctl_Dialog_Light};
    private static final int[] PANEL = {0xFF050708, 0xFF0B1518, 0xFF46666F};
    private static final int[] SURFACE = {0xFF15191B, 0xFF243237, 0xFF34525B};
    private static final int[] FOCUSED = {0xFF33403F, 0xFF3F5961, 0xFF567A84};

    private ColorScheme() {}

    /** The stored scheme, or the default 1 where none or an unknown one is stored. */
    static int scheme(Context context) {
        int value = 1;
        // A value of another type, which Appearance.get also allows for, counts as none stored.
        try { value = context.getSharedPreferences("home-v1", Context.MODE_PRIVATE).getInt("look-scheme", 1); } catch (ClassCastException legacy) {}
        // An out-of-range value such as 5 or -1 falls back to 1.
        return value >= 0 && value < PANEL.length ? value : 1;
    }

    public static int activityTheme(Context context) { return ACTIVITY[scheme(context)]; }

    public static int dialogTheme(Context context) { return DIALOG[scheme(context)]; }

    public static int panel(Context context) { return PANEL[scheme(context)]; }

    public static int surface(Context context, boolean focused) {
        return (focused ? FOCUSED : SURFACE)[scheme(context)];
    }
}
