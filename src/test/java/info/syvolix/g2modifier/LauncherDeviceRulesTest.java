package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LauncherDeviceRulesTest {
    private static final String X3_FP = "Ugoos/AM3/AM3:9/PPR1.180610.011/20220830:userdebug/release-keys";

    @Test public void exactBuildsNeedTheirFingerprint() {
        String w2 = "Google/p281/p281:11/RD2A.211001.002/eng.server.20230316.173149:userdebug/test-keys";
        assertEquals("TANIX_W2", LauncherDeviceRules.profile("Google", "W2", "p281", "p281", 30, w2));
        assertEquals("", LauncherDeviceRules.profile("Google", "W2", "p281", "p281", 30, w2 + "x"));
        // Found by the generic rules, but refused on other firmware.
        assertEquals("UGOOS_X3", LauncherDeviceRules.profile("Model", "Model-X3", "X3", "X3", 28, X3_FP));
        assertEquals("", LauncherDeviceRules.profile("Model", "Model-X3", "X3", "X3", 28, "Ugoos/AM3/other"));
        // A TOX3/X4Q model on SDK 30 never falls through to the generic rules.
        assertEquals("TOX3", LauncherDeviceRules.profile("UGOOS", "X4Q", "X4Q", "X4Q", 30,
                "Droidlogic/franklin/franklin:11/RD2A.211001.002/eng.ugoos.20240401.145042:userdebug/test-keys"));
        assertEquals("", LauncherDeviceRules.profile("RockTek", "TOX3", "SEID04RT", "HPH", 30, "any"));
        assertEquals("HOMATICS_LITE", LauncherDeviceRules.profile("KINHANK", "G1", "JHSCX4", "YEG", 34,
                "KINHANK/JHSCX4/YEG:14/UKG/20250313:user/release-keys"));
        assertEquals("", LauncherDeviceRules.profile("KINHANK", "G1", "JHSCX4", "YEG", 34, "KINHANK/other"));
    }

    @Test public void genericProfilesCheckSdkNullsAndNames() {
        assertEquals("G2_NEXT", LauncherDeviceRules.profile("rocktek", "rt-g2 next", "SEID04RT", "HPH", 28, "any"));
        assertEquals("G2S", LauncherDeviceRules.profile("RockTek", "RT-G2 S", "SEID04RT", "HPH", 35, "any"));
        assertEquals("", LauncherDeviceRules.profile("RockTek", "RT-G2 Next", "SEID04RT", "HPH", 27, "any"));
        assertEquals("", LauncherDeviceRules.profile("RockTek", null, "SEID04RT", "HPH", 34, "any"));
        assertEquals("G2", LauncherDeviceRules.profile("RockTek", "RT-G2", "SEI804RT", "YYJ", 34, "any"));
        assertEquals("", LauncherDeviceRules.profile("RockTek", "RT-G2", "SEI804RT", "YYJ", 33, "any"));
        assertEquals("X11", LauncherDeviceRules.profile("Google", "X11", "RTD1325_AOSP_BOX", "ross", 34, "any"));
        assertEquals("", LauncherDeviceRules.profile("Google", "ross", "RTD1325_AOSP_BOX", "ross", 34, "any"));
        assertEquals("X12", LauncherDeviceRules.profile("NEXON", "nexon x12", "HPR317-RockTek", "RMQ", 30, "any"));
        assertEquals("UGOOS_SK1", LauncherDeviceRules.profile("ugoos", "SK1 Lite", "any", "any", 34, "any"));
    }

    @Test public void portsGroupsAndEncoder() {
        assertEquals(-1, LauncherDeviceRules.adbPort("TANIX_W2"));
        assertEquals(1325, LauncherDeviceRules.adbPort("X11"));
        assertEquals(5555, LauncherDeviceRules.adbPort("G2_NEXT"));
        assertTrue(LauncherDeviceRules.restoresNativeRemotes("AM9_PRO"));
        assertTrue(LauncherDeviceRules.additionalRemotesOnly("UGOOS_SK1"));
        assertFalse(LauncherDeviceRules.restoresNativeRemotes("MECOOL_KM6"));
        assertTrue(LauncherDeviceRules.homeOnly("GD2"));
        assertTrue(LauncherDeviceRules.homeOnly("TOX3"));
        assertFalse(LauncherDeviceRules.homeOnly("G2_NEXT"));
        assertFalse(LauncherDeviceRules.homeOnly("MIBOX_S3"));
        assertTrue(LauncherDeviceRules.xiaomi("MIBOX_S3"));
        assertFalse(LauncherDeviceRules.screenEncoderUsable("UGOOS_X3", "h265", "omx.amlogic.video.encoder.HEVC"));
        assertTrue(LauncherDeviceRules.screenEncoderUsable("UGOOS_X3", "h264", "OMX.amlogic.video.encoder.hevc"));
        assertTrue(LauncherDeviceRules.screenEncoderUsable("AM9_PRO", "h265", "OMX.amlogic.video.encoder.hevc"));
    }
}
