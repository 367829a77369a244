// Stand-in for the host server's device cache: devices by name, in memory.
package com.me.opmanager.server.cache;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceCacheHandler {

    private static final DeviceCacheHandler INSTANCE = new DeviceCacheHandler();
    private final Map<String, DeviceCache> devices = new ConcurrentHashMap<>();

    public static DeviceCacheHandler getInstance() {
        return INSTANCE;
    }

    public DeviceCache addDevice(OpManagerObject device) {
        DeviceCache cached = new DeviceCache(device);
        devices.put(device.getProperties().getProperty("name"), cached);
        return cached;
    }
}
