// Stand-in for the host server's probe settings: event sending and alert filter flags.
package com.me.opmanager.extranet.remote.services.probe;

public class DistributedProbeUtil {

    public static boolean sendEventsImmediate = false;

    private static boolean alertFilterEnabled = true;

    public static void setIsAlertFilterEnabled(boolean b) {
        alertFilterEnabled = b;
    }
}
