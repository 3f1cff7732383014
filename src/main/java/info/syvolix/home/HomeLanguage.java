/*
 * Picks the app language from a saved preference or the system locale and forces it onto a
 * context's resources and the JVM default locale. It also offers a picker that saves a choice and
 * recreates the activity.
 */
package info.syvolix.home;

import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Arrays;
import java.util.Locale;

final class HomeLanguage {
    /**
     * For example, an empty preference with a system language of "de" resolves to "en". The system
     * language is read from the first configured locale.
     */
    static String language(Context context) {
        return HomeLanguagePolicy.resolve(context.getSharedPreferences("home-language",
                        Context.MODE_PRIVATE).getString("language", ""),
                context.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /**
     * Sets both the single locale and the locale list so that every resource lookup on this
     * context uses the chosen language.
     */
    static void apply(Context context) {
        Locale locale = Locale.forLanguageTag(language(context));
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    static void choose(MainActivity activity) {
        String[] codes = { "uk", "en", "ru" };
        new StableDialog(activity)
                .icons(11)
                .setTitle(R.string.language)
                .setSingleChoiceItems(new String[] { "Українська", "English", "Русский" },
            Arrays.asList(codes).indexOf(language(activity)), (picker, index) -> {
            String code = codes[index];
            activity.getSharedPreferences("home-language", Context.MODE_PRIVATE)
                    .edit().putString("language", code).commit();
            picker.dismiss();
            // On API 33 and later, the choice is also registered as the system per-app locale.
            if (Build.VERSION.SDK_INT >= 33) activity.getSystemService(LocaleManager.class)
                    .setApplicationLocales(LocaleList.forLanguageTags(code));
            // Both the application and activity resources are updated before recreate reloads the
            // screen.
            apply(activity.getApplicationContext());
            apply(activity);
            activity.recreate();
        }).setNegativeButton(android.R.string.cancel, null).show();
    }
}
