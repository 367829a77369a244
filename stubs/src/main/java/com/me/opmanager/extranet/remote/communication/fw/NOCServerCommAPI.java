// Stand-in for the communication framework between server processes:
// the probe-side entry point (registration and this probe's identity).
package com.me.opmanager.extranet.remote.communication.fw;

public final class NOCServerCommAPI {

    private static final NOCServerCommAPI INSTANCE = new NOCServerCommAPI();

    private NOCServerCommAPI() {
    }

    public static NOCServerCommAPI getInstance() {
        return INSTANCE;
    }

    public void registerForNotification(int moduleId, ModuleListener listener) {
        ITOMEEDataTransfer.register(moduleId, listener);
    }

    /** This probe's region id (system property nms.region). */
    public String getRegionID() {
        return System.getProperty("nms.region");
    }

    /** System property nms.probeid; null when unset. */
    public Long getProbeID() {
        return Long.getLong("nms.probeid");
    }

    /** System property nms.siteid; null when unset. */
    public Long getSiteID() {
        return Long.getLong("nms.siteid");
    }
}
