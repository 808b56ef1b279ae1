/*
 * Small replacement, in this repo's stubs/, for the MainGaiaManager of Qualcomm's GAIA control
 * library: only the listener interface the app implements.
 */
package com.qualcomm.qti.gaiacontrol.gaia;

public final class MainGaiaManager {
    private MainGaiaManager() {
    }

    public interface MainGaiaManagerListener {
        void onFeaturesDiscovered();

        void onGetAPIVersion(int major, int minor, int patch);

        void onGetBatteryLevel(int level);

        void onGetRSSILevel(int level);

        void onFeatureSupported(int feature);

        void onInformationNotSupported(int information);

        void onGetLedControl(boolean activated);

        void onChargerConnected(boolean connected);

        boolean sendGAIAPacket(byte[] packet);
    }
}
