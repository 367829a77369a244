// Stand-in for the host server's process contract: modules the server starts and stops.
package com.adventnet.nms.util;

public interface RunProcessInterface {

    void callMain(String[] args);

    boolean isInitialized();

    void shutDown();
}
