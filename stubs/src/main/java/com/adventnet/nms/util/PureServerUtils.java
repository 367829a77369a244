// Stand-in for the host server's runtime info: names the database product in use.
package com.adventnet.nms.util;

public class PureServerUtils {

    public static String getDatabaseName() {
        return "postgres";
    }
}
