package com.ixnotia.admediation;

/**
 * Process-wide settings. In test-ad mode the networks load their test ads.
 */
public class DGAdSetting {
    /**
     * Off by default; the flag is process-wide and static.
     */
    private static boolean sTestAdModel = false;

    public static void setTestAdModel(boolean testAdModel) {
        sTestAdModel = testAdModel;
    }

    public static boolean isTestAdModel() {
        return sTestAdModel;
    }
}
