// Stand-in for the host server's failover settings: read from system properties.
package com.adventnet.me.itom.framework.fos;

public class ITOMFosUtil {

    private static final ITOMFosUtil INSTANCE = new ITOMFosUtil();

    public static ITOMFosUtil getInstance() {
        return INSTANCE;
    }

    public boolean isMickeyFosEnabled() {
        return Boolean.getBoolean("fos.enabled");
    }

    public String getFOSStateFolder() {
        return System.getProperty("fos.statefolder");
    }
}
