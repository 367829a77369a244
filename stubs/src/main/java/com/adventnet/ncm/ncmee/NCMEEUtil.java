// Stand-in for the host server's add-on installation check: the add-on is not installed here.
package com.adventnet.ncm.ncmee;

public class NCMEEUtil {

    private static final NCMEEUtil INSTANCE = new NCMEEUtil();

    public static NCMEEUtil getInstance() {
        return INSTANCE;
    }

    public boolean isValidInstallation() {
        return false;
    }
}
