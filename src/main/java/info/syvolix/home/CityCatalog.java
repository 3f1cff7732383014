/*
 * Searches a bundled tab-separated city list for a query, by matching the text against each city's
 * name and aliases. The whole asset is read in order on each call.
 */
package info.syvolix.home;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class CityCatalog {
    /**
     * A parsed catalog row; lat and lon are the values read from the fourth and fifth columns.
     */
    static class City {
        String id, name, country, zone, aliases;
        double lat, lon;
    }

    static List<City> search(Context context, String query) throws Exception {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<City> result = new ArrayList<>();
        // Queries shorter than two characters after trimming return an empty list without opening
        // the asset.
        if (needle.length() < 2) return result;
        try (BufferedReader reader =
                new BufferedReader(
                        new InputStreamReader(
                                context.getAssets().open("cities.tsv"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a row with empty aliases still has
                // exactly 7 parts; rows with any other count are skipped.
                String[] parts = line.split("\t", -1);
                if (parts.length != 7) continue;
                // This is a case-insensitive substring match on "name aliases". For example, "par"
                // matches a row named Paris.
                if ((parts[1] + " " + parts[6]).toLowerCase(Locale.ROOT).contains(needle)) {
                    City city = new City();
                    city.id = parts[0];
                    city.name = parts[1];
                    city.country = parts[2];
                    // A coordinate that cannot be parsed throws NumberFormatException, which ends
                    // the whole search.
                    city.lat = Double.parseDouble(parts[3]);
                    city.lon = Double.parseDouble(parts[4]);
                    city.zone = parts[5];
                    city.aliases = parts[6];
                    result.add(city);
                    // Results stop at the first 50 matches, in file order.
                    if (result.size() == 50) break;
                }
            }
        }
        return result;
    }
}
