package info.syvolix;

import java.io.File;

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

    /** Starts the servers' stand-in (stubs/, once per JVM) that the app reaches by its own URLs. */
    public static void servers() {
        try {
            info.syvolix.stubs.Servers.start(new File("stubs/data"), new File("target/stubs"));
        } catch (Exception failure) {
            throw new IllegalStateException("Server stand-in", failure);
        }
    }
}
