// Stand-in for the host server's probe status updater: only logs when shut down.
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

public class ProbeStatusUpdater {

    private static ProbeStatusUpdater instance;

    public static synchronized ProbeStatusUpdater getInstance() {
        if (instance == null) {
            instance = new ProbeStatusUpdater();
        }
        return instance;
    }

    public void shutDown() {
        OpManagerLogger.DISTOUT.log("ProbeStatusUpdater stopped", 3);
    }
}
