// Stand-in for the communication framework between server processes:
// wraps a map into a DataObject for sending.
package com.me.opmanager.extranet.remote.communication.fw;

import java.util.HashMap;

public final class DataObjectUtil {

    private DataObjectUtil() {
    }

    public static DataObject getDataObject(HashMap<?, ?> map) throws Exception {
        return new DataObject(map);
    }

    public static DataObject getDataObject(HashMap<?, ?> map, boolean advancedEncryption) throws Exception {
        // advancedEncryption changes nothing: the relay stays on loopback.
        return new DataObject(map);
    }
}
