/*
 * Shows a list dialog with one row per appearance option and its current value, followed by a
 * reset row. Picking a row opens a single-choice dialog for that option. A choice is saved, the
 * activity reapplies the appearance, and the list reopens with focus on the same row.
 */
package info.syvolix.home;

final class AppearanceSettings {
    static void show(MainActivity activity) {
        show(activity,0);
    }

    private static void show(MainActivity activity, int selectedIndex){
        String[] labels = activity.getResources().getStringArray(R.array.appearance_labels);
        int[] labelRes = {R.array.appearance_sizes,R.array.appearance_sizes,R.array.appearance_button_sizes,R.array.appearance_shapes,R.array.appearance_surfaces,R.array.appearance_colors,R.array.appearance_focuses,R.array.appearance_headers,R.array.appearance_schemes,R.array.appearance_sizes,R.array.appearance_channel_sizes,R.array.appearance_app_labels,R.array.appearance_app_labels};
        String[] items = new String[labels.length + 1];
        // Maps each list row to a function number, so row 0 shows function 8. The loop runs over
        // labels.length rows, so appearance_labels must have no more entries than this array.
        int[] settingIndex = {8,0,11,1,10,9,2,3,4,5,6,7,12};
        for (int index = 0; index < labels.length; index++) {
            int setting = settingIndex[index];
            // The value text is the entry of that function's option array at the current option
            // index from Appearance.get.
            items[index] = labels[setting] + ": " + activity.getResources().getStringArray(labelRes[setting])[Appearance.get(activity,setting)];
        }
        // The reset row always sits at index labels.length, the value checked in the click
        // handler.
        items[labels.length] = activity.getString(R.string.appearance_reset);

        new StableDialog(activity)
                .focusItem(selectedIndex)
                .icons(15,2,2,2,2,15,15,3,5,4)
                .setTitle(R.string.appearance_title)
                .setItems(items, (dialog,which)->{
                // The reset row asks for confirmation before clearing anything.
                if(which==labels.length){
                    new StableDialog(activity)
                            .setTitle(R.string.appearance_reset)
                            .setMessage(R.string.appearance_reset_hint)
                            .setPositiveButton(android.R.string.ok,(confirm,value)->{
                            dialog.dismiss();
                            Appearance.reset(activity);
                            activity.applyAppearance();
                            // The list reopens with focus on the reset row.
                            show(activity,which);
                        })
                            .setNegativeButton(android.R.string.cancel,null)
                            .show();
                    return;
                }
                int setting=settingIndex[which];
                // Functions 8, 4 and 5 use icon 15, function 6 uses icon 3, and all others use
                // icon 2.
                int icon=setting==8||setting==4||setting==5?15:setting==6?3:2;
                new StableDialog(activity).icons(icon).setTitle(labels[setting])
                        .setSingleChoiceItems(labelRes[setting], Appearance.get(activity,setting), (option,value)->{Appearance.set(activity,setting,value);option.dismiss();dialog.dismiss();activity.applyAppearance();show(activity,which);})
                        .setNegativeButton(android.R.string.cancel,null).show();
                })
                .setNegativeButton(android.R.string.cancel,null).show();
    }
}
