// Stand-in for the communication framework between server processes:
// builds the acknowledgement a listener returns.
package com.me.opmanager.itomee.fw;

import java.util.Properties;

public final class EEFrameworkUtil {

    private EEFrameworkUtil() {
    }

    public static Properties sendACKResponse() {
        return sendACKResponse(null);
    }

    public static Properties sendACKResponse(String message) {
        Properties ack = new Properties();
        ack.setProperty("status", "ACK");
        if (message != null) {
            ack.setProperty("message", message);
        }
        return ack;
    }
}
