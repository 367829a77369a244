// Stand-in for the host server's probe health checker: a daemon thread that logs periodically.
package com.me.opmanager.itomee;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

public class ProbeHealthChecker {

    public ProbeHealthChecker() {
    }

    public void startProbeHealthCheckerThread() {
        Thread thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(60_000L);
                } catch (InterruptedException e) {
                    return;
                }
                OpManagerLogger.DISTOUT.log("probe alive", 4);
            }
        }, "ProbeHealthChecker");
        thread.setDaemon(true);
        thread.start();
    }
}
