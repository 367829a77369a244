// Stand-in for one of the host server's listeners: only the singleton accessor.
package com.me.opmanager.itomee.ncm.common;

public class NCMEEInventoryListener {

    private static NCMEEInventoryListener instance;

    public static synchronized NCMEEInventoryListener getInstance() {
        if (instance == null) {
            instance = new NCMEEInventoryListener();
        }
        return instance;
    }
}
