// Stand-in for one of the host server's listeners: only the singleton accessor.
package com.me.opmanager.itomee.ncm.common;

public class NCMEEConfigletsListener {

    private static NCMEEConfigletsListener instance;

    public static synchronized NCMEEConfigletsListener getInstance() {
        if (instance == null) {
            instance = new NCMEEConfigletsListener();
        }
        return instance;
    }
}
