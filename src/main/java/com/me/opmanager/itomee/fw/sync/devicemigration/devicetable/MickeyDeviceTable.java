/*
 * Converts, retrieves and collects values from one table's rows held in persistence DataObjects
 * during device migration. retriveRows builds an AND of IN and EQUAL criteria from the table's
 * retrieve rules for an entity and fetches the matching rows. sendRetrievePassThroughData turns
 * chosen column values of fetched rows into string lists in the shared deviceValues map.
 * convertRows wraps each row as a MickeyOrMap, passes it through convertRow, and replaces the
 * table's rows with those not marked for deletion.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationLogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;

public class MickeyDeviceTable extends DeviceTable {
	public MickeyDeviceTable(Element table) throws Exception {
		super(table);
	}

	/**
	 * Returns the same DataObject it was given, with the rows of tableName replaced in place.
	 */
	public Object convertRows(Object obj, HashMap<String, Object> converterValues) throws Exception {
		DataObject dobj = (DataObject) obj, newdobj = new WritableDataObject();

		// On the central server the rows are returned unchanged unless convertInCentral is set.
		if (NmsUtil.isCentral && convertInCentral == false) {
			return dobj;
		}
		if (dobj.containsTable(tableName) == false) {
			return dobj;
		}
		Iterator itr = dobj.getRows(tableName);
		DeviceMigrationLogs.getInstance().addDebugLog("Converting rows " + tableName, tableName, DeviceMigrationLogs.CONVERT, (String) converterValues.get("username"));

		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			// A shallow copy of the row's column names, so convertRow gets its own list rather
			// than the row's.
			ArrayList colNameList = (ArrayList) ((ArrayList) row.getColumns()).clone();
			MickeyOrMap mprow = new MickeyOrMap(row, tableName);
			mprow = convertRow(mprow, converterValues, colNameList);

			// Rows that convertRow flagged with setDeleteRow(true) are left out of the result.
			if (!mprow.isDeleteRowSet()) {
				newdobj.addRow((Row) mprow.getValue());
			} else {
				DeviceMigrationLogs.getInstance().addDebugLog("Row skipped " + mprow, tableName, DeviceMigrationLogs.CONVERT, (String) converterValues.get("username"));
			}
		}
		// Removing every original row of the table before appending the converted copies keeps the
		// table from holding both versions of a row.
		dobj.deleteRowsIgnoreFK(tableName, (Criteria) null);
		dobj.append(newdobj);
		return dobj;
	}

	/**
	 * Criteria from each retrieve rule are joined with AND. If any rule's value is missing or
	 * empty, null is returned and no query runs. Example: rules {name=A, value=ids} and {name=B,
	 * actualvalue=x}, with ids=[1,2] in deviceValues, give A IN (1,2) AND B = x.
	 */
	public Object retriveRows(HashMap<String, Object> deviceValues) throws Exception {
		String entity = (String) deviceValues.get("Entity");
		Retrive r = getRetriveForEntity(entity);
		DeviceMigrationLogs.getInstance().addLog("going to retrieve rows tableName " + tableName + " deviceValues" + deviceValues + " retrive" + r + " entity=" + entity, tableName, DeviceMigrationLogs.RETRIVE, (String) deviceValues.get("username"));

		SelectQuery sq = new SelectQueryImpl(new Table(tableName));
		sq.addSelectColumn(new Column(tableName, "*"));
		Criteria crt = null;

		for (HashMap<String, String> map : r.getRetriveList()) {
			String name = map.get("name");
			Criteria tempCrt = null;

			// A value entry names a key in deviceValues whose list is looked up, while an
			// actualvalue entry holds the literal itself.
			if (map.containsKey("value")) {
				DeviceMigrationLogs.getInstance().addDebugLog("map.get(value) " + map.get("value") + "  " + deviceValues.get(map.get("value")), tableName, DeviceMigrationLogs.RETRIVE, (String) deviceValues.get("username"));
				ArrayList value = (ArrayList) deviceValues.get(map.get("value"));

				if (value == null || value.isEmpty()) {
					return null;
				}
				// IN matches the column against any value in the list.
				tempCrt = new Criteria(new Column(tableName, name), value.toArray(), QueryConstants.IN);
			} else {
				String value = map.get("actualvalue");

				if (value == null || value.equals("")) {
					return null;
				}
				// EQUAL compares the column against the single literal value.
				tempCrt = new Criteria(new Column(tableName, name), value, QueryConstants.EQUAL);
			}
			if (crt == null) {
				crt = tempCrt;
			} else {
				crt = crt.and(tempCrt);
			}
		}
		sq.setCriteria(crt);
		String queryStr = RelationalAPI.getInstance().getSelectSQL(sq);
		DeviceMigrationLogs.getInstance().addDebugLog("going to retrieve rows query" + queryStr, tableName, DeviceMigrationLogs.RETRIVE, (String) deviceValues.get("username"));
		return DataAccess.get(sq);
	}

	public void insertRows(Object obj, String userName) throws Exception {

	}

	/**
	 * For each pass-through value, reads column pass.getValue() from every row of tableName and
	 * adds the optional prefix and suffix. It then appends the strings to the list in deviceValues
	 * under name.passName, creating that list if absent. Example: name Dev, pass name id, prefix
	 * D-, and rows holding 5 and 7 give Dev.id = [D-5, D-7].
	 */
	public void sendRetrievePassThroughData(Object tableObject, HashMap<String, Object> deviceValues) throws Exception {
		DataObject tableDataObject = (DataObject) tableObject;
		Iterator<String> itr = passThrough.keySet().iterator();

		while (itr.hasNext()) {
			String name = itr.next();
			ArrayList<PassThroughValue> passValues = passThrough.get(name);
			Iterator<PassThroughValue> it = passValues.iterator();

			while (it.hasNext()) {
				PassThroughValue pass = it.next();
				ArrayList values = new ArrayList();
				Iterator<Row> rowitr = tableDataObject.getRows(tableName);

				while (rowitr.hasNext()) {
					Row row = rowitr.next();
					// Concatenating with an empty string turns a null column value into the text
					// null.
					String value = row.get(pass.getValue()) + "";

					if (pass.getPreAppend() != null) {
						value = pass.getPreAppend() + value;
					}
					if (pass.getPostAppend() != null) {
						value = value + pass.getPostAppend();
					}
					values.add(value);
				}
				// Values already stored under this key by earlier calls or other entries are kept,
				// so the list grows rather than being replaced.
				ArrayList oldvalues = (ArrayList) deviceValues.get(name + "." + pass.getName());

				if (oldvalues == null) {
					oldvalues = values;
				} else {
					oldvalues.addAll(values);
				}
				deviceValues.put(name + "." + pass.getName(), oldvalues);
				DeviceMigrationLogs.getInstance().addDebugLog("map.get(value) " + oldvalues, tableName, DeviceMigrationLogs.RETRIVE, (String) deviceValues.get("username"));
			}
		}
	}
}
