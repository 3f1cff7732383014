/*
 * Maps build properties (manufacturer, model, device, product, SDK level, fingerprint) to a
 * profile name, returning an empty string when nothing matches. The predicates group profile names
 * into nested capability sets: `nativeUgoos` is inside `restoresNativeRemotes`, which is inside
 * `additionalRemotesOnly`, which is inside `homeOnly`. The public `profile` first tries builds
 * pinned to one exact fingerprint. It then falls back to the five-argument matcher. Finally, for
 * UGOOS_X3 and AM9_PRO, it requires one of two allowed fingerprints.
 */
package info.syvolix.g2modifier;

/** Device profile detection and per-profile launcher rules. */
public final class LauncherDeviceRules {
  public static boolean nativeUgoos(String profile) {
    return "UGOOS_X2_CUBE".equals(profile) || "UGOOS_AM6".equals(profile)
        || "AM9_PRO".equals(profile)
        || "UGOOS_SK1".equals(profile);
  }

  /** Profiles whose native remote services are restored. */
  public static boolean restoresNativeRemotes(String profile) {
    // This set includes every `nativeUgoos` profile.
    return "TANIX_W2".equals(profile)
        || "X98_S500".equals(profile)
        || "TOX1".equals(profile)
        || "UGOOS_X3".equals(profile)
        || nativeUgoos(profile);
  }

  public static boolean additionalRemotesOnly(String profile) {
    // This set extends `restoresNativeRemotes` with MECOOL_KM6 and TOX3.
    return "MECOOL_KM6".equals(profile)
        || "TOX3".equals(profile)
        || restoresNativeRemotes(profile);
  }

  private static boolean otherFirmwareAllowed(String profile, String fingerprint) {
    // Only UGOOS_X3 and AM9_PRO are limited to two fingerprints each.
    if ("UGOOS_X3".equals(profile)) {
      return "Ugoos/AM3/AM3:9/PPR1.180610.011/20220830:userdebug/release-keys"
          .equals(fingerprint)
          || "Ugoos/AM3/AM3:9/PPR1.180610.011/20221007:userdebug/release-keys"
          .equals(fingerprint);
    }
    if ("AM9_PRO".equals(profile)) {
      return ("Droidlogic/franklin/franklin:14/UD2A.240505.001.W1/"
          + "eng.ugoos.20260505.151423:userdebug/test-keys")
          .equals(fingerprint)
          || ("Droidlogic/franklin/franklin:14/UD2A.240505.001.W1/"
          + "eng.ugoos.20260903.151956:userdebug/test-keys")
          .equals(fingerprint);
    }
    // Every other profile passes regardless of fingerprint, including the empty profile.
    return true;
  }
  /** Rejects the Amlogic HEVC encoder for h265 on UGOOS_X3. */
  public static boolean screenEncoderUsable(String profile, String mime,
      String encoderName) {
    // The encoder is rejected only when all three match: profile UGOOS_X3, mime exactly `h265`,
    // and the encoder name (compared case-insensitively).
    return !"UGOOS_X3".equals(profile) || !"h265".equals(mime)
        || !"OMX.amlogic.video.encoder.hevc".equalsIgnoreCase(encoderName);
  }

  /** Returns -1 where there is no fixed ADB port. */
  public static int adbPort(String profile) {
    if ("TANIX_W2".equals(profile)) {
      return -1;
    }
    // Any profile other than TANIX_W2 and X11, including an empty one, gets 5555.
    return "X11".equals(profile) ? 1325 : 5555;
  }

  /** Xiaomi profiles. */
  public static boolean xiaomi(String profile) {
    return "MIBOX9".equals(profile) || "MIBOX14".equals(profile)
        || "MIBOX_S3".equals(profile) || "MITV_STICK14".equals(profile);
  }

  /** Dcolor profiles. */
  public static boolean dcolor(String profile) {
    return "GD1".equals(profile) || "GD2".equals(profile);
  }

  public static boolean homeOnly(String profile) {
    // This set extends `additionalRemotesOnly` with HOMATICS_LITE, G2, MIBOX9, MIBOX14,
    // MITV_STICK14 and the Dcolor profiles; MIBOX_S3 is not included.
    return additionalRemotesOnly(profile) || "HOMATICS_LITE".equals(profile)
        || "G2".equals(profile)
        || "MIBOX9".equals(profile) || "MIBOX14".equals(profile)
        || "MITV_STICK14".equals(profile) || dcolor(profile);
  }

  /** Matches only the exact KINHANK G1 (JHSCX4/YEG) build. */
  static boolean isKinhankG1(String manufacturer, String model, String device,
      String product, int sdkInt, String fingerprint) {
    return sdkInt == 34 && "KINHANK".equals(manufacturer)
        && "G1".equals(model) && "JHSCX4".equals(device)
        && "YEG".equals(product)
        && "KINHANK/JHSCX4/YEG:14/UKG/20250313:user/release-keys"
        .equals(fingerprint);
  }

  public static String profile(String manufacturer, String model, String device,
      String product, int sdkInt, String fingerprint) {
    // The profiles checked here match only with their exact fingerprint. Any other build of the
    // same hardware falls through to the five-argument matcher, which has no rule for them and
    // returns an empty string.
    if (sdkInt == 30 && "Google".equals(manufacturer) && "W2".equals(model)
        && "p281".equals(device) && "p281".equals(product)
        && ("Google/p281/p281:11/RD2A.211001.002/eng.server.20230316.173149"
        + ":userdebug/test-keys").equals(fingerprint)) {
      return "TANIX_W2";
    }
    if (sdkInt == 30 && "Droidlogic".equals(manufacturer)
        && "X98_S500".equals(model) && "oppen".equals(device)
        && "oppen".equals(product)
        && ("Droidlogic/oppen/oppen:11/RD2A.211001.002/"
        + "eng.yxt-rd.20230413.211933:userdebug/test-keys").equals(fingerprint)) {
      return "X98_S500";
    }
    if (sdkInt == 28 && "Model".equals(manufacturer)
        && "Model-X2".equals(model) && "X2CUBE".equals(device)
        && "X2CUBE".equals(product)
        && "Ugoos/AM3/AM3:9/PPR1.180610.011/20221007:userdebug/release-keys"
        .equals(fingerprint)) {
      return "UGOOS_X2_CUBE";
    }
    if (sdkInt == 28 && "TOX".equals(manufacturer)
        && "TOX1".equals(model) && "TOX1".equals(device)
        && "TOX1".equals(product)
        && "Droidlogic/franklin/franklin:9/PPR1.180610.011/20201216:userdebug/release-keys"
        .equals(fingerprint)) {
      return "TOX1";
    }
    if (sdkInt == 29 && "MECOOL".equals(manufacturer)
        && "KM6".equals(model) && "KM6".equals(device)
        && "KM6".equals(product)
        && "MECOOL/KM6/KM6:10/QTT2.200903.001/V4.20201026:user/release-keys"
        .equals(fingerprint)) {
      return "MECOOL_KM6";
    }
    if (sdkInt == 28 && "UGOOS".equals(manufacturer)
        && "UGOOS-AM6".equals(model) && "AM6".equals(device)
        && "AM6".equals(product)
        && "Ugoos/AM3/AM3:9/PPR1.180610.011/20221007:userdebug/release-keys"
        .equals(fingerprint)) {
      return "UGOOS_AM6";
    }
    if (isKinhankG1(manufacturer, model, device, product, sdkInt,
        fingerprint)) {
      // This KINHANK build shares the HOMATICS_LITE profile.
      return "HOMATICS_LITE";
    }
    // TOX3 and X4Q models are accepted only on these exact builds.
    if (sdkInt == 30 && ("TOX3".equals(model) || "X4Q".equals(model))) {
      // Any SDK 30 device reporting model TOX3 or X4Q returns here and never reaches the fallback.
      // There are three accepted combinations, each with its own fingerprint: TOX/TOX3/TOX3/TOX3,
      // UGOOS/TOX3/X4Q/X4Q and UGOOS/X4Q/X4Q/X4Q, and all of them map to TOX3. Because `&&` binds
      // tighter than `||`, the whole alternation forms the condition of the `?:`.
      return "TOX3".equals(model)
              && "TOX".equals(manufacturer)
              && "TOX3".equals(device)
              && "TOX3".equals(product)
              && ("Droidlogic/franklin/franklin:11/RD2A.211001.002/"
                  + "eng.ugoos.20241108.153414:userdebug/test-keys")
                      .equals(fingerprint)
          || ("UGOOS".equals(manufacturer)
              && "X4Q".equals(device)
              && "X4Q".equals(product)
              && (("TOX3".equals(model)
                  && ("Droidlogic/franklin/franklin:11/RD2A.211001.002/"
                      + "eng.ugoos.20241111.140057:userdebug/test-keys")
                          .equals(fingerprint))
                  || ("X4Q".equals(model)
                      && ("Droidlogic/franklin/franklin:11/RD2A.211001.002/"
                          + "eng.ugoos.20240401.145042:userdebug/test-keys")
                              .equals(fingerprint))))
          ? "TOX3" : "";
    }
    // For example, a UGOOS_X3 build with a third fingerprint is detected by the matcher but then
    // rejected here, giving an empty string.
    String detected = profile(manufacturer, model, device, product, sdkInt);
    return otherFirmwareAllowed(detected, fingerprint) ? detected : "";
  }

  static String profile(String manufacturer, String model, String device,
      String product, int sdkInt) {
    // A null property or an SDK below 28 yields no profile.
    if (manufacturer == null || model == null || device == null
        || product == null || sdkInt < 28) {
      return "";
    }
    if (sdkInt == 28 && "Model".equals(manufacturer)
        && "Model-X3".equals(model) && "X3".equals(device)
        && "X3".equals(product)) {
      return "UGOOS_X3";
    }
    // SK1 is matched on manufacturer and model only, case-insensitively, without checking device
    // or product.
    if (sdkInt == 34 && "UGOOS".equalsIgnoreCase(manufacturer)
        && ("SK1".equalsIgnoreCase(model)
            || "SK1 Lite".equalsIgnoreCase(model))) {
      return "UGOOS_SK1";
    }
    if (sdkInt == 34 && "UGOOS".equals(manufacturer)
        && "AM9 PRO".equals(model) && "umx5jyks_arm64".equals(device)
        && "umx5jyks".equals(product)) {
      return "AM9_PRO";
    }
    if (sdkInt == 34 && "Xiaomi".equalsIgnoreCase(manufacturer)
        && "MiTV-AYFR0".equals(model) && "soul".equals(device)
        && "soul".equals(product)) {
      return "MITV_STICK14";
    }
    if (sdkInt == 34 && "KICKPI".equalsIgnoreCase(manufacturer)
        && "KP3".equals(model) && "SEI900BKP".equals(device)
        && "DPS".equals(product)) {
      return "KICKPI_KP3";
    }
    if (sdkInt == 34 && "Homatics".equalsIgnoreCase(manufacturer)
        && "Box R Lite 4K".equals(model) && "SEI700BHM".equals(device)
        && "YYZ".equals(product)) {
      // Two different 34-SDK builds, this one and the KP1 below, both map to HOMATICS_LITE.
      return "HOMATICS_LITE";
    }
    if (sdkInt == 34 && "Kickpi".equalsIgnoreCase(manufacturer)
        && "KP1".equals(model) && "SEI700BKP".equals(device)
        && "YYZ".equals(product)) {
      return "HOMATICS_LITE";
    }
    // X11 reports either of two device names.
    if (sdkInt == 34 && "Google".equals(manufacturer)
        && "ross".equals(product)
        && (("ross".equals(model) && "ross".equals(device))
            || ("X11".equals(model)
                && ("ross".equals(device)
                    || "RTD1325_AOSP_BOX".equals(device))))) {
      return "X11";
    }
    if (sdkInt == 34 && "Xiaomi".equalsIgnoreCase(manufacturer)
        && "MiTV-AFMU0".equals(model) && "twilight".equals(device)
        && "twilight".equals(product)) {
      return "MIBOX_S3";
    }
    if (sdkInt == 34 && "Dcolor".equalsIgnoreCase(manufacturer)
        && "GD1 4K".equals(model) && "GD1".equals(device)
        && "YUL".equals(product)) {
      return "GD1";
    }
    if (sdkInt == 34 && "Dcolor".equalsIgnoreCase(manufacturer)
        && "Dcolor GD2".equals(model) && "GD2".equals(device)
        && "YHT".equals(product)) {
      return "GD2";
    }
    if (sdkInt == 28 && "Xiaomi".equalsIgnoreCase(manufacturer)
        && "MIBOX4".equals(model) && "oneday".equals(device)
        && "oneday".equals(product)) {
      return "MIBOX9";
    }
    if (sdkInt == 34 && "Xiaomi".equalsIgnoreCase(manufacturer)
        && "MiTV-AFKR0".equals(model) && "jaws".equals(device)
        && "jaws".equals(product)) {
      return "MIBOX14";
    }
    // Within RockTek, only the G2 rule checks the SDK level; GB1, X12, G2_NEXT, G2S and GX1 match
    // at any level of 28 or above.
    if ("RockTek".equalsIgnoreCase(manufacturer)) {
      if ("TVDongle".equals(model) && "IMT_M801".equals(device)
          && "TSA".equals(product)) {
        return "GB1";
      }
      if ("UHD Streaming STB".equals(model)
          && "HPR317-RockTek".equals(device) && "RMQ".equals(product)) {
        return "X12";
      }
      // G2 Next and G2 S share device and product; the model tells them apart.
      if ("SEID04RT".equals(device) && "HPH".equals(product)) {
        // The model comparisons here ignore case, so for example `rt-g2 next` matches.
        if ("RT-G2 Next".equalsIgnoreCase(model)) {
          return "G2_NEXT";
        }
        if ("RT-G2S".equalsIgnoreCase(model)
            || "RT-G2 S".equalsIgnoreCase(model)) {
          return "G2S";
        }
      }
      if (sdkInt == 34 && "SEI804RT".equals(device) && "YYJ".equals(product)
          && "RT-G2".equalsIgnoreCase(model)) {
        return "G2";
      }
      if ("HPR312-RockTek".equals(device) && "RMQ".equals(product)
          && ("UHD Google TV STB".equalsIgnoreCase(model)
              || "RT-GX1".equalsIgnoreCase(model))) {
        return "GX1";
      }
    }
    // X12 is also accepted under the NEXON manufacturer when the model is `NEXON X12` or `X12`,
    // compared case-insensitively.
    if (("RockTek".equalsIgnoreCase(manufacturer)
            || "NEXON".equalsIgnoreCase(manufacturer))
        && "HPR317-RockTek".equals(device) && "RMQ".equals(product)
        && ("NEXON X12".equalsIgnoreCase(model)
            || "X12".equalsIgnoreCase(model))) {
      return "X12";
    }
    return "";
  }
}
