// Stand-in for one of the host server's listeners: only the singleton accessor.
package com.me.opmanager.itomee.ncm.common;

public class NCMEEIntegrationsListener {

    private static NCMEEIntegrationsListener instance;

    public static synchronized NCMEEIntegrationsListener getInstance() {
        if (instance == null) {
            instance = new NCMEEIntegrationsListener();
        }
        return instance;
    }
}
