/*
 * Migrates vCenter event-to-device mapping rows together with the event templates they point at.
 * retriveRows reads the mapping table joined to VwEventTemplate for the devices named in the
 * caller's values. convertRows then rewrites that DataObject for the receiving database. It
 * matches templates by EVENT_NAME against the local VwEventTemplate table, keeps as new rows only
 * the templates missing locally, and repoints each mapping row's EVENT_ID and VCENTER_ID through
 * old-to-new id maps. The VCENTER_IDMap entry in converterValues must be filled before convertRows
 * runs.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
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

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;

public class VwEventMappingDeviceTable extends DeviceTable {

    public VwEventMappingDeviceTable(Element tableElement) throws Exception {
        super(tableElement);
    }

    @Override
    public Object convertRows(Object obj, HashMap<String, Object> converterValues) throws Exception {
        final DataObject dobj = (DataObject) obj;
        final DataObject newdobj = new WritableDataObject();
        if (NmsUtil.isCentral && !this.convertInCentral) {
            return dobj;
        }
        if (!dobj.containsTable(this.tableName)) {
            return dobj;
        }
        Iterator<Row> templateItr = dobj.getRows("VwEventTemplate");
        DeviceMigrationLogs.getInstance().addDebugLog("Converting rows " + this.tableName, this.tableName, DeviceMigrationLogs.CONVERT, (String) converterValues.get("username"));
        // Keyed by name because ids differ between servers; if two incoming templates share a
        // name, the later EVENT_ID wins.
        HashMap<String, Long> eventNameMap = new HashMap<String, Long>();
        while (templateItr.hasNext()) {
            final Row row = templateItr.next();
            eventNameMap.put((String) row.get("EVENT_NAME"), (Long) row.get("EVENT_ID"));
        }
        final HashMap<Long, Long> eventIdMap = new HashMap<Long, Long>();
        final ArrayList<String> availEventList = new ArrayList<String>();
        DataSet wds = null;
        try {
            try(Connection con = RelationalAPI.getInstance().getConnection();) {
                final SelectQuery sqi = new SelectQueryImpl(new Table("VwEventTemplate"));
                sqi.addSelectColumn(new Column("VwEventTemplate", "*"));
                // Only templates whose names arrived are looked up, so eventIdMap ends up holding
                // incoming id to local id for each match. For example, incoming id 12 named
                // HostDown, found locally as 40, gives 12 -> 40.
                final Criteria crt = new Criteria(new Column("VwEventTemplate", "EVENT_NAME"), eventNameMap.keySet().toArray(), QueryConstants.IN);
                sqi.setCriteria(crt);
                wds = RelationalAPI.getInstance().executeQuery(sqi, con);
                while (wds.next()) {
                    availEventList.add(wds.getAsString("EVENT_NAME"));
                    eventIdMap.put(eventNameMap.get(wds.getAsString("EVENT_NAME")), wds.getAsLong("EVENT_ID"));
                }
            }
        } catch (Exception ex) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error in conversion ", ex, this.tableName, DeviceMigrationLogs.CONVERT, (String) converterValues.get("username"));
            throw ex;
        } finally {
            if (wds != null) {
            	wds.close();
            }
        }
        // Second pass over the same incoming templates, now that the local matches are known.
        templateItr = dobj.getRows("VwEventTemplate");
        Row row2;
        while (templateItr.hasNext()) {
            final Row row = templateItr.next();
            row2 = new Row("VwEventTemplate");
            // Templates not yet present get a new row; map the old event id to the new one
            if (availEventList.isEmpty() || !availEventList.contains(row.get("EVENT_NAME"))) {
                // Matched templates are not copied into newdobj, so existing local templates are
                // reused rather than duplicated.
                eventIdMap.put((Long) row.get("EVENT_ID"), (Long) row2.get("EVENT_ID"));
                row2.set("EVENT_NAME", row.get("EVENT_NAME"));
                row2.set("SEVERITY", row.get("SEVERITY"));
                row2.set("USER_BASED", row.get("USER_BASED"));
                newdobj.addRow(row2);
            }
        }
        // Each mapping row is edited in place and moved into newdobj; an EVENT_ID or VCENTER_ID
        // with no entry in its map becomes null.
        Iterator<Row> mapItr = dobj.getRows(this.tableName);
        final HashMap vCenterIdMap = (HashMap) converterValues.get("VCENTER_IDMap");
        while (mapItr.hasNext()) {
            row2 = mapItr.next();
            final Long eventId = (Long) row2.get("EVENT_ID");
            row2.set("EVENT_ID", eventIdMap.get(eventId));
            final Object vcenterID = row2.get("VCENTER_ID");
            row2.set("VCENTER_ID", vCenterIdMap.get(vcenterID));
            newdobj.addRow(row2);
        }
        // Both tables are emptied before the append so the result holds only new templates and
        // rewritten mappings. Foreign keys are ignored because the mapping rows reference the
        // templates being removed.
        dobj.deleteRowsIgnoreFK(this.tableName, (Criteria) null);
        dobj.deleteRowsIgnoreFK("VwEventTemplate", (Criteria) null);
        dobj.append(newdobj);
        return dobj;
    }

    @Override
    public Object retriveRows(final HashMap<String, Object> deviceValues) throws Exception {
        final String entity = (String) deviceValues.get("Entity");
        final Retrive r = this.getRetriveForEntity(entity);
        DeviceMigrationLogs.getInstance().addDebugLog("going to retrieve rows tableName " + this.tableName + " deviceValues" + deviceValues + " retrive" + r + " entity=" + entity, this.tableName, DeviceMigrationLogs.RETRIVE, (String) deviceValues.get("username"));
        final SelectQuery sq = new SelectQueryImpl(new Table(this.tableName));
        sq.addSelectColumn(new Column(this.tableName, "*"));
        sq.addSelectColumn(new Column("VwEventTemplate", "*"));
        // Template columns are fetched with each mapping row so the templates travel with the
        // mappings and can later be matched by name.
        sq.addJoin(new Join(this.tableName, "VwEventTemplate", new String[] { "EVENT_ID" }, new String[] { "EVENT_ID" }, 2));
        Criteria crt = null;
        // Each retrieve entry with a "value" key names a list in deviceValues whose entries
        // restrict the column given by "name"; these conditions are ANDed together.
        for (final HashMap<String, String> map : r.getRetriveList()) {
            final String name = map.get("name");
            Criteria tempCrt = null;
            if (map.containsKey("value")) {
                DeviceMigrationLogs.getInstance().addDebugLog("map.get(value) " + map.get("value") + "  " + deviceValues.get(map.get("value")), this.tableName, DeviceMigrationLogs.RETRIVE, (String) deviceValues.get("username"));
                final ArrayList value = (ArrayList) deviceValues.get(map.get("value"));
                if (value == null || value.isEmpty()) {
                    // A missing or empty id list means no device qualifies, so null is returned
                    // instead of running an unrestricted query.
                    return null;
                }
                tempCrt = new Criteria(new Column(this.tableName, name), value.toArray(), QueryConstants.IN);
            }
            if (crt == null) {
                crt = tempCrt;
            } else {
                crt = crt.and(tempCrt);
            }
        }
        sq.setCriteria(crt);
        // The generated SQL is built only so it can be written to the debug log; DataAccess.get
        // runs the query itself.
        final String queryStr = RelationalAPI.getInstance().getSelectSQL(sq);
        DeviceMigrationLogs.getInstance().addDebugLog("going to retrieve rows query" + queryStr, this.tableName, DeviceMigrationLogs.RETRIVE, (String) deviceValues.get("username"));
        return DataAccess.get(sq);
    }
    
    @Override
    public void insertRows(Object obj, String userName) throws Exception {
    }

    @Override
    public void sendRetrievePassThroughData(final Object tableObject, final HashMap<String, Object> deviceValues) throws Exception {
    }
    
}
