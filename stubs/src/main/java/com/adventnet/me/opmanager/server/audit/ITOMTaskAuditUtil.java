// Stand-in for the host server's task audit categories.
package com.adventnet.me.opmanager.server.audit;

public class ITOMTaskAuditUtil {

    public static final int DEVICE_MIGRATION = 1;
}
