// Stand-in for the host server's password coding: stored passwords are Base64-encoded UTF-8 text.
package com.adventnet.security.authorization;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Coding {

    public static String convertFromBase(String stored) {
        return new String(Base64.getDecoder().decode(stored), StandardCharsets.UTF_8);
    }
}
