// Stand-in for the communication framework between server processes:
// the central-side registration entry point.
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;

public final class SPPNOCHandler {

    private static final SPPNOCHandler INSTANCE = new SPPNOCHandler();

    private SPPNOCHandler() {
    }

    public static SPPNOCHandler getInstance() {
        return INSTANCE;
    }

    public void registerForNotification(int moduleId, ModuleListener listener) {
        ITOMEEDataTransfer.register(moduleId, listener);
    }
}
