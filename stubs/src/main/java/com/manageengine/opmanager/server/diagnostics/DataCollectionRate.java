// Stand-in for the host server's data collection rate monitor: only logs when shut down.
package com.manageengine.opmanager.server.diagnostics;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

public class DataCollectionRate {

    private static DataCollectionRate instance;

    public static synchronized DataCollectionRate getInstance() {
        if (instance == null) {
            instance = new DataCollectionRate();
        }
        return instance;
    }

    public void shutDown() {
        OpManagerLogger.DISTOUT.log("DataCollectionRate stopped", 3);
    }
}
