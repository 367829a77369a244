/*
 * Keeps the device-migration audit trail: each message goes to the DEVICEMIGRATION log and, for
 * most calls, as a row into the DeviceMigrationAudit table. A single lazily built instance
 * registers a rolling dynamic table at construction. On a probe it also buffers each row and,
 * every 10 seconds, ships the batch to the central server as a ROW_LIST map. The batch entry point
 * inserts a received list of rows in one write. When a migration ends, moveToArchiveTable flushes
 * the buffer, copies the audit rows into the current dynamic table and then empties the audit
 * table.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.TableParams;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DeviceMigrationLogs {

    /**
     * Set once by getInstance; its synchronized modifier keeps two threads from building two
     * instances that would each register the table and start a sender.
     */
    private static DeviceMigrationLogs handle = null;
    private TableParams tp = null;
    private static final LogUser DEVICEMIGRATION = LogMgr.getLogUser("DEVICEMIGRATION");
    private final String tableName = "DeviceMigrationAudit";
    /**
     * Shared between the threads that log and the sender thread, so both touch it only while
     * holding its own monitor.
     */
    private Vector<Row> rowList = new Vector<>();
    /**
     * Stamped into the PROBENAME column of every row; it stays "Central" unless the constructor
     * finds it is running on a probe.
     */
    private String probeName = "Central";
    private ScheduledExecutorService executor = null;

    /**
     * Operation codes written to the OPERATIONID column to show which migration step produced a
     * log row.
     */
    public static final int DEVICEMIGRATION_LISTENER = 0;
    public static final int CRITERIA_RETRIVE = 1;
    public static final int CRITERIA_CHECK = 2;
    public static final int CRITERIA_INSERT = 3;
    public static final int RETRIVE = 4;
    public static final int CONVERT = 5;
    public static final int INSERT = 6;
    public static final int PASSTHROUGH = 7;
    public static final int DELETE_DEVICES = 8;

    public static synchronized DeviceMigrationLogs getInstance() {
        if (handle == null) {
            handle = new DeviceMigrationLogs();
        }
        return handle;
    }

    /**
     * Registers the dynamic table with an upper bound of 1,000,000 rows and a period of 86,400,000
     * ms, which is 24 hours.
     */
    private DeviceMigrationLogs() {
        DynamicTableHandler dynaHandle = DynamicTableHandler.getInstance();
        tp = new TableParams(tableName);
        tp.upperBound = 1000000L;
        tp.period = 86400000L;
        tp.swapTime = 3;
        tp.tableType = 3;
        dynaHandle.register(tp);
        // The executor exists only on a probe and stays null elsewhere, which is why
        // moveToArchiveTable checks isProbe before shutting it down; the first run fires at once,
        // then every 10 seconds.
        if (NmsUtil.isProbe) {
            executor = Executors.newSingleThreadScheduledExecutor();
            executor.scheduleAtFixedRate(this::processAndResetList, 0, 10, TimeUnit.SECONDS);
            probeName = NOCServerCommAPI.getInstance().getRegionID();
        }
    }

    // Sends the audit rows buffered on the probe to the central server
    private void processAndResetList() {
        try {
            Vector<Row> tempList = null;
            // The buffer is copied and cleared in one locked step, so rows added during the send
            // land in the next batch rather than being lost or sent twice; the network send runs
            // outside the lock so loggers do not wait on it.
            synchronized (rowList) {
                if (rowList.size() > 0) {
                    tempList = new Vector(rowList);
                    rowList.clear();
                }
            }
            if (tempList != null) {
                HashMap mapToSend = new HashMap<>();
                mapToSend.put(DeviceMigrationConstants.ValueTypes.ROW_LIST,tempList);
                mapToSend.put("NotificationType",DeviceMigrationListener.MigrationStatusConstants.ADD_LOGS_TO_CENTRAL);
                ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(mapToSend), 7, 1);
            }
        } catch (Exception e) {
            DEVICEMIGRATION.fail("Error in sending log data to central", e);
        }
    }

    /**
     * Writes only to the file log at level 4 and adds no database row.
     */
    public void addDebugLog(String logStr, String tablename, int operationId, String userName) {
        DEVICEMIGRATION.log("tablename = " + tablename + " TIME= " + System.currentTimeMillis() + " CRITICALITYLEVEL" + 4 + " OPERATIONID=" + operationId + " USERNAME=" + userName, 4);
        DEVICEMIGRATION.log(logStr, 4);
    }

    /**
     * Logs at level 3 and, through addLogs, also stores the message as an audit row.
     */
    public void addLog(String logStr, String tablename, int operationId, String userName) {
        addLogs(logStr, tablename, operationId, userName, 3);
    }

    private void addLogs(String logStr, String tablename, int operationId, String userName, int level) {
        DEVICEMIGRATION.log("tablename = " + tablename + " TIME= " + System.currentTimeMillis() + " CRITICALITYLEVEL" + level + " OPERATIONID=" + operationId + " USERNAME=" + userName, level);
        DEVICEMIGRATION.log(logStr, level);
        addDBEntry(logStr,tablename,operationId,userName,level);
    }


    /**
     * Stores the row with criticality level 0 and appends the stack frames as text, so the
     * description can grow long and is cut by addDBEntry.
     */
    public void addErrorLog(String logStr, Exception ex, String tablename, int operationId, String userName) {
        DEVICEMIGRATION.fail(logStr, ex);
        logStr += "Exception Trace = " + Arrays.toString(ex.getStackTrace());
        addDBEntry(logStr,tablename,operationId,userName,0);
    }

    /**
     * Strings longer than 10,000 characters keep the first 9,997 and gain "...", which is exactly
     * 10,000; a 12,000-character trace becomes 10,000.
     */
    private void addDBEntry(String logStr,String tablename, int operationId, String userName, int level){
        try {
            if (logStr.length() > 10000) {
                logStr = logStr.substring(0, 9997) + "...";
            }
            Row row = new Row(tableName);
            // When tablename is null the TABLENAME column is left unset rather than stored as
            // null.
            if (tablename != null) {
                row.set("TABLENAME", tablename);
            }
            row.set("TIME", System.currentTimeMillis());
            row.set("CRITICALITYLEVEL", level);
            row.set("OPERATIONID", operationId);
            row.set("USERNAME", userName);
            row.set("DESCRIPTION", logStr);
            row.set("PROBENAME", probeName);
            // On a probe the row is both queued for central and inserted locally; on central it is
            // only inserted.
            if (NmsUtil.isProbe) {
                synchronized (rowList) {
                    rowList.add(row);
                }
            }
            DataObject newDobj = new WritableDataObject();
            newDobj.addRow(row);
            DataAccess.add(newDobj);
        } catch (Exception ex) {
            DEVICEMIGRATION.fail("Error in adding prints to DB for tablename = " + tablename + " TIME= " + System.currentTimeMillis() + " CRITICALITYLEVEL" + level + " OPERATIONID=" + operationId + " USERNAME=" + userName + ex.getMessage(), ex);
        }
    }
    /**
     * Inserts a whole list of rows in one DataObject write; regionId appears only in the failure
     * message.
     */
    public void addDBEntry(Vector<Row> rowList,String regionId){
        try {
            DataObject newDobj = new WritableDataObject();
            for(Row row : rowList) {
                newDobj.addRow(row);
            }
            DataAccess.add(newDobj);
        }catch (Exception ex){
            DEVICEMIGRATION.fail("Error in addDBEntry from " +regionId, ex);
        }
    }

    public void moveToArchiveTable() throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try {
            // Flushing before shutdown sends any rows still buffered, and shutdown stops further
            // periodic sends.
            if (NmsUtil.isProbe) {
                processAndResetList();
                executor.shutdown();
            }
            // INSERT ... SELECT copies every audit row, LOGID included, into the dynamic table's
            // current physical table.
            String sql = "insert into " + tp.currentTable + "(LOGID,TABLENAME,TIME,CRITICALITYLEVEL,OPERATIONID,USERNAME,DESCRIPTION,PROBENAME) select LOGID,TABLENAME,TIME,CRITICALITYLEVEL,OPERATIONID,USERNAME,DESCRIPTION,PROBENAME from " + tableName;
            pstmt = NmsUtil.relapi.getPreparedStatement(sql);
            pstmt.executeUpdate();
            DEVICEMIGRATION.log("data moved to table name = " + tp.currentTable, 3);
        } catch (Exception e) {
            throw e;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rset, pstmt);
        }
        cleanupCurrentTable();
    }

    /**
     * Deletes every row of DeviceMigrationAudit with no filter; moveToArchiveTable calls it once
     * the copy is done, and other callers can call it directly.
     */
    public void cleanupCurrentTable() throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try {
            String sql = "delete from " + tableName;
            pstmt = NmsUtil.relapi.getPreparedStatement(sql);
            pstmt.executeUpdate();
            DEVICEMIGRATION.log("data deleted from " + tableName, 3);
        } catch (Exception e) {
            throw e;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rset, pstmt);
        }
    }
}
