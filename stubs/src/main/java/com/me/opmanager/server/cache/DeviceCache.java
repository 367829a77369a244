// Stand-in for the host server's cached device.
package com.me.opmanager.server.cache;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

public class DeviceCache {

    private final OpManagerObject device;

    public DeviceCache(OpManagerObject device) {
        this.device = device;
    }
}
