// Stand-in for the host server's utilities: the server role (setting nms.role, 1 central, 2
// probe), the started flag, the statement API and the topology API.
package com.adventnet.nms.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.topodb.TopoAPI;

public class NmsUtil {

    public static boolean isCentral = Integer.getInteger("nms.role", 0) == 1;
    public static boolean isProbe = Integer.getInteger("nms.role", 0) == 2;
    public static volatile boolean webNMSModulesStarted = false;
    public static RelationalAPI relapi = RelationalAPI.getInstance();

    public static int getServerRole() {
        return isCentral ? 1 : isProbe ? 2 : 0;
    }

    public static Object getAPI(String name) {
        return name.equals("TopoAPI") ? TopoAPI.getInstance() : null;
    }

    /** Messages are not translated here: the key is the text. */
    public static String GetString(String key) {
        return key;
    }
}
