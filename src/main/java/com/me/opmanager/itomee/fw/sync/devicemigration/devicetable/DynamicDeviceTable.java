/*
 * Handles a table whose rows are spread over several physical tables, each covering a time range.
 * The constructor reads the query, time column and time type attributes and runs the query at
 * once, storing each physical table's start and end time. retriveRows works through those tables
 * one at a time, paging in time-column order, and keeps its position in the deviceValues map under
 * Offset, CurrentTableName and CompletedTableNames. insertRows takes a time-ordered batch and, for
 * each table, uses binary search to pick the rows inside that table's range and inserts only
 * those.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationConstants;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationLogs;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The query and insert helpers it calls, such as formRetreiveQuery and insertRowsIntoDB, are
 * inherited through SchemaDeviceTable.
 */
public class DynamicDeviceTable extends SchemaDeviceTable {


    /**
     * Select how getTimeFromRow reads the time column: TIMESTAMP expects java.sql.Timestamp
     * values, LONG_TYPE expects Long values.
     */
    private static final int TIMESTAMP = 0;
    private static final int LONG_TYPE = 1;

    public String getTableNameQuery() {
        return tableNameQuery;
    }

    public void setTableNameQuery(String tableNameQuery) {
        this.tableNameQuery = tableNameQuery;
    }

    public HashMap<String ,HashMap > getDynamictableNames() {
        return dynamictableNames;
    }
    /**
     * From the query attribute; it runs once in loadDynamicTables to list the physical tables and
     * their time ranges.
     */
    private String tableNameQuery = null;
    /**
     * Orders the retrieved rows and places each row in a table's range during insertRows.
     */
    private String timeValColumn = null;
    private int timeValType = TIMESTAMP;

    /**
     * Maps each physical table name to its TableStartTime and TableEndTime as Long values, and
     * stays null when the query returns no rows. HashMap order, not time order, decides which
     * table is retrieved or visited first.
     */
    protected HashMap<String ,HashMap > dynamictableNames = null;

    /**
     * Construction runs a database query, so a rejected or failing query makes the constructor
     * throw.
     */
    public DynamicDeviceTable(Element tableElement) throws Exception{
        super(tableElement);
        // DYNAMIC_TYPE marks the dynamic variant; toString still prints it as 'Schema'.
        tableType = DeviceMigrationConstants.TableTypes.DYNAMIC_TYPE;
        tableNameQuery = tableElement.getAttribute("query");
        timeValColumn = tableElement.getAttribute("timeValColumn");

        // Any value other than "long", in any letter case, keeps TIMESTAMP.
        if (tableElement.getAttribute("timeValType") != null && tableElement.getAttribute("timeValType").equalsIgnoreCase("long")) {
            timeValType = LONG_TYPE;
        }

        loadDynamicTables();
    }

    protected void loadDynamicTables() throws Exception{
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try{
            // The query runs only when APIDBUtil does not flag it; otherwise an exception ends
            // construction.
            if(!APIDBUtil.getInstance().isSelectQueryVulnerable(tableNameQuery.toString())){
                pstmt = NmsUtil.relapi.getPreparedStatement(tableNameQuery.toString());
                rset = pstmt.executeQuery();
                ResultSetMetaData metaData = rset.getMetaData();
                int columnCount =metaData.getColumnCount();
                while(rset.next()){
                        // The map is created on the first row, so an empty result leaves it null,
                        // which retriveRows reads as nothing to retrieve.
                        if (dynamictableNames == null) {
                            dynamictableNames = new HashMap<>();
                        }
                    if(columnCount == 4){
                        // With four columns the first two are joined into the name, e.g. "DATA_"
                        // and "7" give "DATA_7", and columns 3 and 4 are the times. Results with
                        // any other column count add no entries.
                        String tableName = rset.getString(1)+rset.getString(2);
                        HashMap map = new HashMap();
                        map.put("TableStartTime",rset.getLong(3));
                        map.put("TableEndTime",rset.getLong(4));

                        dynamictableNames.put(tableName,map);
                    }else if(columnCount == 3){
                        //Table name in a single column, followed by start and end time
                        String tableName = rset.getString(1);

                        HashMap map = new HashMap();
                        map.put("TableStartTime",rset.getLong(2));
                        map.put("TableEndTime",rset.getLong(3));
                        dynamictableNames.put(tableName,map);
                    }

                }

               }else{
                throw new Exception("Wrong query in DynamicDeviceTable retrieve");
            }


        }catch (Exception e){
            throw e;
        }finally {
            // Runs on success and failure alike.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rset,pstmt);
        }
    }


    /**
     * Retrieves rows from the dynamic tables one table at a time, paging through
     * the current table by offset and skipping tables already completed.
     */
    @Override
    public Object retriveRows(HashMap<String, Object> deviceValues) throws Exception {

        // Each call returns at most limit rows from one physical table; deviceValues carries the
        // position between calls.
        Long limit = DeviceMigrationConstants.DynamicTableSpecialConstants.DYNAMIC_RETRIVE_LIMIT;
        Long offset = (Long)deviceValues.get("Offset");
        if(offset == null){
            offset = 0L;
            deviceValues.put("Offset",offset);
        }
        String currentTableName = (String)deviceValues.get("CurrentTableName");
        Object completedListObj = deviceValues.get("CompletedTableNames");

        if(dynamictableNames == null){
            //No dynamic tables loaded
            return null;
        }

        // With no table in progress, this takes the first table in map order that is not yet in
        // CompletedTableNames.
        if(currentTableName == null ){
            Iterator itr = dynamictableNames.keySet().iterator();
            while(itr.hasNext()){
                String str = (String)itr.next();
                if(completedListObj == null){
                    currentTableName = str;
                    break;
                }else{
                    ArrayList completedList = (ArrayList)completedListObj;
                    if(completedList.contains(str)){
                        continue;
                    }else{
                        currentTableName = str;
                        break;
                    }
                }
            }
        }

        // All tables are completed, which ends retrieval.
        if(currentTableName == null){
            return null;
        }

        DeviceMigrationLogs.getInstance().addDebugLog("Going to execute the queries for the current table "+currentTableName,tableName,DeviceMigrationLogs.RETRIVE,(String)deviceValues.get("username"));
        deviceValues.put("Entity","Dynamic");
        String query = null;
        try{
            // A failure here is logged and this call returns null.
            query  =  formRetreiveQuery(deviceValues,currentTableName);
        }catch (Exception ex){
            DeviceMigrationLogs.getInstance().addLog("No rows present for table "+tableName+"to retrive",tableName,DeviceMigrationLogs.RETRIVE,(String)deviceValues.get("username"));
        }
        if(query ==null){
            return null;
        }
        // MSSQL has no LIMIT, so it pages with OFFSET ... FETCH NEXT; the built query must end
        // with a space before ORDER BY. Rows of one time are ordered by ctid too, so that pages
        // neither repeat nor skip such rows.
        String dbType = PureServerUtils.getDatabaseName();
        if(dbType.equals("MSSQL")){
            query = query + "ORDER BY " + timeValColumn + " OFFSET "+ offset + " ROWS FETCH NEXT " + limit + " ROWS ONLY ";
        }else{
            // With a limit of 1000, offset 2000 reads the 2001st to 3000th rows in time order.
            query = query + "ORDER BY " + timeValColumn + ", ctid OFFSET "+ offset + " LIMIT "+ limit;
        }

        ArrayList rowList = getQueryOutput(query,(String)deviceValues.get("username"));
        // A short page means the table is exhausted: it is added to CompletedTableNames and its
        // position is cleared, so the next call starts a new table at offset 0.
        if (rowList.size() < limit) {
            ArrayList completedList =null;
            if(completedListObj == null){
               completedList =new ArrayList();
            }else{
                completedList = (ArrayList)completedListObj;
            }
            completedList.add(currentTableName);
            deviceValues.put("CompletedTableNames",completedList);
            deviceValues.remove("CurrentTableName");
            deviceValues.remove("Offset");
            if(rowList.size() == 0){
                // An empty page moves straight on to the next table, so the caller gets that
                // table's rows, or null once all tables are done.
                return  retriveRows(deviceValues);
            }
        }else{
            //More data available with current table. Hence no need to iterate further till the entire table is retrived
            deviceValues.put("CurrentTableName",currentTableName);
        }


        return  rowList;
    }
    @Override

    public void insertRows(Object rows, String userName) throws Exception{
        // Expects HashMap rows sorted ascending by the time column, as retriveRows orders them.
        // Each table receives the rows inside its range, and those rows are then dropped from the
        // batch.
        if(rows == null){
            //no rows to insert
            return ;
        }
        ArrayList resultList = (ArrayList)rows;
        if(resultList == null || resultList.isEmpty()){
            DeviceMigrationLogs.getInstance().addLog("No rows present for table "+tableName,tableName,DeviceMigrationLogs.INSERT,userName);
            return;
        }
        // The first row's keys set the insert columns for every row and every table.
        Set keySet =   ((HashMap)resultList.get(0)).keySet();

        // Built once with a placeholder that is filled in per table below.
        String insertQuery = formInsertQuery(keySet,"%%TEMP_TABLE_NAME%%",userName);

        Iterator<String> it = dynamictableNames.keySet().iterator();
        while(it.hasNext()){
            String currentTableName = it.next();
            HashMap table = dynamictableNames.get(currentTableName);
            Long startTime = (Long)table.get("TableStartTime");
            Long endTime = (Long)table.get("TableEndTime");
            // An end time of -1 marks a table that is still open, so the current time is used as
            // its end.
            if(endTime == -1){
                endTime = System.currentTimeMillis();
            }
            int startIndex = -1;
            int endIndex = -1;
            //Get the rows which belonged to this table only
            if(resultList.size() < 1){
                //no rows present to insert
                DeviceMigrationLogs.getInstance().addDebugLog("No rows present. ",tableName,DeviceMigrationLogs.INSERT,userName);
                return ;
            }

            Long fistValTime = getTimeFromRow((HashMap)resultList.get(0));
            Long lastValTime = getTimeFromRow((HashMap)resultList.get(resultList.size()-1));
            // The whole batch is newer than this table's end, so none of its rows belong here.
            if(fistValTime > endTime){
                continue;
            }
            if(fistValTime >= startTime){
                startIndex = 0;
            }else{
                startIndex = findStartIndex(resultList,startTime);
            }
            if(lastValTime <= endTime){
                endIndex = resultList.size()-1;
            }else{
                endIndex =findEndIndex(resultList,endTime);
            }
            // No row falls inside this table's range, e.g. all rows are older than startTime,
            // which makes startIndex -1.
            if(startIndex > endIndex || startIndex < 0 || endIndex >= resultList.size()){
                continue;
            }
            String currentInsertQuery = insertQuery.replace("%%TEMP_TABLE_NAME%%",currentTableName);
            // Copies the inclusive range; times [10,20,30,40] with range 15 to 35 give indexes 1
            // to 2, that is the rows at 20 and 30.
            ArrayList insertList = new ArrayList(resultList.subList(startIndex,endIndex+1));
            insertRowsIntoDB(currentInsertQuery,keySet,insertList,currentTableName,userName);
            if(endIndex + 1 >resultList.size()){
                //End of list
                break;
            }else{
                // Rows already inserted are dropped; the earlier and later rows stay for the other
                // tables, which are not visited in time order.
                ArrayList remainingList = new ArrayList(resultList.subList(0,startIndex));
                remainingList.addAll(resultList.subList(endIndex+1,resultList.size()));
                resultList = remainingList;
            }

        }


    }

    /**
     * Returns the first index whose time is at least startTime, or -1 when all are earlier. For
     * times [10,20,30] and startTime 15: mid 1 (20) moves end to 0, mid 0 (10) moves start to 1,
     * and 1 is returned.
     */
    private int findStartIndex(List resultList, Long startTime) {
        int start = 0;
        int end = resultList.size() - 1;

        while (start <= end) {
            int mid = (start + end) / 2;
            Long time = getTimeFromRow((HashMap) resultList.get(mid));

            if (time < startTime) {
                start = mid + 1;
            } else {
                end = mid - 1;
            }
        }

        // Verify the result
        return start < resultList.size() && getTimeFromRow((HashMap) resultList.get(start)) >= startTime ? start : -1;
    }

    /**
     * Returns the last index whose time is at most endTime, or -1 when all are later. For times
     * [10,20,30] and endTime 25: mid 1 (20) moves start to 2, mid 2 (30) moves end to 1, and 1 is
     * returned.
     */
    private int findEndIndex(List resultList, Long endTime) {
        int start = 0;
        int end = resultList.size() - 1;

        while (start <= end) {
            int mid = (start + end) / 2;
            Long time = getTimeFromRow((HashMap) resultList.get(mid));

            if (time > endTime) {
                end = mid - 1;
            } else {
                start = mid + 1;
            }
        }

        // Verify the result
        return end >= 0 && getTimeFromRow((HashMap) resultList.get(end)) <= endTime ? end : -1;
    }

    /**
     * True when startTime lies in the stored range, both ends inclusive, reading an end of -1 as
     * now; e.g. range 100 to 200 accepts 100 and 200 but not 201.
     */
    private boolean compareTableTimeWithStartTime(HashMap<String,Long> map,long startTime) throws Exception{
        long storedStartTime = map.get("TableStartTime");
        long storedEndTime = map.get("TableEndTime");
        if(storedEndTime == -1){
            storedEndTime = System.currentTimeMillis();
        }
        //Wont handle the case where end time in between range as that sould not be the case
        if(storedStartTime <= startTime && storedEndTime >= startTime){
            return true;
        }
        return false;
    }

    /**
     * Gives the row's time as epoch milliseconds, read from a Timestamp or taken directly as a
     * Long depending on timeValType.
     */
    private Long getTimeFromRow(HashMap<String,Object>row){
        Long startTime=null;
        if(timeValType== TIMESTAMP){
        Timestamp ts = (Timestamp)row.get(timeValColumn);
        startTime = ts.getTime();
        }else{
            startTime = (Long)row.get(timeValColumn);
        }
        return startTime;
    }

}
