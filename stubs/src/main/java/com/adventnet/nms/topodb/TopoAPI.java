// Stand-in for the host server's topology API, on the server's own database: a device by name,
// with its name, type and category.
package com.adventnet.nms.topodb;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

public class TopoAPI {

    private static final TopoAPI INSTANCE = new TopoAPI();

    public static TopoAPI getInstance() {
        return INSTANCE;
    }

    /** The device of that name, or null when the database holds none. */
    public ManagedObject getByName(String name) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT m.NAME, m.TYPE, o.CATEGORY FROM ManagedObject m"
                     + " LEFT JOIN OpManagerObject o ON o.NAME = m.NAME WHERE m.NAME = ?")) {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            Properties props = new Properties();
            props.setProperty("name", rs.getString(1));
            props.setProperty("type", rs.getString(2));
            if (rs.getString(3) != null) {
                props.setProperty("category", rs.getString(3));
            }
            return new OpManagerObject(props);
        }
    }
}
