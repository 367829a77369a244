// Stand-in for the host server's topology object: the properties of a managed object.
package com.adventnet.nms.topodb;

import java.util.Properties;

public class ManagedObject {

    private final Properties properties;

    public ManagedObject(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }
}
