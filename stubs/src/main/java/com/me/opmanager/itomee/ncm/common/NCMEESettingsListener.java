// Stand-in for one of the host server's listeners: only the singleton accessor.
package com.me.opmanager.itomee.ncm.common;

public class NCMEESettingsListener {

    private static NCMEESettingsListener instance;

    public static synchronized NCMEESettingsListener getInstance() {
        if (instance == null) {
            instance = new NCMEESettingsListener();
        }
        return instance;
    }
}
