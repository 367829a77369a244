/*
 * Handles one schema-type device table during migration. Rows are read with a plain SQL select
 * built from the entity's retrieve rules, rewritten row by row, and written back with one batched
 * insert. retriveRows builds its WHERE clause from lists held in the shared deviceValues map and
 * returns each row as a column-name-to-value map. sendRetrievePassThroughData copies chosen
 * columns of those rows back into deviceValues as lists, the form formRetreiveQuery reads for IN
 * criteria. convertRows and insertRows work on a map keyed by table name, and the insert takes its
 * column set from the first row, so every row should carry the same keys.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationConstants;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationLogs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.postgresql.util.PGobject;
import org.w3c.dom.Element;

public class SchemaDeviceTable extends DeviceTable {

	public SchemaDeviceTable(Element tableElement) throws Exception {
		super(tableElement);
		// Set after the base constructor has read tableElement, so instances are marked as
		// schema-type tables.
		tableType = DeviceMigrationConstants.TableTypes.SCHEMA_TYPE;
	}


	/**
	 * Wraps each row of this table in MickeyOrMap, passes it through convertRow, drops rows whose
	 * delete flag is set and puts the surviving list back under tableName. The same map is
	 * returned, untouched, when running on the central server without convertInCentral or when the
	 * map has no entry for this table.
	 */
	public Object convertRows(Object obj, HashMap<String, Object> converterValues) throws Exception {
    
		HashMap dobj = (HashMap) obj;
		ArrayList rows = (ArrayList) dobj.get(tableName);
		ArrayList newRows = new ArrayList();
		if (NmsUtil.isCentral && !convertInCentral) {
            return dobj;
        }
		if (rows == null) {
			return dobj;
		}
		DeviceMigrationLogs.getInstance().addDebugLog("Converting rows " + tableName, tableName, DeviceMigrationLogs.CONVERT, (String) converterValues.get("username"));
		for (int i = 0; i < rows.size(); i++) {
			HashMap row = (HashMap) rows.get(i);
			// The column names are taken before conversion, so convertRow sees the row's original
			// key set.
			ArrayList colNameList = new ArrayList<String>(row.keySet());
			MickeyOrMap mprow = new MickeyOrMap(row, tableName);
			mprow = convertRow(mprow, converterValues, colNameList);

			// Flagged rows never reach newRows, so 5 rows with 2 flagged leave a list of 3.
			if (mprow.isDeleteRowSet()) {
				DeviceMigrationLogs.getInstance().addDebugLog("Row skipped " + mprow, tableName, DeviceMigrationLogs.CONVERT, (String) converterValues.get("username"));
				continue;
			}
			newRows.add(mprow.getValue());
		}
		dobj.put(tableName, newRows);
		return dobj;
	}

	/**
	 * A null query means a referenced device value was missing or empty; null is returned so the
	 * caller has nothing to fetch, otherwise a list of row maps.
	 */
	public Object retriveRows(HashMap<String, Object> deviceValues) throws Exception {
		String query = formRetreiveQuery(deviceValues, tableName);
		if (query == null) {
			return null;
		}
		DeviceMigrationLogs.getInstance().addDebugLog("Final query for retrive is " + query, tableName, DeviceMigrationLogs.RETRIVE,(String) deviceValues.get("username"));
		return getQueryOutput(query, (String) deviceValues.get("username"));
	}

	/**
	 * Builds "Select * from T WHERE c1 IN (...) AND c2 = v". Each retrieve entry either has
	 * "value", a key into deviceValues whose list becomes a quoted IN list, or "actualvalue", used
	 * as given. Any missing or empty value makes the whole method return null, and an entity with
	 * no entries throws.
	 */
	protected String formRetreiveQuery(HashMap<String, Object> deviceValues, String currenttableName) throws Exception {
		String entity = (String) deviceValues.get("Entity");
		DeviceTable.Retrive r = getRetriveForEntity(entity);
		StringBuilder query = new StringBuilder("Select * from " + currenttableName);
		ArrayList<String> criteria = new ArrayList<>();
		for (HashMap<String, String> map : r.getRetriveList()) {
			String name = map.get("name");
			StringBuilder tempCrit = new StringBuilder();
			if (map.containsKey("value")) {
				DeviceMigrationLogs.getInstance().addDebugLog("deviceValues " + deviceValues + "map.get(value) " + map.get("value") + "  " + deviceValues.get(map.get("value")), tableName, DeviceMigrationLogs.RETRIVE,(String) deviceValues.get("username"));
				Object deviceVal = deviceValues.get(map.get("value"));
				if(deviceVal == null){
					return null;
				}
				// The clone lets remove(0) below consume values without shrinking the list stored
				// in deviceValues, which other tables may still read.
				ArrayList value = (ArrayList) ((ArrayList) deviceVal).clone();
				if (value == null || value.isEmpty()) {
					return null;
				}
				// quoted values are escaped so a value containing ' cannot break out of the literal
				tempCrit.append(name + " IN (");
				// The first value is written without a leading comma and the rest with one, so
				// ["7","9"] gives "NAME IN ('7','9')".
				if (!value.isEmpty()) {
					tempCrit.append("'" + String.valueOf(value.remove(0)).replace("'", "''") + "'");
				}
				for (Object val : value) {
					tempCrit.append(",'" + String.valueOf(val).replace("'", "''") + "'");
				}
				tempCrit.append(")");
			} else {
				String value = map.get("actualvalue");
				if (value == null || value.equals("")) {
					return null;
				}
				// The actualvalue text is inserted unquoted, so it must already be a valid SQL
				// literal, e.g. "TYPE = 3".
				tempCrit = new StringBuilder(name + " = " + value);
			}
			DeviceMigrationLogs.getInstance().addDebugLog("Criteria = " + tempCrit, tableName, DeviceMigrationLogs.RETRIVE, (String) deviceValues.get("username"));
			criteria.add(tempCrit.toString());
		}
		// The first criterion opens the WHERE clause and each later one is joined with AND.
		if (!criteria.isEmpty()) {
			query.append(" WHERE " + criteria.remove(0));
			for (String crit : criteria) {
				query.append(" AND " + crit);
			}
		} else {
			// An entity with no retrieve entries would yield a select of the whole table, so it
			// fails instead.
			throw new Exception("Crteria is missing");
		}
		return query.toString();
	}

	/**
	 * Returns one map per result row, keyed by upper-cased column name; an empty list when nothing
	 * matches. Result set and statement are closed in finally whether or not the read fails.
	 */
	protected ArrayList getQueryOutput(String query, String userName) throws Exception {
		DeviceMigrationLogs.getInstance().addDebugLog("Going to execute the query  = " + query, tableName, DeviceMigrationLogs.RETRIVE, userName);
		ArrayList<HashMap<String, Object>> resultList = new ArrayList<>();
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		try {
			pstmt = NmsUtil.relapi.getPreparedStatement(query);
			rset = pstmt.executeQuery();
			ResultSetMetaData metaData = rset.getMetaData();
			int columnCount = metaData.getColumnCount();

			while (rset.next()) {
				HashMap<String, Object> row = new HashMap<>();
				for (int i = 1; i <= columnCount; i++) {
					// Upper-casing makes the keys independent of the case the driver reports
					// column names in.
					String columnName = metaData.getColumnName(i).toUpperCase();
					Object columnValue = rset.getObject(i);
					// Only exact PGobject instances of type citext are unwrapped to their string
					// value; other PGobject types stay as PGobject.
					if ((columnValue != null) && ((columnValue.getClass()).equals(Class.forName("org.postgresql.util.PGobject")))) {
						PGobject pgob = (PGobject) columnValue;
						if ("citext".equals(pgob.getType())) {
							columnValue = pgob.getValue();
						}
					}
					row.put(columnName, columnValue);
				}
				resultList.add(row);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rset, pstmt);
		}
		return resultList;
	}

	/**
	 * For each passThrough group and each entry in it, collects that entry's column from every
	 * retrieved row, adds the optional prefix and suffix, and stores the list in deviceValues
	 * under "group.entryName", replacing any earlier list. A row with column value 12, prefix "D"
	 * and suffix "x" contributes "D12x".
	 */
	public void sendRetrievePassThroughData(Object tableObject, HashMap<String, Object> deviceValues) throws Exception {
		ArrayList tableDataObject = (ArrayList) tableObject;
		Iterator<String> itr = passThrough.keySet().iterator();
		while (itr.hasNext()) {
			String name = itr.next();
			ArrayList<PassThroughValue> passValues = passThrough.get(name);
			Iterator<PassThroughValue> it = passValues.iterator();
			while (it.hasNext()) {
				PassThroughValue pass = it.next();
				ArrayList values = new ArrayList<>();
				Iterator<HashMap> rowitr = tableDataObject.iterator();
				while(rowitr.hasNext()){
					HashMap row = rowitr.next();
					// Concatenating with "" turns a missing or null column into the text "null".
					String value = row.get(pass.getValue()) + "";
					if(pass.getPreAppend() != null){
						value = pass.getPreAppend() + value;
					}
					if(pass.getPostAppend() != null){
						value = value + pass.getPostAppend();
					}
					values.add(value);
				}
				
				deviceValues.put(name + "." + pass.getName(), values);
				DeviceMigrationLogs.getInstance().addDebugLog("map.get(value) " + values, tableName, DeviceMigrationLogs.RETRIVE, (String) deviceValues.get("username"));
			}
		}
	}

	/**
	 * The same key Set is handed to both query building and binding, so the placeholder order
	 * matches the bound values. An absent or empty row list is only logged.
	 */
	public void insertRows(Object obj, String userName) throws Exception {
		HashMap<String, Object> dataObject = (HashMap) obj;
		ArrayList resultList = ((ArrayList) dataObject.get(tableName));
		if (resultList != null && !resultList.isEmpty()) {
			Set keySet = ((HashMap) resultList.get(0)).keySet();
			String insertQuery = formInsertQuery(keySet, tableName, userName);
			insertRowsIntoDB(insertQuery, keySet, resultList, tableName, userName);
		} else {
			DeviceMigrationLogs.getInstance().addLog("No rows present for table " + tableName, tableName, DeviceMigrationLogs.INSERT, userName);
		}
	}

	/**
	 * For keys A and B produces "INSERT INTO T (A,B) VALUES (?,?)", trimming the trailing comma
	 * from each part.
	 */
	protected String formInsertQuery(Set<String> keySet, String currentTableName, String userName) {
		DeviceMigrationLogs.getInstance().addDebugLog("Forming insert query for table " + currentTableName + " keySet " + keySet, currentTableName, DeviceMigrationLogs.INSERT, userName);
		StringBuilder queryBuilder = new StringBuilder("INSERT INTO " + currentTableName + " (");
		StringBuilder valuesBuilder = new StringBuilder(") VALUES (");
		for (String columnName : keySet) {
			queryBuilder.append(columnName).append(",");
			valuesBuilder.append("?,");
		}
		queryBuilder.delete(queryBuilder.length() - 1, queryBuilder.length());
		valuesBuilder.delete(valuesBuilder.length() - 1, valuesBuilder.length());
		queryBuilder.append(valuesBuilder).append(")");
		String query = queryBuilder.toString();
		DeviceMigrationLogs.getInstance().addDebugLog("Final insert query is " + query, currentTableName, DeviceMigrationLogs.INSERT, userName);
		return query;
	}

	/**
	 * Runs every row as one batch on one prepared statement. With conflict columns configured,
	 * MSSQL wraps the insert in "IF NOT EXISTS (SELECT 1 FROM T WHERE K1 =? AND K2 =? ) BEGIN ...
	 * END", while other databases append ON CONFLICT (K1,K2) DO NOTHING. Failures are logged and
	 * rethrown, and the connection is closed in finally.
	 */
	protected void insertRowsIntoDB(String query, Set keySet, ArrayList resultList, String currentTableName, String userName) throws Exception {
		PreparedStatement pstmt = null;
		Connection conn = null;

		try {
			conn = RelationalAPI.getInstance().getConnection();
			if(!conflict.isEmpty()){
				String dbType = PureServerUtils.getDatabaseName();
				Iterator<String> itr = conflict.iterator();
				if(dbType.equals("MSSQL")){
					StringBuffer conflictquery =new StringBuffer();
					conflictquery.append("IF NOT EXISTS (SELECT 1 FROM "+currentTableName+" WHERE");
					StringBuffer conflictappends = new StringBuffer();
					while(itr.hasNext()){
					conflictappends.append(" "+itr.next()+" =? AND");
					}
					// Removes the final "AND", so " K1 =? AND K2 =? AND" becomes " K1 =? AND K2 =?
					// ".
					conflictappends.delete(conflictappends.length() - 3, conflictappends.length());
					conflictquery.append(conflictappends.toString()+") BEGIN ");
					query =conflictquery.toString() + query+" END";	
				}else{
					StringBuffer conflictColumns = new StringBuffer();
					while(itr.hasNext()){
						conflictColumns.append(itr.next()+",");
					}
					// Drops the trailing comma, turning "K1,K2," into "K1,K2".
					conflictColumns.delete(conflictColumns.length() - 1, conflictColumns.length());
					query +="ON CONFLICT ("+conflictColumns.toString()+") DO NOTHING";
				}	
			}

			pstmt = conn.prepareStatement(query);

			for (int rowStartValue = 0; rowStartValue < resultList.size(); rowStartValue++) {
				HashMap<String, Object> row = (HashMap) resultList.get(rowStartValue);

				int parameterIndex = 1;
				// On MSSQL the IF NOT EXISTS placeholders come first in the text, so the conflict
				// column values must be bound before the insert values; the ON CONFLICT form adds
				// no placeholders.
				if(!conflict.isEmpty()){
					String dbType = PureServerUtils.getDatabaseName();
					if(dbType.equals("MSSQL")){	
						Iterator<String> itr = conflict.iterator();
						while(itr.hasNext()){
							pstmt.setObject(parameterIndex++, row.get(itr.next()));	
						}
					}
				}
				// Iterates the same keySet as formInsertQuery, so each value lands in its own
				// column's placeholder.
				for (Object value : keySet) {
					pstmt.setObject(parameterIndex++, row.get(value));
				}
				pstmt.addBatch();
			}

			int[] insertedCounts = pstmt.executeBatch();
			// The array has one entry per batched row, so this count equals the number of rows
			// submitted.
			DeviceMigrationLogs.getInstance().addLog("Bulk insert completed. Rows inserted: " + insertedCounts.length, currentTableName, DeviceMigrationLogs.INSERT, userName);

		} catch (Exception e) {
			DeviceMigrationLogs.getInstance().addErrorLog("Bulk insert failed for table " + currentTableName, e, currentTableName, DeviceMigrationLogs.INSERT, userName);
			throw e;
		} finally {
			if (conn != null) {
				conn.close();
			}
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, pstmt);
		}
	}

}
