// Stand-in for the communication framework between server processes:
// receiver of the messages sent to one module id.
package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Properties;

public interface ModuleListener {

    Properties setRequest(DataObject dataObject);

    void shutDown();

    int getModuleID();
}
