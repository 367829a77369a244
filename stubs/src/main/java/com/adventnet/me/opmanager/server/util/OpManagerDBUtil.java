// Stand-in for the host server's database helper: only closes JDBC resources.
package com.adventnet.me.opmanager.server.util;

import java.sql.ResultSet;
import java.sql.Statement;

public class OpManagerDBUtil {

    private static final OpManagerDBUtil INSTANCE = new OpManagerDBUtil();

    public static OpManagerDBUtil getInstance() {
        return INSTANCE;
    }

    public void closeResultSetAndPreparedStmt(ResultSet rs, Statement ps) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
                // ignored
            }
        }
        if (ps != null) {
            try {
                ps.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }
}
