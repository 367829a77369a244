// Stand-in for the host server's topology object of a monitored device.
package com.adventnet.me.opmanager.topodb;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.Properties;

public class OpManagerObject extends ManagedObject {

    public OpManagerObject(Properties properties) {
        super(properties);
    }
}
