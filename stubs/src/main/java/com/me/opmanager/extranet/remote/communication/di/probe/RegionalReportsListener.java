// Stand-in for one of the host server's listeners: only the singleton accessor.
package com.me.opmanager.extranet.remote.communication.di.probe;

public class RegionalReportsListener {

    private static RegionalReportsListener instance;

    public static synchronized RegionalReportsListener getInstance() {
        if (instance == null) {
            instance = new RegionalReportsListener();
        }
        return instance;
    }
}
