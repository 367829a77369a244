// Stand-in for one of the host server's listeners: only the singleton accessor.
package com.me.opmanager.extranet.remote.communication.di.probe;

public class RegionalTopoListener {

    private static RegionalTopoListener instance;

    public static synchronized RegionalTopoListener getInstance() {
        if (instance == null) {
            instance = new RegionalTopoListener();
        }
        return instance;
    }
}
