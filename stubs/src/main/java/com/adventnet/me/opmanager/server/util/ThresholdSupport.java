// Stand-in for the host server's threshold support: the name of a threshold kind by its number.
package com.adventnet.me.opmanager.server.util;

public class ThresholdSupport {

    private static final ThresholdSupport INSTANCE = new ThresholdSupport();

    public static ThresholdSupport getInstance() {
        return INSTANCE;
    }

    public String getThresholdName(int number) {
        return "Threshold" + number;
    }
}
