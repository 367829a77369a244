// Stand-in for one of the host server's listeners: only the singleton accessor.
package com.me.opmanager.itomee.ncm.common;

public class NCMEEDeviceTemplateListener {

    private static NCMEEDeviceTemplateListener instance;

    public static synchronized NCMEEDeviceTemplateListener getInstance() {
        if (instance == null) {
            instance = new NCMEEDeviceTemplateListener();
        }
        return instance;
    }
}
