package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HomeRollbackPolicyTest {
    private static final String TV = "com.google.android.tvlauncher/.MainActivity";

    private static String dump(String home, String focus, int stock, int recovery) {
        return "__HOME__\nActivity Resolver:\n" + home + "\n\n__WINDOW__\n  mCurrentFocus=Window{3f1 " + focus
                + "}\n__STOCK__\n  User 0: ceDataInode=1 installed=true enabled=" + stock
                + "\n  User 10: installed=true enabled=3\n__RECOVERY__\n  User 0: installed=true enabled=" + recovery + "\r\n";
    }

    @Test public void baselineAdmittedPerProfile() {
        assertTrue(HomeRollbackPolicy.valid(TV, 1, -1));
        assertFalse(HomeRollbackPolicy.valid(TV, 2, 0));
        assertFalse(HomeRollbackPolicy.valid(TV, 1, -2));
        assertFalse(HomeRollbackPolicy.valid("com.android.launcher3/.Launcher", 1, 0));
        assertTrue(HomeRollbackPolicy.valid("TOX1", "com.android.launcher3/.Launcher", 1, 0));
        assertTrue(HomeRollbackPolicy.valid("AM9_PRO", "com.android.launcher3/.Launcher", 1, 0));
        assertTrue(HomeRollbackPolicy.valid("UGOOS_SK1", "com.uapplication.launcher/.LauncherActivity", 1, 0));
        assertFalse(HomeRollbackPolicy.valid("G2_NEXT", "com.uapplication.launcher/.LauncherActivity", 1, 0));
        assertFalse(HomeRollbackPolicy.valid("UGOOS_X3", "com.google.android.apps.tv.launcherx/.home.HomeActivity", 1, 0));
        assertTrue(HomeRollbackPolicy.valid("UGOOS_X3", TV, 1, 0));
        assertFalse(HomeRollbackPolicy.valid("TANIX_W2", TV, 1, 0));
        assertTrue(HomeRollbackPolicy.valid("X98_S500", "com.vendor.box.launcher/.Main", 0, 0));
        for (String refused : new String[] {"info.syvolix.home/.MainActivity", "com.android.settings/.FallbackHome",
                "com.vendor.SetupWizard/.Start", "com.vendor.tv/.ResolverActivity", "launcher/.Main", null})
            assertFalse(String.valueOf(refused), HomeRollbackPolicy.valid("X98_S500", refused, 0, 0));
    }

    @Test public void dumpMustConfirmEveryPart() {
        String focus = "u0 com.google.android.tvlauncher/com.google.android.tvlauncher.MainActivity";
        assertTrue(HomeRollbackPolicy.verified(dump(TV, focus, 1, 0), TV, 1, 0));
        assertTrue(HomeRollbackPolicy.verified(dump(TV, focus, 1, 1), TV, 1, -1));
        assertFalse(HomeRollbackPolicy.verified(dump(TV, focus, 1, 1), TV, 1, 0));
        assertFalse(HomeRollbackPolicy.verified(dump(TV, focus, 0, 0), TV, 1, 0));
        assertFalse(HomeRollbackPolicy.verified(dump("com.other/.Home", focus, 1, 0), TV, 1, 0));
        assertFalse(HomeRollbackPolicy.verified(dump(TV, focus.replace("u0", "u10"), 1, 0), TV, 1, 0));
        assertFalse(HomeRollbackPolicy.verified(dump(TV, focus + "Old", 1, 0), TV, 1, 0));
        assertFalse(HomeRollbackPolicy.verified(dump(TV, focus, 1, 0).replace("__RECOVERY__", ""), TV, 1, 0));
        assertFalse(HomeRollbackPolicy.verified(dump(TV, focus, 1, 0) + "__HOME__", TV, 1, 0));
        assertFalse(HomeRollbackPolicy.verified(null, TV, 1, 0));
    }

    @Test public void storedStatesAndAutomaticTime() {
        assertEquals(1, HomeRollbackPolicy.stateValue(1));
        assertEquals(-1, HomeRollbackPolicy.stateValue(-1L));
        assertEquals(-2, HomeRollbackPolicy.stateValue(2));
        assertEquals(-2, HomeRollbackPolicy.stateValue((1L << 32) + 1));
        assertEquals(-2, HomeRollbackPolicy.stateValue((short) 1));
        assertEquals(-2, HomeRollbackPolicy.stateValue("1"));
        assertTrue(HomeRollbackPolicy.automaticTimeEnabled("TZ=x\r\nTIME_AUTO=1\r\n"));
        assertFalse(HomeRollbackPolicy.automaticTimeEnabled("TIME_AUTO=10\nXTIME_AUTO=1"));
        assertFalse(HomeRollbackPolicy.automaticTimeEnabled(null));
    }
}
