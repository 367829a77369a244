/*
 * Finds the daily stats tables of this probe for today and up to two days before, walking backward
 * from today. Each table name follows statsdata<month>_<day>_<year>_<probeId>, and for each one
 * found the day's start and end are stored as epoch milliseconds in dynictableNames. Nothing is
 * loaded on the central server.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;

import org.w3c.dom.Element;

public class StatsDataDynamicDeviceTable extends DynamicDeviceTable {
	
	public static final int MAX_TABLES = 3;

	public StatsDataDynamicDeviceTable(Element tableElement) throws Exception {
		super(tableElement);
	}

	@Override
	protected void loadDynamicTables() throws Exception {
		if (NmsUtil.isCentral) {
		      return;
		    }
		ResultSet rs = null;
		// i = 0 is today and i = 2 is two days back; a fresh connection is opened for each day and
		// closed by try-with-resources.
		for (int i = 0; i < MAX_TABLES; i++) {
			try (Connection conn = RelationalAPI.getInstance().getConnection()) {
				LocalDate currentDate = LocalDate.now().minusDays(i);
				int month = currentDate.getMonthValue();
				int day = currentDate.getDayOfMonth();
				int year = currentDate.getYear();
				// Month and day are not zero-padded, so month 3 and day 5 give
				// "statsdata3_5_<year>_<probeId>".
				String currentTableName = "statsdata" + month + "_" + day + "_" + year + "_"+ NOCServerCommAPI.getInstance().getProbeID();
				DatabaseMetaData metaData = conn.getMetaData();
				rs = metaData.getTables(null, null, currentTableName, new String[] { "TABLE" });
				if (rs.next()) {
					if (dynamictableNames == null) {
						dynamictableNames = new HashMap<>();
					}
					HashMap map = new HashMap<>();
					// Start is local midnight of that day and end is the next local midnight in
					// the system zone, so across a DST change the window is 23 or 25 hours.
					map.put("TableStartTime", currentDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
					map.put("TableEndTime", currentDate.plusDays(1).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
					dynamictableNames.put(currentTableName, map);
				} else {
					// stop at the first day without a table
					break;
				}
			} catch (Exception ex) {
				throw ex;
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
		}
	}
}
