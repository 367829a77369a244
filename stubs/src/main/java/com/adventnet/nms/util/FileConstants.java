// Stand-in for the host server's file constants: the configuration directory.
package com.adventnet.nms.util;

public class FileConstants {

    public static final String CONF_ACTUALDIR = System.getProperty("nms.confdir", "conf");
}
