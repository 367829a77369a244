// Stand-in for the host server's dynamic tables: registering a table creates, on the server's own
// database, the archive table of the current period (one per period, named by its number) with the
// base table's columns.
package com.adventnet.me.opmanager.server.dynamictables;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.Statement;

public class DynamicTableHandler {

    private static final DynamicTableHandler INSTANCE = new DynamicTableHandler();

    public static DynamicTableHandler getInstance() {
        return INSTANCE;
    }

    public void register(TableParams tp) {
        String current = tp.tableName + "_" + System.currentTimeMillis() / tp.period;
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS " + current + " (LIKE " + tp.tableName + ")");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create the archive table of " + tp.tableName, e);
        }
        tp.currentTable = current;
    }
}
