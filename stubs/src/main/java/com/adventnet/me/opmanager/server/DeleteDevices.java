// Stand-in for the host server's device deletion, on the server's own database: the devices,
// their child objects (interfaces), and their poll data, alarms and credential links.
package com.adventnet.me.opmanager.server;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeleteDevices {

    private static final String[] DELETES = {
            "DELETE FROM PolledData WHERE NAME = ANY(?)",
            "DELETE FROM Alert WHERE SOURCE = ANY(?)",
            "DELETE FROM DeviceToCredential WHERE NAME = ANY(?)",
            "DELETE FROM OpManagerObject WHERE NAME = ANY(?)",
            "DELETE FROM ManagedObject WHERE NAME = ANY(?)"};

    public void delete(String[] deviceNames) throws Exception {
        List<String> names = new ArrayList<>(Arrays.asList(deviceNames));
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement("SELECT NAME FROM ManagedObject WHERE PARENTKEY = ANY(?)")) {
                ps.setArray(1, conn.createArrayOf("varchar", deviceNames));
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
            for (String sql : DELETES) {
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setArray(1, conn.createArrayOf("varchar", names.toArray()));
                    ps.executeUpdate();
                }
            }
        }
    }
}
