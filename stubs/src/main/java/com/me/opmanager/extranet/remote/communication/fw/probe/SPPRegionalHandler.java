// Stand-in for the host server's regional communication handler: only logs when shut down.
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

public class SPPRegionalHandler {

    private static SPPRegionalHandler instance;

    public static synchronized SPPRegionalHandler getInstance() {
        if (instance == null) {
            instance = new SPPRegionalHandler();
        }
        return instance;
    }

    public void shutDown() {
        OpManagerLogger.DISTOUT.log("SPPRegionalHandler stopped", 3);
    }
}
