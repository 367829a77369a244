// Stand-in for the host server's API utilities: managing or unmanaging a device on the server's
// own database.
package com.adventnet.me.opmanager.server.api;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class APIUtil {

    private static final APIUtil INSTANCE = new APIUtil();

    public static APIUtil getInstance() {
        return INSTANCE;
    }

    public void setManaged(String userName, String moName, String type, boolean managed) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE ManagedObject SET MANAGED = ? WHERE NAME = ?")) {
            ps.setBoolean(1, managed);
            ps.setString(2, moName);
            ps.executeUpdate();
        }
    }
}
