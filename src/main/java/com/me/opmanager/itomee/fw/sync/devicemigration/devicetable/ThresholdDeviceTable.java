/*
 * Retrieves threshold rows through the persistence query API instead of raw SQL. It selects every
 * column of tableName with an IN criterion on the column named by the retrieve entry, taking
 * values from the list that entry's "value" key names in deviceValues. Each list element may hold
 * several comma-joined values. The query runs through DataAccess.get, and a missing or empty list
 * returns null.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationLogs;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

public class ThresholdDeviceTable extends MickeyDeviceTable {

	public ThresholdDeviceTable(Element tableElement) throws Exception {
		super(tableElement);
	}

    @Override
    public Object retriveRows(HashMap<String, Object> deviceValues) throws Exception {
        String entity = (String) deviceValues.get("Entity");
        Retrive r = getRetriveForEntity(entity);
        DeviceMigrationLogs.getInstance().addLog("going to retrieve rows tableName "+tableName+" deviceValues"+deviceValues+""
				+ " retrive"+r+" entity="+entity, tableName, DeviceMigrationLogs.RETRIVE, (String) deviceValues.get("username"));
		SelectQuery sq = new SelectQueryImpl(new Table(tableName));
		sq.addSelectColumn(new Column(tableName, "*"));
		Criteria crt = null;
		for(HashMap<String,String> map : r.getRetriveList()) {
			String name = map.get("name");
			DeviceMigrationLogs.getInstance().addDebugLog("map.get(value) "+map.get("value")+"  "+deviceValues.get(map.get("value")), tableName, DeviceMigrationLogs.RETRIVE, (String) deviceValues.get("username"));
			ArrayList value = (ArrayList)deviceValues.get(map.get("value"));
			if(value == null || value.isEmpty()){
				// Null tells the caller there is nothing to retrieve for this device.
				return null;
			}
			ArrayList finalValues = new ArrayList();
			for(Object val : value){
				// Elements are split on commas and flattened, so ["1,2","3"] becomes the IN list
				// [1, 2, 3].
				String[] valArr = ((String)val).split(",");
				for(String v : valArr){
					finalValues.add(v);
				}
			}
			crt = new Criteria(new Column(tableName, name), finalValues.toArray(), QueryConstants.IN);
		}
		sq.setCriteria(crt);
		// The SQL text is produced only for the debug log; the query actually run is sq through
		// DataAccess.get.
		String queryStr = RelationalAPI.getInstance().getSelectSQL(sq);
		DeviceMigrationLogs.getInstance().addDebugLog("going to retrieve rows query"+queryStr, tableName, DeviceMigrationLogs.RETRIVE, (String) deviceValues.get("username"));
		return DataAccess.get(sq);	
    }
    
}
