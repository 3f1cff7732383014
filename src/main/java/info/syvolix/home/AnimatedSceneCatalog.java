/*
 * Holds a static table of animated overlay layers for background images, keyed by file name
 * ("<name>.webp"). The static initializer registers each scene through scene(), which stores its
 * layers and adds the file to a group named after the text before the first '-'. Then an "all"
 * group lists every file in registration order, and every group list is made read-only. The small
 * factories set a fixed Kind, and for most a fixed tint, so each scene line lists only positions,
 * sizes and colors.
 */
package info.syvolix.home;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AnimatedSceneCatalog {
    /**
     * One effect in a scene. x, y, rx and ry are plain integers read by the drawing code. Every
     * tint in this table is a six-digit RGB literal with no alpha byte.
     */
    static final class Layer {
        final Kind kind;
        final int x, y, rx, ry, tint;
        /**
         * Extra values beyond the fixed fields: one rotation angle for DISK, x,y pairs for STARS,
         * and an empty array for the rest, never null, because an empty varargs call makes a
         * zero-length array. The constructor keeps the array it is given rather than a copy.
         */
        final int[] data;
        Layer(Kind kind, int x, int y, int rx, int ry, int tint, int... data) {
            this.kind = kind; this.x = x; this.y = y; this.rx = rx; this.ry = ry; this.tint = tint; this.data = data;
        }
    }

    enum Kind { SHIMMER, CLOUD, SKY_TRAIL, DISK, RIPPLE, CURTAIN, FALL, NEBULA, STARS, PETALS, LEAVES, SNOW, BUBBLES, STEAM, EMBERS, LIGHT, BEACON, HOLOGRAM, RAIN, SUN, VAPOR, ARMILLARY }

    /**
     * A LinkedHashMap keeps insertion order, so the "all" list built from keySet follows the order
     * of the static block. Keys include the ".webp" suffix.
     */
    private static final Map<String, Layer[]> scenes = new LinkedHashMap<>();
    /**
     * Group name to file names. Groups come out in the order nature, space, steampunk, industrial,
     * cyberpunk, then "all".
     */
    private static final Map<String, List<String>> groups = new LinkedHashMap<>();

    static {
        // For example, "nature-aurora" is stored as "nature-aurora.webp" with two layers and added
        // to the "nature" group.
        scene("nature-aurora", zone(Kind.LIGHT, 690,110,210,54,0x75F5AE), sheen(858,502,274,39,0xA1E7C7));
        scene("nature-autumn", zone(Kind.LEAVES, 330,244,285,225,0xFFA64D), clouds(906,100,70,19), sheen(826,553,310,60,0xFFDCAD));
        scene("nature-geyser", steam(617,313,205,87), sheen(681,359,277,30,0xA9F3EC), zone(Kind.SUN, 177,161,19,12,0xFFD088));
        scene("nature-sakura", zone(Kind.PETALS, 680,377,563,243,0xFFBBCC), sheen(925,518,251,53,0xFFDBD7));
        scene("nature-waterfall", zone(Kind.VAPOR, 910,445,72,30,0xD6E5DD), clouds(273,76,74,18), sheen(917,250,45,125,0xEAFAFF), sheen(572,524,169,30,0xF3F8E1), zone(Kind.SUN, 64,236,23,14,0xFFC87B));
        scene("nature-winter", zone(Kind.SNOW, 640,347,650,345,0xE4EFFF), clouds(873,106,83,16));
        // The stars call passes 24 values, which is 12 x,y pairs. Its own x, y, rx, ry are 0 and
        // its tint is fixed.
        scene("nature-milkyway", stars(1125,15,1225,82,1029,32,302,92,237,36,1228,15,1200,193,393,159,291,35,1103,202,334,50,455,28), sheen(730,524,235,56,0xC6DAFA));
        scene("nature-lagoon", clouds(932,98,56,19), sheen(957,512,242,99,0xCFFFF6));
        scene("nature-coast", clouds(782,118,53,12), sheen(641,367,174,29,0xBEFFFF));
        scene("nature-turtle", zone(Kind.BUBBLES, 885,271,205,262,0xC4F5FF), zone(Kind.LIGHT, 722,54,84,22,0xCEFFF3));

        // disk(...,-12,...) stores -12 as the layer's single data value, and sky adds a SKY_TRAIL
        // with the default light blue tint.
        scene("space-038", sky(338,74,120,28), disk(906,311,446,27,-12,0xFEC3EF), stars(302,108,461,115,509,76,443,232,304,306,553,190,666,77,506,292,651,143,370,260,614,110));
        scene("space-008", sky(278,126,104,25), disk(837,255,450,25,-13,0xBDE9FF), stars(530,143,394,206,351,176,429,176,248,120,331,275,355,127,538,216,477,240,605,182));
        scene("space-018", sky(475,122,122,30), disk(923,273,342,30,-17,0xFFB682), stars(479,241,688,135,625,150,432,130,531,126,486,115,578,186,500,187,347,165,764,198));
        scene("space-028", zone(Kind.VAPOR, 824,443,110,30,0xDBB9A2), sky(388,120,110,15), disk(994,226,334,21,-17,0xFFC786), stars(502,205,578,118,648,91,364,127,408,253,461,236,463,118,688,191,185,246,419,160));
        scene("space-048", sky(435,133,103,20), disk(918,278,376,28,-16,0xFFBF89), stars(268,194,566,157,564,35,390,190,371,288,608,117,346,158,446,278,288,28,558,289));
        scene("space-earth", sky(240,118,132,23), zone(Kind.SUN, 910,262,97,53,0xFFC17D), stars(225,16,121,119,470,84,198,167,85,31,261,152,578,39,339,76,654,47,771,118));
        scene("space-nebula", sky(815,137,144,26), zone(Kind.LIGHT, 645,378,352,242,0xFCB1DC), stars(1161,686,1115,510,1169,291,1063,538,297,187,1063,631,243,109,1250,344,1186,337,1051,686,179,92,100,656));
        scene("space-saturn", sky(880,65,112,21), stars(990,134,546,16,727,64,386,9,884,60,1140,32,1058,8,295,60,1243,94,935,12));
        scene("space-006", sky(360,132,110,20), sheen(1035,450,107,22,0x8ACBD2), zone(Kind.VAPOR, 342,272,96,75,0xAE9A99));
        scene("space-013", sky(115,80,74,21), sheen(841,454,136,34,0xCCE8FB), zone(Kind.SNOW, 758,325,154,55,0xDCEFFE));

        scene("steampunk-airship", steam(753,325,65,55), zone(Kind.SUN, 470,358,68,49,0xFFBA76));
        scene("steampunk-workshop", zone(Kind.EMBERS, 1116,431,45,73,0xFF9A44), lamp(99,281,21,0xFFC391), lamp(855,85,25,0xFFCC91));
        scene("steampunk-observatory", zone(Kind.ARMILLARY, 114,382,108,123,0xE7B776), lamp(1042,511,28,0xFFCC7E), lamp(94,146,26,0xFFE5AA), zone(Kind.SUN, 454,356,58,35,0xFCA16D));
        scene("steampunk-011", steam(978,222,66,112), steam(692,515,96,67), lamp(1122,218,26,0xFFC273));
        scene("steampunk-021", steam(966,242,59,129), steam(777,526,128,64));
        scene("steampunk-031", steam(920,173,73,145), steam(742,530,101,81));
        scene("steampunk-041", steam(1095,311,86,111), lamp(1134,438,37,0xFFC27F));
        scene("steampunk-024", steam(303,327,42,86), steam(237,223,40,91), sheen(1148,490,6,20,0xDBE4EE));
        scene("steampunk-029", zone(Kind.BEACON, 885,102,337,49,0xFFC37E), steam(1099,242,26,74));
        scene("steampunk-049", zone(Kind.BEACON, 469,149,361,54,0xFFCC87), steam(338,219,41,96), zone(Kind.VAPOR, 764,438,73,62,0xB5C8D4));

        scene("industrial-powerhall", zone(Kind.VAPOR, 743,252,53,95,0xF3EBD8), lamp(867,77,24,0xFFDC95), lamp(600,173,14,0xFFD695));
        scene("industrial-robotics", zone(Kind.HOLOGRAM, 1202,123,63,27,0x6CFDFF), lamp(56,309,18,0x63EFFF), lamp(1204,188,12,0x70FAFF));
        scene("industrial-steelcity", steam(1102,122,74,91), water(916,517,257,72,0xFFC58A));
        scene("industrial-007", water(926,430,273,62,0x78EBEF));
        scene("industrial-012", zone(Kind.EMBERS, 477,408,79,105,0xFF9A3B), steam(504,392,48,99));
        scene("industrial-022", zone(Kind.EMBERS, 1024,448,65,106,0xFFAD56), steam(1011,423,54,82));
        scene("industrial-032", zone(Kind.EMBERS, 278,477,49,103,0xFF9C4D), lamp(680,139,18,0xFFAE65));
        scene("industrial-042", zone(Kind.EMBERS, 937,417,71,111,0xFFAC5A), steam(944,386,65,106));
        scene("industrial-013", zone(Kind.RAIN, 615,313,670,357,0xB1C5DC), water(155,520,132,42,0xF2AE7B));
        scene("industrial-047", water(554,392,356,75,0x85CACB));

        scene("cyberpunk-001", sheen(829,420,232,46,0x7DCDDA), clouds(1014,175,51,13), lamp(734,511,22,0xFFDC97));
        scene("cyberpunk-002", sheen(920,537,205,134,0x80F1FF), lamp(137,564,15,0xFFBA76), zone(Kind.PETALS, 344,247,208,219,0xF1B9DC));
        scene("cyberpunk-007", zone(Kind.LIGHT, 819,191,84,134,0x96D7FF), zone(Kind.SHIMMER, 1067,380,22,47,0x8CEAFF), sheen(901,541,101,74,0x82DEED));
        scene("cyberpunk-008", clouds(574,166,55,14), zone(Kind.SHIMMER, 1247,531,30,94,0xA3D9ED), zone(Kind.VAPOR, 864,600,202,81,0xB6DFEE));
        scene("cyberpunk-011", lamp(123,171,19,0xFFA54F), lamp(419,260,11,0xFFB45D), zone(Kind.RAIN, 662,349,652,371,0xCED6DF), steam(269,355,39,77));
        scene("cyberpunk-017", zone(Kind.LIGHT, 317,244,103,137,0xDCA8FA), zone(Kind.LIGHT, 839,197,70,79,0xA4B3FF));
        scene("cyberpunk-032", zone(Kind.VAPOR, 852,369,61,30,0xBD9DCB), sheen(844,557,267,116,0xF0B0FF), zone(Kind.PETALS, 280,234,236,199,0xF2B9DF));
        scene("cyberpunk-037", zone(Kind.VAPOR, 797,400,77,36,0xC9B7D2), zone(Kind.LIGHT, 245,204,115,116,0x91CEFF), zone(Kind.SHIMMER, 939,365,16,45,0x9FCEFF), sheen(854,509,172,52,0xC9B4FF));
        scene("cyberpunk-041", zone(Kind.RAIN, 699,360,659,382,0xE3CCDB), lamp(97,426,26,0xFFAD5D), sheen(1167,456,90,43,0xFDB4FA));
        scene("cyberpunk-048", zone(Kind.SHIMMER, 895,390,21,58,0xBBE7FF), zone(Kind.SHIMMER, 920,301,17,57,0xA9CAE4), zone(Kind.VAPOR, 872,602,220,70,0xB5CDEC));
        // Added after every scene so it holds all files. put would replace any earlier group that
        // was also named "all".
        groups.put("all", new ArrayList<>(scenes.keySet()));
        // Replacing values through entrySet during iteration changes no keys, so no
        // ConcurrentModificationException is thrown. After this, any scene() call would fail when
        // it tries to add to a group list.
        for (Map.Entry<String, List<String>> e : groups.entrySet()) e.setValue(Collections.unmodifiableList(e.getValue()));
    }

    private AnimatedSceneCatalog() {}
    /**
     * Takes the full file name: "nature-aurora.webp" is found, but "nature-aurora" is not.
     */
    static boolean contains(String name) { return scenes.containsKey(name); }
    /**
     * An unknown group gives an empty immutable list, and "all" gives every file.
     */
    static List<String> files(String group) { return groups.getOrDefault(group, Collections.emptyList()); }
    /**
     * Returns null for an unknown name. Otherwise it returns the stored array itself, so callers
     * must not change it.
     */
    static Layer[] layers(String name) { return scenes.get(name); }
    // Registers "<name>.webp" under its own group (the part before the first '-').
    private static void scene(String n, Layer... layers) {
        String file = n + ".webp"; scenes.put(file, layers);
        // A name without '-' makes indexOf return -1, and substring(0, -1) then throws during
        // class initialization. For example, "steampunk-011" goes to group "steampunk".
        groups.computeIfAbsent(n.substring(0, n.indexOf('-')), ignored -> new ArrayList<>()).add(file);
    }
    /**
     * No data values, so the layer's data array is empty.
     */
    private static Layer zone(Kind kind, int x, int y, int rx, int ry, int tint) { return new Layer(kind,x,y,rx,ry,tint); }
    // The angle is carried as the layer's only data value.
    private static Layer disk(int x, int y, int rx, int ry, int angle, int tint) { return new Layer(Kind.DISK,x,y,rx,ry,tint,angle); }
    // Star positions as x,y pairs.
    private static Layer stars(int... values) { return new Layer(Kind.STARS,0,0,0,0,0xE0E6FF,values); }
    /**
     * A round LIGHT zone, e.g. lamp(99,281,21,...) gives LIGHT at 99,281 with rx = ry = 21.
     */
    private static Layer lamp(int x, int y, int r, int tint) { return zone(Kind.LIGHT,x,y,r,r,tint); }
    /**
     * steam, clouds and sky use fixed tints, while sheen and water take the tint from the caller.
     */
    private static Layer steam(int x, int y, int rx, int ry) { return zone(Kind.STEAM,x,y,rx,ry,0xD8D9DD); }
    private static Layer sheen(int x, int y, int rx, int ry, int tint) { return zone(Kind.SHIMMER,x,y,rx,ry,tint); }
    private static Layer clouds(int x, int y, int rx, int ry) { return zone(Kind.CLOUD,x,y,rx,ry,0xE7EDF0); }
    private static Layer sky(int x, int y, int rx, int ry) { return zone(Kind.SKY_TRAIL,x,y,rx,ry,0xD9EAFF); }
    private static Layer water(int x, int y, int rx, int ry, int tint) { return zone(Kind.RIPPLE,x,y,rx,ry,tint); }
}
