// Stand-in for the host server's named loggers used by the distributed setup.
package com.adventnet.me.opmanager.utils;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

public class OpManagerLogger {

    public static final LogUser DISTOUT = LogMgr.getLogUser("DISTOUT");
    public static final LogUser DISTERR = LogMgr.getLogUser("DISTERR");
}
