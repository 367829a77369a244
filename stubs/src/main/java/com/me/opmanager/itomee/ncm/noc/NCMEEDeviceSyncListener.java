// Stand-in for one of the host server's listeners: only the singleton accessor.
package com.me.opmanager.itomee.ncm.noc;

public class NCMEEDeviceSyncListener {

    private static NCMEEDeviceSyncListener instance;

    public static synchronized NCMEEDeviceSyncListener getInstance() {
        if (instance == null) {
            instance = new NCMEEDeviceSyncListener();
        }
        return instance;
    }
}
