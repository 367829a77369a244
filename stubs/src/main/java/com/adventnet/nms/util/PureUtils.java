// Stand-in for the host server's install paths: the root directory comes from a system property.
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils {

    public static String rootDir = withSeparator(System.getProperty("nms.rootdir", "." + File.separator));

    private static String withSeparator(String dir) {
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }
}
