/*
 * Rewrites one row copied from another server so that its ids, names, keys and encrypted values
 * fit the local data. convertRow picks one converter routine from the key. Each routine reads old
 * values from row, writes new ones into toRet and removes every column it handled from
 * colNameList. converterValues is shared across calls and holds the per-table id maps, monameMap,
 * threshold map and processed-name list, which the routines store back so later rows reuse earlier
 * mappings. Some routines read maps that others fill, such as PROBE_IDMap and monameMap for the
 * IPSLA converters, so the rows that build a map must be converted before the rows that read it.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationLogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

/**
 * Holds static helpers only, so all state between rows lives in the converterValues map that
 * callers pass in.
 */
public class RowConverters {

    /**
     * Returns toRet, either the object passed in or the one a converter returned. colnames lists
     * the columns this key covers. Every routine except credentialConverter and the ENTITY branch
     * takes the user name from converterValues under "username" and uses it only for logging. The
     * debug log before the switch records the whole source row.
     */
    public static MickeyOrMap convertRow(MickeyOrMap row, HashMap<String, Object> converterValues, ArrayList colNameList,
            ArrayList<String> colnames, String tableName, String key, String converterName, MickeyOrMap toRet)
            throws Exception {
        DeviceMigrationLogs.getInstance().addDebugLog("Going to convert the row " + row, tableName, DeviceMigrationLogs.CONVERT,
                (String) converterValues.get("username"));
        // The key chooses the converter and converterName is passed through unchanged. For an
        // unknown key the row is logged and toRet comes back untouched, so its columns stay in
        // colNameList.
        switch (key) {
            case "MONAME":
                toRet = moNameConverter((String) converterValues.get("username"), tableName, colnames, row, toRet,
                        converterValues, colNameList);
                break;
            case "PROBEID":
                toRet = probeIdConverter((String) converterValues.get("username"), tableName, colnames, row, toRet, converterValues,
                        converterName, colNameList);
                break;
            case "SCHEMAID":
                toRet = schemaidConverter((String) converterValues.get("username"), tableName, colnames, row, toRet, converterValues,
                        converterName, colNameList);
                break;
            case "ID":
                toRet = idConverter((String) converterValues.get("username"), tableName, colnames, row, toRet, converterValues,
                        converterName, colNameList);
                break;
            case "INTID":
                toRet = intidConverter((String) converterValues.get("username"), tableName, colnames, row, toRet, converterValues,
                        converterName, colNameList);
                break;
            case "CREDENTIALID":
                // credentialConverter takes no converterName, because it finds its map from the
                // table name.
                toRet = credentialConverter(tableName, colnames, row, toRet, converterValues, colNameList);
                break;
            case "ENTITY":
                toRet = AlarmRowConverters.convertRow(row, converterValues, colNameList, colnames, tableName, key, toRet);
                break;
            case "TOPOLOGY_COMMUNITY":
                // converterName fills both the key and converterName parameters of
                // communityConverter, so they always hold the same value.
                toRet = communityConverter((String) converterValues.get("username"), tableName, colnames, row, toRet, converterValues,
                        converterName, colNameList, converterName);
                break;
            case "THRESHOLDLIST":
                toRet = thresholdConverter((String) converterValues.get("username"), tableName, colnames, row, toRet, converterValues,
                        converterName, colNameList);
                break;
            case "MODEL_ID":
                toRet = modelIdConverter((String) converterValues.get("username"), tableName, colnames, row, toRet, converterValues,
                        converterName, colNameList);
                break;
            case "APIKEY":
                toRet = restAPIKeyConverter((String) converterValues.get("username"), tableName, colnames, row, toRet, converterValues,
                        converterName, colNameList);
                break;
            case "ACTIVE":
                toRet = activeConverter((String) converterValues.get("username"), tableName, colnames, row, toRet, converterValues,
                        converterName, colNameList);
                break;
            case "GROUPNAME":
                toRet = groupNameConverter((String) converterValues.get("username"), tableName, colnames, row, toRet, converterValues,
                        converterName, colNameList);
                break;
            case "IPSLAMONAME":
                toRet = ipslamoNameConverter((String) converterValues.get("username"), tableName, colnames, row, toRet, converterValues,
                        converterName, colNameList);
                break;
            case "IPSLAPATHNAME":
                toRet = ipslapathNameConverter((String) converterValues.get("username"), tableName, colnames, row, toRet, converterValues,
                        converterName, colNameList);
                break;
            default:
                DeviceMigrationLogs.getInstance().addLog("no parser found for key" + key, tableName, DeviceMigrationLogs.CONVERT,
                        (String) converterValues.get("username"));
        }
        return toRet;
    }

    /**
     * Rewrites PATHNAME, whose parts are separated by " _ " (space, underscore, space). The text
     * before the separator is a source name looked up in monameMap. The text after it is split on
     * "_", and its second part is a probe id that is mapped through PROBE_IDMap.
     */
    private static MickeyOrMap ipslapathNameConverter(String userName, String tableName, ArrayList<String> colnames, MickeyOrMap row,
            MickeyOrMap toRet, HashMap<String, Object> converterValues, String converterName, ArrayList colNameList) throws Exception {
        String pathName = (String) row.get("PATHNAME");
        // Example: "R1 _ tgt_17_x" with monameMap R1->R9 and probe id 17->42 becomes "R9 _
        // tgt_42_x". Index 1 of each split must exist, or the array access throws.
        String[] pathNameArr = pathName.split(" _ ");
        String[] targetArr = pathNameArr[1].split("_");
        HashMap monameMap = (HashMap) converterValues.get("monameMap");
        HashMap idMap = (HashMap) converterValues.get("PROBE_IDMap");
        // PROBE_IDMap is keyed by Long, as the SCHEMAID converter stores it, so the probe id part
        // of the name is parsed first.
        String newSourceName = (String) monameMap.get(pathNameArr[0]), newProbe_ID = idMap.get(Long.valueOf(targetArr[1])) + "", newPathName = newSourceName
                + " _ " + targetArr[0] + "_" + newProbe_ID + "_" + targetArr[2];
        // Removing PATHNAME from colNameList marks it as handled.
        toRet.set("PATHNAME", newPathName);
        colNameList.remove("PATHNAME");
        DeviceMigrationLogs.getInstance()
                .addDebugLog("Converting id for column PATHNAME oldvalue=" + pathName + " newvalue=" + newPathName, tableName,
                        DeviceMigrationLogs.CONVERT, userName);
        return toRet;
    }

    /**
     * Works only on ManagedObject rows whose TYPE starts with "IpSla". Any other row comes back
     * unchanged. moNameConverter skips the same rows for every column except PARENTKEY, so the two
     * routines share the work on these rows.
     */
    private static MickeyOrMap ipslamoNameConverter(String userName, String tableName, ArrayList<String> colnames, MickeyOrMap row,
            MickeyOrMap toRet, HashMap<String, Object> converterValues, String converterName, ArrayList colNameList) throws Exception {
        String type = (String) row.get("TYPE");
        if (!tableName.equals("ManagedObject") || (tableName.equals("ManagedObject") && (!type.startsWith("IpSla")))) {
            return toRet;
        } else {
            DeviceMigrationLogs.getInstance().addDebugLog("Ipsla moname is converted here", tableName, DeviceMigrationLogs.CONVERT,
                    userName);
        }
        Long oldid = null;
        Object newid = null;
        // IpSlaMonitor names have the form "prefix,oldid". The comma and the old id are replaced
        // by the new probe id, so "Mon,17" with 17->42 becomes "Mon42".
        if (type.equals("IpSlaMonitor")) {
            String[] monameSplit = ((String) row.get("NAME")).split(",");
            oldid = Long.parseLong(monameSplit[1]);
            HashMap idMap = (HashMap) converterValues.get("PROBE_IDMap");
            newid = idMap.get(oldid);
            toRet.set("NAME", monameSplit[0] + newid);
            colNameList.remove("NAME");
            String dispname = (String) row.get("DISPLAYNAME");
            // This is a plain substring check. The regex below then replaces only whole-number
            // occurrences, so "ID 170" contains "17" but stays as it is.
            if (dispname.contains(oldid + "")) {
                // The old id is replaced where it stands alone, not inside a longer number.
                dispname = dispname.replaceAll("(?<!\\d)" + oldid + "(?!\\d)", newid + "");
                toRet.set("DISPLAYNAME", dispname);
                colNameList.remove("DISPLAYNAME");
            }

        } else if (type.equals("IpSlaTarget")) {
            String[] monameSplit = ((String) row.get("NAME")).split(",");
            oldid = Long.parseLong(monameSplit[0]);
            HashMap idMap = (HashMap) converterValues.get("PROBE_IDMap");
            newid = idMap.get(oldid);
            toRet.set("NAME", newid + monameSplit[1]);
            colNameList.remove("NAME");
        }
        // oldid and newid are still null here when TYPE matched neither branch.
        DeviceMigrationLogs.getInstance()
                .addDebugLog("Converting id for column NAME oldvalue=" + oldid + " newvalue=" + newid, tableName,
                        DeviceMigrationLogs.CONVERT, userName);

        return toRet;
    }
    /**
     * Acts only when POLICYNAME equals "IPSLA" in any letter case. For those rows GROUPNAME holds
     * a probe id in text form. POLICYNAME must not be null.
     */
    private static MickeyOrMap groupNameConverter(String userName, String tableName, ArrayList<String> colnames, MickeyOrMap row,
            MickeyOrMap toRet, HashMap<String, Object> converterValues, String converterName, ArrayList colNameList) throws Exception {
        if(!((String)row.get("POLICYNAME")).equalsIgnoreCase("IPSLA"))
        {
            return toRet;
        }
        String oldprobe_id = (String) row.get("GROUPNAME");
        HashMap idMap = (HashMap) converterValues.get("PROBE_IDMap");
        // PROBE_IDMap is keyed and valued by Long, so the probe id is parsed for the lookup and the
        // new id written back as text; a miss sets GROUPNAME to null.
        String probe_id = Objects.toString(idMap.get(Long.valueOf(oldprobe_id)), null);
        DeviceMigrationLogs.getInstance().addDebugLog("Converting " + converterName + " for column GROUPNAME old val = " + oldprobe_id
                + "new val = "+ probe_id, tableName, DeviceMigrationLogs.CONVERT, userName);
        toRet.set("GROUPNAME", probe_id);
        colNameList.remove("GROUPNAME");
        return toRet;
    }
    /**
     * Only on a central server (NmsUtil.isCentral) is every listed column set to false. Otherwise
     * the row is returned as it is and the columns remain in colNameList.
     */
    private static MickeyOrMap activeConverter(String userName, String tableName, ArrayList<String> colnames, MickeyOrMap row,
            MickeyOrMap toRet, HashMap<String, Object> converterValues, String converterName, ArrayList colNameList) throws Exception {
        if(!NmsUtil.isCentral)
        {
            return toRet;
        }
        Iterator<String> it = colnames.iterator();
        while (it.hasNext()) {
            String column = it.next();
            toRet.set(column, false);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting " + converterName + " for column " + column,
                    tableName, DeviceMigrationLogs.CONVERT, userName);
            colNameList.remove(column);
        }
        return toRet;
    }
    /**
     * Keeps "-1" and "-2" as they are and turns every other model id into "-1", so "57" becomes
     * "-1". Only the changed values are logged. A null value throws on equals.
     */
    private static MickeyOrMap modelIdConverter(String userName, String tableName, ArrayList<String> colnames, MickeyOrMap row,
            MickeyOrMap toRet, HashMap<String, Object> converterValues, String converterName, ArrayList colNameList) throws Exception {
        Iterator<String> it = colnames.iterator();
        while (it.hasNext()) {
            String column = it.next();
            String oldval = (String) row.get(column);
            if (oldval.equals("-1") || oldval.equals("-2")) {
                toRet.set(column, oldval);

            } else {
                toRet.set(column, "-1");
                DeviceMigrationLogs.getInstance().addDebugLog(
                        "Converting " + converterName + " for column " + column + " oldvalue=" + oldval + " newvalue=-1", tableName,
                        DeviceMigrationLogs.CONVERT, userName);
            }
            colNameList.remove(column);
        }
        return toRet;
    }

    /**
     * Each column holds a comma-separated list of numeric ids. Each id becomes the threshold name
     * ThresholdSupport gives for the id modulo 10. The id-to-name pairs are cached in a map stored
     * in converterValues under converterName and reused by later rows.
     */
    private static MickeyOrMap thresholdConverter(String userName, String tableName, ArrayList<String> colnames, MickeyOrMap row,
            MickeyOrMap toRet, HashMap<String, Object> converterValues, String converterName, ArrayList colNameList) throws Exception {
        Iterator<String> it = colnames.iterator();
        HashMap thresholdMap = (HashMap) converterValues.get(converterName);
        if (thresholdMap == null) {
            thresholdMap = new HashMap<>();
        }
        String newValStr = "";
        while (it.hasNext()) {
            String column = it.next();
            String oldval = (String) row.get(column);
            // Empty, blank or "NULL" values are skipped before any conversion, so those columns
            // stay in colNameList and are not set on toRet.
            if (oldval == null || oldval.equalsIgnoreCase("NULL") || oldval.equals("") || oldval.equals(" ")) {
                DeviceMigrationLogs.getInstance().addDebugLog("OLD VAL FOR  " + column + " IS EMPTY", tableName,
                        DeviceMigrationLogs.CONVERT, userName);
                continue;
            }
            String[] oldvalArr = oldval.split(",");
            String[] newValArr = new String[oldvalArr.length];
            StringBuffer newVal = new StringBuffer();
            for (int i = 0; i < oldvalArr.length; i++) {
                // An id already in the cache takes its stored name, and only new ids are parsed.
                if (thresholdMap.get(oldvalArr[i]) == null) {
                    int incrementNumber = 0;
                    try {
                        long l = Long.parseLong(oldvalArr[i]);
                        // Only the last decimal digit picks the name: "23,17" asks for names 3 and
                        // 7, and "1203" also maps to 3.
                        incrementNumber = (int) (l % 10);

                    } catch (Exception ex) {
                        // On the first non-numeric item the whole original value is kept; the
                        // partial list is dropped so the check below leaves it in place.
                        newValStr = oldval;
                        newVal.setLength(0);
                        break;
                    }
                    newValArr[i] = ThresholdSupport.getInstance().getThresholdName(incrementNumber);
                    thresholdMap.put(oldvalArr[i], newValArr[i]);
                } else {
                    newValArr[i] = (String) thresholdMap.get(oldvalArr[i]);

                }
                newVal.append(newValArr[i] + ",");

            }
            // Each name is added with a trailing comma, and that final comma is removed here.
            if (newVal.length() > 0 && newVal.charAt(newVal.length() - 1) == ',') {
                newValStr = newVal.deleteCharAt(newVal.length() - 1).toString();
            }

            toRet.set(column, newValStr);
            colNameList.remove(column);
            DeviceMigrationLogs.getInstance().addDebugLog(
                    "Converting " + converterName + " for column " + column + " oldvalue=" + oldval + " newvalue=" + newValStr,
                    tableName, DeviceMigrationLogs.CONVERT, userName);
        }
        // The map is stored back even if it was created empty above, so the next row finds it.
        converterValues.put(converterName, thresholdMap);
        return toRet;
    }

    /**
     * Rewrites name-like columns by swapping the old probe id for the new one, with special
     * handling for names that start with "Tenant" or "IF-". "oldPROBEID" and "newPROBEID" must
     * both be in converterValues, or toString throws. Results are cached in monameMap, which
     * ipslapathNameConverter later reads.
     */
    private static MickeyOrMap moNameConverter(String userName, String tableName, ArrayList<String> colnames, MickeyOrMap row,
            MickeyOrMap toRet, HashMap<String, Object> converterValues, ArrayList colNameList) throws Exception {
        String oldProbeID = converterValues.get("oldPROBEID").toString();
        String newProbeID = converterValues.get("newPROBEID").toString();
        HashMap monameMap = (HashMap) converterValues.get("monameMap");
        if (monameMap == null) {
            monameMap = new HashMap<>();
        }
        Iterator<String> it = colnames.iterator();
        String newStr = "";
        while (it.hasNext()) {
            String column = it.next();
            // Concatenating with "" turns a null value into the text "null", which the "NULL"
            // check below then skips.
            String oldval = row.get(column) + "";
            if (oldval == null || oldval.equalsIgnoreCase("NULL") || oldval.equals("") || oldval.equals(" ")) {
                DeviceMigrationLogs.getInstance().addDebugLog("OLD VAL FOR  " + column + " IS EMPTY", tableName,
                        DeviceMigrationLogs.CONVERT, userName);
                continue;
            }
            // IPSLA ManagedObject rows are left to ipslamoNameConverter, except PARENTKEY, which
            // is still converted here. TYPE must not be null for ManagedObject rows.
            if (tableName.equals("ManagedObject") && ((String) row.get("TYPE")).startsWith("IpSla") && !column.equals("PARENTKEY")) {
                DeviceMigrationLogs.getInstance().addDebugLog("Ipsla moname not converted here", tableName, DeviceMigrationLogs.CONVERT,
                        userName);
                continue;
            }
            if (monameMap.get(oldval) == null) {
                // Names that start with "Tenant" have every MOIDMap key they contain swapped for
                // its value. Only the last matching entry wins. If nothing matches, the name stays
                // as it is.
                if (oldval.startsWith("Tenant")) {
                    HashMap moidmap = (HashMap) converterValues.get("MOIDMap");
                    newStr = oldval;

                    for (Object entry : moidmap.entrySet()) {
                        String key = ((HashMap.Entry<?, ?>) entry).getKey().toString();
                        if (oldval.contains(key)) {
                            String value = ((HashMap.Entry<?, ?>) entry).getValue().toString();
                            newStr = oldval.replace(key, value);
                        }
                    }
                    monameMap.put(oldval, newStr);
                    toRet.set(column, newStr);
                } else if (oldval.contains(oldProbeID)) {
                    // split uses the old probe id as a regex and replaces its first occurrence;
                    // the rest of the name is kept whole. For example "a12b12" with 12->40 gives
                    // "a40b12".
                    String[] str = oldval.split(oldProbeID, 2);
                    newStr = str[0] + newProbeID;
                    if (str.length > 1) {
                        newStr = newStr + str[1];
                    }
                    // MOIDMap maps old MOIDs to new ones as Long values. For names starting "IF-"
                    // that still contain the row's old MOID, its first occurrence is then swapped
                    // for the new MOID.
                    HashMap moidmap = (HashMap) converterValues.get("MOIDMap");
                    String oldmoid = row.get("MOID") + "";
                    Long newmoid = (Long) moidmap.get(row.get("MOID"));
                    // Example: "IF-5-12" with probe 12->40 and MOID 5->9 first becomes "IF-5-40"
                    // and then "IF-9-40". If MOIDMap has no entry for the MOID, the text "null" is
                    // inserted.
                    if (newStr.startsWith("IF-") && newStr.contains(oldmoid + "")) {
                        str = newStr.split(oldmoid + "", 2);
                        newStr = str[0] + newmoid;
                        if (str.length > 1) {
                            newStr = newStr + str[1];
                        }
                    }
                    monameMap.put(oldval, newStr);
                    toRet.set(column, newStr);
                } else {
                    newStr = oldval;
                    toRet.set(column, newStr);
                }

            } else {
                newStr = (String) monameMap.get(oldval);
                toRet.set(column, newStr);
            }
            colNameList.remove(column);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting MONAME for column " + column + " oldvalue=" + oldval
                    + " newvalue=" + newStr, tableName, DeviceMigrationLogs.CONVERT, userName);
        }
        // For OpManagerObject rows the original NAME, not the converted one, is added to
        // DEVICE_PROCESSED_NAME_LIST. Each call adds one entry, so a repeated name appears more
        // than once.
        if (tableName.equals("OpManagerObject")) {
            ArrayList monameList = (ArrayList) converterValues.get("DEVICE_PROCESSED_NAME_LIST");
            if (monameList == null) {
                monameList = new ArrayList<>();
            }
            monameList.add(row.get("NAME"));
            converterValues.put("DEVICE_PROCESSED_NAME_LIST", monameList);
        }
        converterValues.put("monameMap", monameMap);
        return toRet;
    }

    /**
     * Sets every listed column to one value, read from converterValues under "new" plus
     * converterName, so "PROBEID" reads "newPROBEID". Old values are never read.
     */
    private static MickeyOrMap probeIdConverter(String userName, String tableName, ArrayList<String> colnames, MickeyOrMap row,
            MickeyOrMap toRet, HashMap<String, Object> converterValues, String converterName, ArrayList colNameList) throws Exception {
        Iterator<String> it = colnames.iterator();
        Number newID = (Number) converterValues.get("new" + converterName);
        while (it.hasNext()) {
            String column = it.next();
            toRet.set(column, newID);
            colNameList.remove(column);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting ID for column " + column + " newID=" + newID, tableName, DeviceMigrationLogs.CONVERT, userName);
        }
        return toRet;
    }

    /**
     * Keeps the new id the caller already put in toRet the first time an old id is seen, and
     * records old->new in the map stored under converterName + "Map". Example: row 1 has old 7 and
     * toRet 100, so the map gets 7->100. Row 2 has old 7 and toRet 205, so its column is set back
     * to 100.
     */
    private static MickeyOrMap idConverter(String userName, String tableName, ArrayList<String> colnames, MickeyOrMap row,
            MickeyOrMap toRet, HashMap<String, Object> converterValues, String converterName, ArrayList colNameList) throws Exception {
        Iterator<String> it = colnames.iterator();
        HashMap idMap = (HashMap) converterValues.get(converterName + "Map");
        if (idMap == null) {
            idMap = new HashMap<>();
        }
        while (it.hasNext()) {
            String column = it.next();
            // Map keys are Long, so the old value is parsed. A non-numeric or null value throws
            // and stops the row.
            Long oldid = Long.parseLong(row.get(column).toString());
            Object newid = idMap.get(oldid);
            if (newid == null) {
                idMap.put(oldid, toRet.get(column));
                newid = toRet.get(column);
            } else {
                toRet.set(column, newid);
            }
            colNameList.remove(column);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting id for column " + column + " oldvalue=" + oldid + " newvalue="
                    + newid, tableName, DeviceMigrationLogs.CONVERT, userName);
        }
        converterValues.put(converterName + "Map", idMap);
        return toRet;
    }

    /**
     * Allocates a fresh id through getID the first time an old id is seen and reuses it for later
     * rows. The map is stored under converterName + "Map". For MOID, or when an inverse map
     * already exists, new->old pairs are also kept under converterName + "MapInverse".
     */
    private static MickeyOrMap schemaidConverter(String userName, String tableName, ArrayList<String> colnames, MickeyOrMap row,
            MickeyOrMap toRet, HashMap<String, Object> converterValues, String converterName, ArrayList colNameList) throws Exception {
        Iterator<String> it = colnames.iterator();
        HashMap idMap = (HashMap) converterValues.get(converterName + "Map");
        HashMap inverseidmap = (HashMap) converterValues.get(converterName + "MapInverse");
        if (converterName.equals("MOID") && inverseidmap == null) {
            inverseidmap = new HashMap<>();
        }
        if (idMap == null) {
            idMap = new HashMap<>();
        }
        while (it.hasNext()) {
            String column = it.next();
            Long oldid = Long.parseLong(row.get(column).toString());
            // -1 marks no id. The column is left to be copied as it is, and the remaining
            // columns are still converted.
            if (oldid == -1) {
                continue;
            }
            Long newid = (Long) idMap.get(oldid);
            if (newid == null) {
                // For a converterName that getID does not know, it returns null. The null is
                // stored, so every later row with that old id calls getID again.
                newid = getID(converterName, userName, tableName);
                idMap.put(oldid, newid);
                if (inverseidmap != null) {
                    inverseidmap.put(newid, oldid);
                }
            }
            toRet.set(column, newid);

            colNameList.remove(column);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting id for column " + column + " oldvalue=" + oldid + " newvalue="
                    + newid, tableName, DeviceMigrationLogs.CONVERT, userName);
        }
        converterValues.put(converterName + "Map", idMap);
        if (inverseidmap != null) {
            converterValues.put(converterName + "MapInverse", inverseidmap);
        }
        return toRet;
    }

    /**
     * Returns a new id for MOID, POLLID, COMMONPOLLID or PROBE_ID, and null for any other key.
     * MOID and PROBE_ID are made by adding an empty row to the MANAGEDOBJECTID or ProbeId table
     * and reading the generated column from that row after DataAccess.add returns. Each call
     * therefore adds one table row.
     */
    private static Long getID(String key, String userName, String tableName) throws Exception {
        Long id = null;
        switch (key) {
            case "MOID":
                DataObject addMODO = new WritableDataObject();
                Row addMOrow = new Row("MANAGEDOBJECTID");
                addMODO.addRow(addMOrow);
                DataAccess.add(addMODO);
                id = ((Long) addMOrow.get("MOID")).longValue();
                break;
            case "POLLID":
            // POLLID and COMMONPOLLID draw from the same poll id sequence.
            case "COMMONPOLLID":
                id = PollMgr.getNextPollId();
                break;
            case "PROBE_ID":
                DataObject addProbeIdDO = new WritableDataObject();
                Row addProbeIdrow = new Row("ProbeId");
                addProbeIdDO.addRow(addProbeIdrow);
                DataAccess.add(addProbeIdDO);
                id = ((Long) addProbeIdrow.get("PROBE_ID")).longValue();
                break;
            default:
                DeviceMigrationLogs.getInstance().addDebugLog("wrong " + key + "passed", tableName, DeviceMigrationLogs.CONVERT,
                        userName);
                return null;
        }
        DeviceMigrationLogs.getInstance().addDebugLog("Got newid for " + key + "newvalue=" + id, tableName, DeviceMigrationLogs.CONVERT,
                userName);
        return id;
    }

    /**
     * Only "AlertID" is known. It increments the event manager's shared sequence counter and
     * returns the new value. Any other key logs and returns null.
     */
    private static Integer getIntID(String key, String userName, String tableName) {
        Integer id = null;
        switch (key) {
            case "AlertID":
                id = EventMgr.emgr.seqNum.incrementAndGet();
                break;
            default:
                DeviceMigrationLogs.getInstance().addDebugLog("wrong " + key + "passed", tableName, DeviceMigrationLogs.CONVERT,
                        userName);
                return null;
        }

        return id;
    }

    /**
     * Gives every listed column a fresh id from getIntID on each call, with no map, so one old id
     * seen in two rows gets two different new ids. key is the converterName from convertRow.
     */
    private static MickeyOrMap intidConverter(String userName, String tableName, ArrayList<String> colnames, MickeyOrMap row,
            MickeyOrMap toRet, HashMap<String, Object> converterValues, String key, ArrayList colNameList) throws Exception {
        Iterator<String> it = colnames.iterator();
        while (it.hasNext()) {
            String column = it.next();
            // The old value is parsed only for the log, yet a non-integer value still throws here.
            Integer oldid = Integer.parseInt(row.get(column).toString());
            Integer newid = getIntID(key, userName, tableName);
            toRet.set(column, newid);
            colNameList.remove(column);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting id for column " + column + " oldvalue=" + oldid + " newvalue="
                    + newid, tableName, DeviceMigrationLogs.CONVERT, userName);
        }
        return toRet;
    }

    /**
     * Converts encrypted columns from the old topology community key to the new one. Both keys are
     * read from converterValues.
     */
    private static MickeyOrMap communityConverter(String userName, String tableName, ArrayList<String> colnames, MickeyOrMap row,
            MickeyOrMap toRet, HashMap<String, Object> converterValues, String key, ArrayList colNameList, String converterName)
            throws Exception {
        String oldCommunity = (String) converterValues.get("OLD_TOPOLOGY_COMMUNITY");
        String newCommunity = (String) converterValues.get("TOPOLOGY_COMMUNITY");
        return earConverter(oldCommunity, newCommunity, tableName, row, toRet, colnames, userName, colNameList, converterName);
    }

    /**
     * Works like communityConverter but takes its keys from the old and new REST API key entries
     * in converterValues.
     */
    private static MickeyOrMap restAPIKeyConverter(String userName, String tableName, ArrayList<String> colnames, MickeyOrMap row,
            MickeyOrMap toRet, HashMap<String, Object> converterValues, String converterName, ArrayList colNameList) throws Exception {
        String oldCommunity = (String) converterValues.get("OLD_REST_API_KEY_AUTH");
        String newCommunity = (String) converterValues.get("REST_API_KEY_AUTH");
        return earConverter(oldCommunity, newCommunity, tableName, row, toRet, colnames, userName, colNameList, converterName);
    }

    /**
     * Each column is decrypted with the old key and encrypted again with the new key through
     * ITOMSecurityUtil. Values must not be null, because toString is called on them. The plain
     * value is not logged, only the column name.
     */
    private static MickeyOrMap earConverter(String oldCommunity, String newCommunity, String tableName, MickeyOrMap row,
            MickeyOrMap toRet, ArrayList<String> colnames, String userName, ArrayList colNameList, String converterName)
            throws Exception {
        Iterator<String> it = colnames.iterator();
        while (it.hasNext()) {
            String column = it.next();
            String colValue = row.get(column).toString();
            String colOrgValue = ITOMSecurityUtil.getInstance().decryptWithKey(oldCommunity, colValue);
            String newValue = ITOMSecurityUtil.getInstance().encryptWithKey(newCommunity, colOrgValue);
            toRet.set(column, newValue);
            colNameList.remove(column);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting " + converterName + " for column " + column, tableName,
                    DeviceMigrationLogs.CONVERT, userName);
        }
        return toRet;
    }

    /**
     * Maps credential ids through the map stored under the table name plus ".CREDENTIALIDMap", so
     * table "X" reads "X.CREDENTIALIDMap". Keys are Long. An id not in the map sets the column to
     * null, and a table with no map throws.
     */
    private static MickeyOrMap credentialConverter(String tableName, ArrayList<String> colnames, MickeyOrMap row, MickeyOrMap toRet,
            HashMap<String, Object> converterValues, ArrayList colNameList) throws Exception {
        Iterator<String> it = colnames.iterator();
        while (it.hasNext()) {
            String column = it.next();
            Long credId = Long.parseLong(row.get(column).toString());
            // The map is read again for each column. It does not change during the loop.
            HashMap credentialMap = (HashMap) converterValues.get(tableName + ".CREDENTIALIDMap");
            Object newCredId = credentialMap.get(credId);
            toRet.set(column, newCredId);
            colNameList.remove(column);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting CREDENTIALID for column " + column + " oldvalue=" + credId
                    + " newvalue=" + newCredId, tableName, DeviceMigrationLogs.CONVERT, (String) converterValues.get("username"));
        }
        return toRet;
    }
}
