// Stand-in for the host server's named logger: writes to standard out and error.
package com.adventnet.management.log;

public class LogUser {

    private final String name;

    public LogUser(String name) {
        this.name = name;
    }

    public void log(String msg, int level) {
        if (level <= Integer.getInteger("log.level", 3)) {
            System.out.println("[" + name + "] " + msg);
        }
    }

    public void fail(String msg, Throwable t) {
        System.err.println("[" + name + "] " + msg);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
