// Stand-in for one of the host server's listeners: only the singleton accessor.
package com.me.opmanager.extranet.remote.communication.di.probe;

public class RegionalPollUnitObserver {

    private static RegionalPollUnitObserver instance;

    public static synchronized RegionalPollUnitObserver getInstance() {
        if (instance == null) {
            instance = new RegionalPollUnitObserver();
        }
        return instance;
    }
}
