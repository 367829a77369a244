// Stand-in for the communication framework between server processes:
// the message body carried from one server to another.
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.Serializable;
import java.util.Properties;

public class DataObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object objectData;
    private final Properties userProperties = new Properties();
    private String regionID;

    DataObject(Object objectData) {
        this.objectData = objectData;
    }

    /** The map the sender put in. */
    public Object getObjectData() {
        return objectData;
    }

    public Properties getUserProperties() {
        return userProperties;
    }

    /** Region of the sending server (null when central sent it). */
    public String getRegionID() {
        return regionID;
    }

    void setRegionID(String regionID) {
        this.regionID = regionID;
    }
}
