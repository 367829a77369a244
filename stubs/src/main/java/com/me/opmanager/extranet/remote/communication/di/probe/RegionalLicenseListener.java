// Stand-in for one of the host server's listeners: only the singleton accessor.
package com.me.opmanager.extranet.remote.communication.di.probe;

public class RegionalLicenseListener {

    private static RegionalLicenseListener instance;

    public static synchronized RegionalLicenseListener getInstance() {
        if (instance == null) {
            instance = new RegionalLicenseListener();
        }
        return instance;
    }
}
