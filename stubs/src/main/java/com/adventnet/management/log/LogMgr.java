// Stand-in for the host server's log manager: hands out one logger per name.
package com.adventnet.management.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogMgr {

    private static final Map<String, LogUser> USERS = new ConcurrentHashMap<>();

    public static LogUser getLogUser(String name) {
        return USERS.computeIfAbsent(name, LogUser::new);
    }
}
