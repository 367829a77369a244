/*
 * Loads a list of device-table handlers from an XML description of Table elements and drives
 * device migration through them in three phases: retrieve rows for an entity, convert them with
 * converter values, then insert them. The regular constructors build Mickey, Schema, Threshold and
 * VwEventTemplate tables, which fill a shared DataObject and a map of schema rows carried in an
 * outputValues map under DataObject and SchemaObject. The dynamic constructors build only Dynamic
 * tables, which are read one table and one page at a time through an index cursor. Both insert
 * methods run on a new thread inside a new transaction, so errors there are written to the
 * migration error log rather than thrown to the caller. On a central server, tables marked
 * skipcentral are left out at insertion and at dynamic conversion, and old alert and URL rows of
 * the migrated devices are deleted before inserting.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.DeviceTable;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.DynamicDeviceTable;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.MickeyDeviceTable;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.SchemaDeviceTable;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.StatsDataDynamicDeviceTable;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.ThresholdDeviceTable;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.VwEventMappingDeviceTable;
import com.zoho.mickey.api.CodeBlock;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceTables {

    /**
     * Tables in the order of their Table elements in the XML; the dynamic methods use positions in
     * this list as map keys, so the order must stay stable after construction.
     */
    ArrayList<DeviceTable> deviceTables = new ArrayList();
    /**
     * Index of the dynamic table being read by retriveDynamicRows; a CurrentTable value in
     * deviceValues overrides it at each call.
     */
    private int currentDeviceTable = 0;
    /**
     * Names of tables whose Table element has skipcentral set to true; consulted only when
     * NmsUtil.isCentral holds.
     */
    ArrayList<String> skipCentralList = new ArrayList();

    /**
     * Parses the XML file and normalizes it, merging adjacent text nodes, before building the
     * non-dynamic tables.
     */
    public DeviceTables(String xmlFilePath) throws Exception {
        DocumentBuilder dBuilder = XmlUtil.getSafeDocumentBuilder();
        Document doc = dBuilder.parse(new File(xmlFilePath));
        doc.getDocumentElement().normalize();
        populateDeviceTable(doc);

    }

    public DeviceTables(Document doc) throws Exception {
        populateDeviceTable(doc);

    }

    /**
     * Builds a table object for each Table element whose type is Mickey, Schema, Threshold or
     * VwEventTemplate. Elements of any other type, such as Dynamic, add no table but can still add
     * their name to the skip list. An exception stops the loop and is only printed, so the list
     * keeps whatever was built before it.
     */
    private void populateDeviceTable(Document doc) {
        try {
            NodeList tableList = doc.getElementsByTagName("Table");
            for (int i = 0; i < tableList.getLength(); i++) {
                Element tableElement = (Element) tableList.item(i);
                if (tableElement.getAttribute("type").equals("Mickey")) {
                    deviceTables.add(new MickeyDeviceTable(tableElement));
                } else if (tableElement.getAttribute("type").equals("Schema")) {
                    deviceTables.add(new SchemaDeviceTable(tableElement));
                }else if (tableElement.getAttribute("type").equals("Threshold")) {
                    deviceTables.add(new ThresholdDeviceTable(tableElement));
                }else if (tableElement.getAttribute("type").equals("VwEventTemplate")) {
                    deviceTables.add(new VwEventMappingDeviceTable(tableElement));
                }
                if (!tableElement.getAttribute("skipcentral").isEmpty() && "true".equals(tableElement.getAttribute("skipcentral"))) {
                    skipCentralList.add(tableElement.getAttribute("name"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With dynamic false the file is not read at all and the instance holds no tables.
     */
    public DeviceTables(String xmlFilePath, boolean dynamic) throws Exception {
        if (dynamic) {
            DocumentBuilder dBuilder = XmlUtil.getSafeDocumentBuilder();
            Document doc = dBuilder.parse(new File(xmlFilePath));
            doc.getDocumentElement().normalize();
            populateDeviceDynamicTable(doc);
        }
    }

    public DeviceTables(Document doc, boolean dynamic) throws Exception {
        if (dynamic) {
            populateDeviceDynamicTable(doc);
        }
    }

    /**
     * Only Table elements of type Dynamic are considered; a query attribute of Special routes to
     * loadSpecialTables instead of the generic DynamicDeviceTable. As in populateDeviceTable, an
     * exception is printed and ends loading early.
     */
    private void populateDeviceDynamicTable(Document doc) {
        try {
            NodeList tableList = doc.getElementsByTagName("Table");
            for (int i = 0; i < tableList.getLength(); i++) {
                Element tableElement = (Element) tableList.item(i);
                if (tableElement.getAttribute("type").equals("Dynamic")) {
                    if (tableElement.getAttribute("query").equals("Special")) {
                        loadSpecialTables(tableElement);
                    } else {
                        deviceTables.add(new DynamicDeviceTable(tableElement));
                    }
                    if (!tableElement.getAttribute("skipcentral").isEmpty() && "true".equals(tableElement.getAttribute("skipcentral"))) {
                        skipCentralList.add(tableElement.getAttribute("name"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the STATSDATA name has a special table class; any other Special name adds no table, yet
     * the caller still records its skipcentral flag.
     */
    private void loadSpecialTables(Element tableElement) throws Exception {
        if (tableElement.getAttribute("name").equals("STATSDATA")) {
            deviceTables.add(new StatsDataDynamicDeviceTable(tableElement));
        }
    }

    @Override
    public String toString() {
        // One line per table, using each table's own toString.
        StringBuilder str = new StringBuilder();
        for (DeviceTable table : deviceTables) {
            str.append(table + "\n");
        }
        return str.toString();
    }

    /**
     * Collects rows for the entity in deviceValues from each table that accepts it. outputValues
     * must already hold a DataObject and a schema map; both are filled in place and put back.
     * Tables returning null are skipped, including their pass-through call.
     */
    public HashMap<String, Object> retriveRows(HashMap<String, Object> deviceValues, HashMap<String, Object> outputValues) throws Exception {
        String entity = (String) deviceValues.get("Entity");
        DataObject finalDobj = (DataObject) outputValues.get("DataObject");
        HashMap finalSchemaObj = (HashMap) outputValues.get("SchemaObject");
        for (DeviceTable table : deviceTables) {
            if (table.checkEntity(entity)) {
                Object tableDataObject = table.retriveRows(deviceValues);
                if (tableDataObject == null) {
                    continue;
                }
                // Mickey tables yield a DataObject, Schema tables a list of schema rows
                if (table.getTableType() == DeviceMigrationConstants.TableTypes.MICKEY_TYPE) {
                    finalDobj.append((DataObject) tableDataObject);
                } else if (table.getTableType() == DeviceMigrationConstants.TableTypes.SCHEMA_TYPE) {
                    ArrayList rowList = (ArrayList) tableDataObject;
                    // Rows for the same table name from several tables are merged into one list;
                    // two Schema tables named X returning 2 and 3 rows leave 5 rows under X.
                    ArrayList completeRowList = (ArrayList) finalSchemaObj.get(table.getTableName());
                    if (completeRowList == null) {
                        completeRowList = rowList;
                    } else {
                        completeRowList.addAll(rowList);
                    }
                    finalSchemaObj.put(table.getTableName(), completeRowList);
                }
                // Called for each table that returned rows, whatever its type, after its rows are
                // merged.
                table.sendRetrievePassThroughData(tableDataObject, deviceValues);
            }
        }
        outputValues.put("DataObject", finalDobj);
        outputValues.put("SchemaObject", finalSchemaObj);
        return outputValues;
    }

    /**
     * Each table's output becomes the next table's input, so tables convert in XML order and a
     * later table sees earlier conversions. Mickey tables transform the DataObject; every other
     * type transforms the schema map.
     */
    public HashMap<String, Object> convertRows(HashMap<String, Object> outputValues, HashMap<String, Object> converterValues) throws Exception {
        DataObject oldDobj = (DataObject) outputValues.get("DataObject");
        HashMap oldSchemaObj = (HashMap) outputValues.get("SchemaObject");
        for (DeviceTable table : deviceTables) {
            if (table.getTableType() == DeviceMigrationConstants.TableTypes.MICKEY_TYPE) {
                oldDobj = (DataObject) table.convertRows(oldDobj, converterValues);
            } else {
                oldSchemaObj = (HashMap) table.convertRows(oldSchemaObj, converterValues);
            }
        }
        outputValues.put("DataObject", oldDobj);
        outputValues.put("SchemaObject", oldSchemaObj);
        return outputValues;
    }

    /**
     * Returns as soon as the worker thread starts. The map must hold DataObjectValue (the output
     * of convertRows) and ConverterValues with username, and on central also DeviceValues with a
     * NAME list; the DataObject is cast to WritableDataObject.
     */
    public void insertRows(HashMap<String, Object> map) throws Exception {
        new Thread(() -> {
            HashMap<String, Object> outputValues = (HashMap<String, Object>) map.get("DataObjectValue");
            HashMap converterValues = (HashMap) map.get("ConverterValues");
            String userName = (String) converterValues.get("username");
            WritableDataObject finalDobj = (WritableDataObject) outputValues.get("DataObject");
            HashMap finalSchemaObj = (HashMap) outputValues.get("SchemaObject");
            // The handler receives the whole map and is attached to the transaction block below.
            Supplier<CodeBlock.Handler> handler = () -> new DeviceTablesInsertionHandler(map);
            try {
                CodeBlock cb = CodeBlock.newBlock().withNewTransaction();
                cb.addHandler(handler).execute(() -> {
                    // Central-only cleanup runs first inside the same block: managed object ids
                    // from MOIDMap are inserted, then Alert rows and URL objects whose source or
                    // parent is one of the device names are removed.
                    if (NmsUtil.isCentral) {
                        processManagedObjectID((HashMap) converterValues.get("MOIDMap"), userName);
                        HashMap devicevalues = (HashMap) map.get("DeviceValues");
                        ArrayList nameList = (ArrayList) devicevalues.get("NAME");
                        deleteAlertTables(nameList, userName);
                        deleteUrlTables(nameList, userName);
                    }
                    // Common polled-data ids are registered before any table rows are written.
                    HashMap idMap = (HashMap) converterValues.get("COMMONPOLLIDMap");
                    if (idMap != null) {
                        convertCommonPolledDataID(idMap);
                    }
                    for (DeviceTable table : deviceTables) {
                        // On central, tables in the skip list have their rows removed from the
                        // combined DataObject, so DataAccess.add never writes them. Schema tables
                        // write their own rows here, and Mickey rows go out together through
                        // DataAccess.add.
                        if (NmsUtil.isCentral && skipCentralList.contains(table.getTableName())) {
                            finalDobj.deleteRows(table.getTableName(), (Criteria) null);
                        } else {
                            if (table.getTableType() == DeviceMigrationConstants.TableTypes.SCHEMA_TYPE) {
                                table.insertRows(finalSchemaObj, userName);
                            }
                        }
                    }

                    // Writes all remaining Mickey rows in one call, after skipped tables were
                    // removed and schema tables wrote their own rows.
                    DataAccess.add(finalDobj);
                    DeviceMigrationLogs.getInstance().addLog("Bulk insert completed. Rows inserted: " + finalDobj.getTableNames(), "MICKEYTABLES", DeviceMigrationLogs.INSERT, userName);
                    // Runs after the bulk insert, still inside the block.
                    updateEventTable();
                });
            } catch (Exception ex) {
                // Any failure inside the block ends here and is only logged under the given user.
                DeviceMigrationLogs.getInstance().addErrorLog("Problem in inserting data ", ex, "INSERT", DeviceMigrationLogs.INSERT, userName);
            }
        }).start();
    }

    /**
     * Deletes URL objects whose parent is one of the device names. The JDBC delete of UrlObject
     * rows must come before the DataAccess delete of ManagedObject rows, since its subquery finds
     * the URL names through ManagedObject.
     */
    private void deleteUrlTables(ArrayList nameList, String userName) throws Exception {
        String query = "delete from UrlObject where NAME in(Select name from ManagedObject where TYPE = 'URL' and PARENTKEY in (";
        String queryAppend = null;
        Iterator itr = nameList.iterator();
        // Builds one placeholder per name; for three names queryAppend becomes ?,?,? and the
        // statement ends with IN (?,?,?)).
        if (itr.hasNext()) {
            queryAppend = "?";
            itr.next();
        }
        while (itr.hasNext()) {
            queryAppend = queryAppend + ",?";
            itr.next();
        }
        PreparedStatement pstmt = null;
        Connection conn = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            pstmt = conn.prepareStatement(query + queryAppend + "))");
            int i = 1;
            for (Object val : nameList) {
                pstmt.setObject(i++, val);
            }
            pstmt.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (conn != null) {
                conn.close();
            }
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, pstmt);
        }
        DataAccess.delete(new Criteria(new Column("ManagedObject", "PARENTKEY"), nameList.toArray(), QueryConstants.IN).and(new Criteria(new Column("ManagedObject", "TYPE"), new String[]{"URL"}, QueryConstants.IN)));
        DeviceMigrationLogs.getInstance().addLog("URL tables delete for " + nameList, "URL", DeviceMigrationLogs.INSERT, userName);
    }

    /**
     * Removes each Alert row whose SOURCE is one of the device names.
     */
    private void deleteAlertTables(ArrayList nameList, String userName) throws Exception {
        DataAccess.delete(new Criteria(new Column("Alert", "SOURCE"), nameList.toArray(), QueryConstants.IN));
        DeviceMigrationLogs.getInstance().addLog("Alert tables delete for " + nameList, "Alert", DeviceMigrationLogs.INSERT, userName);
    }

    /**
     * Registers common polled-data ids from idMap, which maps an old id to its new id. Old ids
     * found in COMMONPOLLEDDATAID are renumbered to their new value and removed from idMap, and
     * the new ids left in idMap are inserted. idMap is modified in place, and an empty map returns
     * before any query.
     */
    public void convertCommonPolledDataID(HashMap idMap) throws Exception {
        String query = "select COMMONPOLLID from COMMONPOLLEDDATAID where COMMONPOLLID in(";
        String updateQuery = "update COMMONPOLLEDDATAID set COMMONPOLLID = ? where COMMONPOLLID =?";
        String insertQuery = "insert into COMMONPOLLEDDATAID values(?)";
        if (idMap == null) {
            return;
        }
        Set keySet = idMap.keySet();
        Iterator itr = keySet.iterator();
        String queryAppend = null;
        ArrayList<Long> valueList = new ArrayList();
        HashMap<Long, Long> updateValueList = new HashMap<Long, Long>();
        // Collects the old ids (the keys), with one placeholder each for the IN list.
        if (itr.hasNext()) {
            queryAppend = "?";
            valueList.add((Long) itr.next());
        }
        while (itr.hasNext()) {
            queryAppend = queryAppend + ",?";
            valueList.add((Long) itr.next());
        }
        if (queryAppend == null) {
            return;
        }
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        Connection conn = null;
        Long initialValue = 0L;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            pstmt = conn.prepareStatement(query + queryAppend + ")");
            int i = 1;
            for (Long val : valueList) {
                pstmt.setObject(i++, val);
            }

            rset = pstmt.executeQuery();
            while (rset.next()) {
                long id = rset.getLong(1);
                // Ids that already exist move from idMap (keyed by Long) into updateValueList,
                // and whatever is left in idMap is inserted as new rows later on.
                updateValueList.put(id, (Long) idMap.remove(id));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (conn != null) {
                conn.close();
            }
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rset, pstmt);
        }
        // Ids that already exist are renumbered in place to their mapped value. For example, with
        // the map {5->105, 7->107} and only 5 present, row 5 becomes 105 and 107 is inserted.
        if (!updateValueList.isEmpty()) {
            try {
                conn = RelationalAPI.getInstance().getConnection();
                pstmt = conn.prepareStatement(updateQuery);
                Iterator<Long> itr1 = updateValueList.keySet().iterator();
                while (itr1.hasNext()) {
                    Long key = itr1.next();
                    pstmt.setObject(1, updateValueList.get(key));
                    pstmt.setObject(2, key);
                    pstmt.addBatch();
                }
                pstmt.executeBatch();
            } catch (Exception e) {
                throw e;
            } finally {
                if (conn != null) {
                    conn.close();
                }
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, pstmt);
            }
        }
        // Inserts the new ids still in idMap; if every old id already existed, the batch holds no
        // statements.
        try {
            conn = RelationalAPI.getInstance().getConnection();
            pstmt = conn.prepareStatement(insertQuery);
            Iterator itr2 = idMap.values().iterator();
            while (itr2.hasNext()) {
                Long value = (Long) itr2.next();
                pstmt.setObject(1, value);
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        } catch (Exception e) {
            throw e;
        } finally {
            if (conn != null) {
                conn.close();
            }
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, pstmt);
        }
    }

    /**
     * Inserts each value of idMap, the new managed object ids, as a row of MANAGEDOBJECTID in one
     * batch; the keys are not used.
     */
    public void processManagedObjectID(HashMap idMap, String userName) throws Exception {
        String insertQuery = "insert into MANAGEDOBJECTID values(?)";
        PreparedStatement pstmt = null;
        Connection conn = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            pstmt = conn.prepareStatement(insertQuery);
            Iterator itr = idMap.values().iterator();
            while (itr.hasNext()) {
                Long value = (Long) itr.next();
                pstmt.setObject(1, value);
                pstmt.addBatch();
            }
            int[] insertedCounts = pstmt.executeBatch();
            DeviceMigrationLogs.getInstance().addLog("Bulk insert completed for MANAGEDOBJECTID. Rows inserted: " + insertedCounts[0], "MANAGEDOBJECTID", DeviceMigrationLogs.INSERT, userName);
        } catch (Exception e) {
            throw e;
        } finally {
            if (conn != null) {
                conn.close();
            }
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, pstmt);
        }
    }

    /**
     * Finds the archive table that currently holds events, which is the MetaTable row for Event
     * whose ENDTIME is -1. It then gives that table's row with the largest ID a new ID from the
     * event manager's sequence counter. If no such MetaTable row exists, nothing is updated.
     */
    public void updateEventTable() throws Exception {
        String archiveTableName = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        Connection conn = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            pstmt = conn.prepareStatement("Select ARCHIVETABLENAME from MetaTable where LOOKUPTABLENAME = 'Event' and ENDTIME = -1");
            rset = pstmt.executeQuery();
            if (rset.next()) {
                archiveTableName = rset.getString(1);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (conn != null) {
                conn.close();
            }
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rset, pstmt);
        }
        if (archiveTableName == null) {
            return;
        }
        try {
            conn = RelationalAPI.getInstance().getConnection();
            // incrementAndGet advances the shared counter once per call, and the resulting value
            // is written directly into the SQL text.
            pstmt = conn.prepareStatement("update " + archiveTableName + " set ID = " + EventMgr.emgr.seqNum.incrementAndGet() + " where ID = (Select max(ID) from " + archiveTableName + ")");
            pstmt.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (conn != null) {
                conn.close();
            }
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, pstmt);
        }
    }

    /**
     * Returns one page of rows from the current dynamic table, keyed under DynamicObject by that
     * table's index. When the table returns null, the cursor moves to the next table and the
     * method calls itself; past the last table it returns only DynamicTableStatus completed. The
     * caller must pass the same deviceValues back on each call, since CurrentTable and Offset in
     * it carry the position.
     */
    public HashMap<String, Object> retriveDynamicRows(HashMap<String, Object> deviceValues) throws Exception {
        HashMap<String, Object> outputValues = new HashMap();
        Integer current = (Integer) deviceValues.get("CurrentTable");
        if (current != null) {
            currentDeviceTable = current;
        }
        deviceValues.put("CurrentTable", currentDeviceTable);
        DeviceTable table = getCurrentDeviceTable();
        HashMap finalDynamicObj = new HashMap();
        ArrayList tableDataObject = (ArrayList) table.retriveRows(deviceValues);
        // Trace with three tables and CurrentTable 1: table 1 returns null, the cursor becomes 2,
        // CurrentTable is set to 2 and the field reset to 0, then the recursive call reads 2 back
        // from deviceValues. From CurrentTable 2 the cursor becomes 3, no table exists, and
        // completed is returned.
        if (tableDataObject == null) {
            table = getNextDeviceTable();
            deviceValues.put("CurrentTable", currentDeviceTable);
            currentDeviceTable = 0;
            if (table == null) {
                outputValues.put("DynamicTableStatus", "completed");
                return outputValues;
            }
            return retriveDynamicRows(deviceValues);
        }
        finalDynamicObj.put(currentDeviceTable, tableDataObject);
        outputValues.put("DynamicObject", finalDynamicObj);
        // Offset advances by DYNAMIC_RETRIVE_LIMIT only when the caller supplied one, so the next
        // call reads the following page of the same table.
        Long offset = (Long) deviceValues.get("Offset");
        if (offset != null) {
            deviceValues.put("Offset", offset + DeviceMigrationConstants.DynamicTableSpecialConstants.DYNAMIC_RETRIVE_LIMIT);
        }
        return outputValues;
    }

    /**
     * Converts each table's rows separately: the rows are wrapped in a map under the table name,
     * as convertRows expects, then unwrapped and stored back under the same index. On central,
     * skipped tables keep their rows unconverted.
     */
    public HashMap<String, Object> convertDynamicRows(HashMap<String, Object> outputValues, HashMap<String, Object> converterValues) throws Exception {
        HashMap oldSchemaObj = (HashMap) outputValues.get("DynamicObject");
        for (int currentDeviceTable : (Set<Integer>) oldSchemaObj.keySet()) {
            DeviceTable table = deviceTables.get(currentDeviceTable);
            if (NmsUtil.isCentral && skipCentralList.contains(table.getTableName())) {
                continue;
            }
            HashMap dynamicRowMap = new HashMap();
            dynamicRowMap.put(table.getTableName(), oldSchemaObj.get(currentDeviceTable));
            dynamicRowMap = (HashMap) table.convertRows(dynamicRowMap, converterValues);
            oldSchemaObj.put(currentDeviceTable, dynamicRowMap.get(table.getTableName()));
        }
        outputValues.put("DynamicObject", oldSchemaObj);
        return outputValues;
    }

    /**
     * Writes each table's rows on a new thread in one new transaction and returns at once; on
     * central, skipped tables are not written, and failures are only logged.
     */
    public void insertDynamicRows(HashMap<String, Object> outputValues, HashMap<String, Object> converterValues) throws Exception {
        String userName = (String) converterValues.get("username");
        HashMap oldSchemaObj = (HashMap) outputValues.get("DynamicObject");
        new Thread(() -> {
            try {
                CodeBlock cb = CodeBlock.newBlock().withNewTransaction();
                cb.execute(() -> {
                    for (int currentDeviceTable : (Set<Integer>) oldSchemaObj.keySet()) {
                        DeviceTable table = deviceTables.get(currentDeviceTable);
                        if (NmsUtil.isCentral && skipCentralList.contains(table.getTableName())) {
                            continue;
                        }
                        table.insertRows(oldSchemaObj.get(currentDeviceTable), userName);
                    }
                });
            } catch (Exception ex) {
                DeviceMigrationLogs.getInstance().addErrorLog("Problem in inserting data ", ex, "INSERT", DeviceMigrationLogs.INSERT, userName);
            }
        }).start();
    }

    /**
     * Advances the cursor before the size check, so after the last table the cursor is left one
     * past the end.
     */
    private DeviceTable getNextDeviceTable() {
        if (deviceTables.size() > ++currentDeviceTable) {
            return deviceTables.get(currentDeviceTable);
        }
        return null;
    }

    /**
     * Throws IndexOutOfBoundsException when the cursor is beyond the list, for example when the
     * instance holds no tables.
     */
    private DeviceTable getCurrentDeviceTable() {
        return deviceTables.get(currentDeviceTable);
    }
}
