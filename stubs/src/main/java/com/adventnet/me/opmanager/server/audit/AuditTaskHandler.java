// Stand-in for the host server's task audit, on the server's own database: a task with its
// devices, each pending until the task reports it succeeded or failed.
package com.adventnet.me.opmanager.server.audit;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public class AuditTaskHandler {

    private static final AuditTaskHandler INSTANCE = new AuditTaskHandler();

    public static AuditTaskHandler getInstance() {
        return INSTANCE;
    }

    /** Stores the task and its devices as pending; returns the task id. */
    public Long addTaskAudit(String actionName, int taskType, String message, List<String> names, Object details,
            Object userName, Object domain, int category) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("INSERT INTO TaskAudit (ACTIONNAME, TASKTYPE, MESSAGE, CATEGORY, STARTTIME)"
                     + " VALUES (?, ?, ?, ?, ?) RETURNING TASKID")) {
            ps.setString(1, actionName);
            ps.setInt(2, taskType);
            ps.setString(3, message);
            ps.setInt(4, category);
            ps.setLong(5, System.currentTimeMillis());
            ResultSet rs = ps.executeQuery();
            rs.next();
            long taskId = rs.getLong(1);
            setStatus(conn, taskId, names, "Pending");
            return taskId;
        }
    }

    public void updateTaskAudit(Long taskId, int taskType, List<String> succeeded, List<String> failed) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            setStatus(conn, taskId, succeeded, "Success");
            setStatus(conn, taskId, failed, "Failed");
        }
    }

    private void setStatus(Connection conn, long taskId, List<String> names, String status) throws Exception {
        if (names == null) {
            return;
        }
        for (String name : names) {
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO TaskAuditDevice (TASKID, NAME, STATUS) VALUES (?, ?, ?)"
                    + " ON CONFLICT (TASKID, NAME) DO UPDATE SET STATUS = excluded.STATUS")) {
                ps.setLong(1, taskId);
                ps.setString(2, name);
                ps.setString(3, status);
                ps.executeUpdate();
            }
        }
    }
}
