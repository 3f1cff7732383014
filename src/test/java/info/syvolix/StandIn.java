package info.syvolix;

import org.robolectric.shadows.ShadowBuild;

/** The stand-in box of the tests: Build values of the listed G2_NEXT profile. */
public final class StandIn {
    private StandIn() {}

    /** DeviceGuard hands PRODUCT in as device and DEVICE as product, so they are set that way. */
    public static void box() {
        ShadowBuild.setBrand("RockTek");
        ShadowBuild.setModel("RT-G2 Next");
        ShadowBuild.setProduct("SEID04RT");
        ShadowBuild.setDevice("HPH");
    }
}
