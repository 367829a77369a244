/*
 * Rewrites the ENTITY and, for some codes, the ALARMCODE of one alarm row for a device moved
 * between probes. The alarm code's pattern picks which old-to-new maps (moname, MOID, POLLID,
 * COMMONPOLLID or probe ID) are substituted into the text. Rows with AlarmProfile codes are marked
 * for deletion instead. Each result is cached in converterValues under entityMap and alarmCodeMap,
 * so later calls with the same converterValues reuse it. Converted columns are removed from the
 * caller's colNameList.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationLogs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class AlarmRowConverters {

    /**
     * Reads only from row and writes results into toRet, which is returned; converterValues is
     * updated with the caches.
     */
    public static MickeyOrMap convertRow(MickeyOrMap row, HashMap<String, Object> converterValues, ArrayList colNameList, ArrayList<String> colnames, String tableName, String key, MickeyOrMap toRet) throws Exception
    {
        DeviceMigrationLogs.getInstance().addDebugLog("Going to convert the row " + row, tableName, DeviceMigrationLogs.CONVERT, (String) converterValues.get("username"));

        String entity = (String) row.get("ENTITY");
        String ac = null;
        // The alarm code is read only when ALARMCODE is listed; otherwise ac stays null and the
        // row is left as it is.
        if (colNameList.contains("ALARMCODE")) {
            ac = (String) row.get("ALARMCODE");
        }
        // The original values are kept because ac and entity are overwritten below, and the cache
        // must be keyed by what was read.
        String oldac = ac, oldentity = entity;

        HashMap entityMap = (HashMap) converterValues.get("entityMap");
        HashMap alarmCodeMap = (HashMap) converterValues.get("alarmCodeMap");

        if (entityMap == null) {
            entityMap = new HashMap();
        }
        if (alarmCodeMap == null) {
            alarmCodeMap = new HashMap();
        }
        // Cache hit: an entity already converted under the same alarm code reuses its result
        // without re-matching patterns; the alarm code is taken from the cache only when present.
        if (entityMap.get(ac + "\0" + entity) != null) {
            toRet.set("ENTITY", entityMap.get(ac + "\0" + entity));
            colNameList.remove("ENTITY");
            if (colNameList.contains("ALARMCODE") && alarmCodeMap.get(ac) != null) {
                toRet.set("ALARMCODE", alarmCodeMap.get(ac));
                colNameList.remove("ALARMCODE");
            }
            return toRet;
        }

        // Both probe IDs must be present, since toString is called on them; they are needed only
        // on a cache miss.
        String oldProbeID = converterValues.get("oldPROBEID").toString();
        String newProbeID = converterValues.get("newPROBEID").toString();

        HashMap probeIDMap = new HashMap();
        probeIDMap.put(oldProbeID, newProbeID);

        HashMap monameMap = (HashMap) converterValues.get("monameMap");

        //COMMMONPOLLID
        HashMap commonpollidMap = (HashMap) converterValues.get("COMMONPOLLIDMap");

        //POLLID
        HashMap pollIdMap = (HashMap) converterValues.get("POLLIDMap");

        //MOID
        HashMap moidIdMap = (HashMap) converterValues.get("MOIDMap");

        // Without an alarm code there is no format to convert by, so the entity is copied as it is.
        if (ac == null) {
            // ENTITY is not set here and nothing is removed from colNameList, and nothing is
            // cached.
            return toRet;
        }
        /*First Ignoring the AlarmProfile Related Rows*/
        if (Pattern.matches("AlarmProfile_.*", ac)) {
            // Returned before caching, so every AlarmProfile row is checked again on its own.
            toRet.setDeleteRow(true);
            return toRet;
        } else if (Pattern.matches("EVENT-ALARM.*", ac)) {
            // rep moname in ENTITY
            entity = replaceInEntity(entity, monameMap);
        } else if (Pattern.matches("SYSLOG-ALARM.*", ac)) {
            //rep moname in ENTITY
            //rep MOID.
            entity = replaceInEntity(entity, monameMap);
            // The moname map is applied first, and the MOID map then runs on that result.
            entity = replaceInEntity(entity, moidIdMap);
        } else if (Pattern.matches("THREE-POLL.*", ac)
                || Pattern.matches("ONE-POLL.*", ac)
                || Pattern.matches("DEVICE-DOWN.*", ac)
                || Pattern.matches("THREE POLL.*", ac)
                || Pattern.matches("ONE POLL.*", ac)
                || Pattern.matches("DEVICE DOWN.*", ac)) {
            // rep moname in ENTITY
            entity = replaceInEntity(entity, monameMap);

        } else if (Pattern.matches(".*TEST_PASS_.*", ac)
                || Pattern.matches(".*TEST_FAIL.*", ac)) {
            entity = replaceInEntity(entity, monameMap);
        } else if (Pattern.matches("IpslaTrap.*", ac)
                || Pattern.matches("DataCollection_SchedulerRefreshWMI.*", ac)) {
            // Only the old probe ID is replaced with the new one.
            entity = replaceInEntity(entity, probeIDMap);
        } else if (Pattern.matches("FileFolderMonitor_ErrorMsg_.*", ac)) {
            entity = replaceInEntity(entity, monameMap);
        } else if (Pattern.matches("FileMonitor_.*", ac)
                || Pattern.matches("IF_DISCARD_.*", ac)
                || Pattern.matches("IF_UTIL_.*", ac)
                || Pattern.matches("IF_ERROR_.*", ac)
                || Pattern.matches("Hardware_.*", ac)
                || Pattern.matches("VCENTER_DISCOVERY", ac)
                || Pattern.matches("VMware-Discovery", ac)
                || Pattern.matches("SWITCHSTACK_.*", ac)) {
            entity = replaceInEntity(entity, moidIdMap);
        } else if (Pattern.matches("OpManager_WMIDatadll_Corrupt", ac)
                || Pattern.matches("ENGINE_ID", ac)
                || Pattern.matches("OpManager_PollRateErr_.*", ac)
                || Pattern.matches("LAMA_.*", ac)) {

            // We don't have to convert this row.
            DeviceMigrationLogs.getInstance().addDebugLog("Not converting this row " + row, tableName, DeviceMigrationLogs.CONVERT, (String) converterValues.get("username"));
        } else if (Pattern.matches("AD_THRESHOLD_.*", ac)
                || Pattern.matches("AD_SERVICE.*", ac)
                || Pattern.matches("EXCHANGE_THRESHOLD_.*", ac)
                || Pattern.matches("EXCHANGE_SERVICE.*", ac)
                || Pattern.matches("MSSQL_THRESHOLD_.*", ac)
                || Pattern.matches("MSSQL_SERVICE.*", ac)
                || Pattern.matches("ML_THRESHOLD.*", ac)
                || Pattern.matches("THRESHOLD.*", ac)
                || Pattern.matches("DATACOLL_.*", ac)
                || Pattern.matches("SCRIPT_.*", ac)
                || Pattern.matches("CATEGORY_POLL.*", ac)
                || Pattern.matches("PollFailure.*", ac)) {

            // The code itself is rewritten here as well, since these codes carry poll IDs.
            // COMMONPOLLID runs before POLLID, on the result of the previous step, and a missing
            // map is skipped.
            if(commonpollidMap != null) {
                entity = replaceInEntity(entity, commonpollidMap);
                ac = replaceInEntity(ac, commonpollidMap);
            }
            if(pollIdMap != null) {
                entity = replaceInEntity(entity, pollIdMap);
                ac = replaceInEntity(ac, pollIdMap);
            }
        } else if (Pattern.matches("WINNT-SERVICE.*", ac)
                || Pattern.matches("SERVICE.*", ac)) {
            entity = replaceInEntity(entity, monameMap);
            entity = replaceInEntity(entity, moidIdMap);
        } else if (Pattern.matches("URL.*", ac)
                || Pattern.matches("STORAGE_.*", ac)
                || Pattern.matches("PRINTER-.*", ac)
                || Pattern.matches("PORT_.*", ac)
                || Pattern.matches("UPS-.*", ac)
                || Pattern.matches("IF-.*", ac)
                || Pattern.matches("NETWORK_PATH.*", ac)
                || Pattern.matches("FCSWITCH_.*", ac)
                || Pattern.matches("WMIThreadBlocks.*", ac)
                || Pattern.matches("IPDriver_Failure.*", ac)
                || Pattern.matches("HAPair_.*", ac)
                || Pattern.matches("Device_.*", ac)
                || Pattern.matches("EVENTLOG-ALARM.*", ac)
                || Pattern.matches("AP_.*", ac)
                || Pattern.matches("UCS_.*", ac)
                || Pattern.matches(".*_SERVICE_.*", ac)
                || Pattern.matches(".*VMware.*", ac)
                || Pattern.matches("VM_.*", ac)
                || Pattern.matches("HyperV-.*", ac)) {

            entity = replaceInEntity(entity, monameMap);
        } else if (Pattern.matches("Trap-.*", ac)) {
            entity = replaceInEntity(entity, monameMap);
        }

        // Remember the converted entity and alarm code so that later rows with the same values reuse them.
        toRet.set("ALARMCODE", ac);
        toRet.set("ENTITY", entity);
        // Removing both names tells the caller these columns are already filled in toRet.
        colNameList.remove("ALARMCODE");
        colNameList.remove("ENTITY");
        // Caches by the original alarm code and entity together, as the conversion depends on both.
        entityMap.put(oldac + "\0" + oldentity, entity);
        alarmCodeMap.put(oldac, ac);
        // Storing the maps back keeps a cache that was newly created above for the next row.
        converterValues.put("entityMap", entityMap);
        converterValues.put("alarmCodeMap", alarmCodeMap);
        return toRet;
    }

    /*
     * Replaces every old name (map key) found in the entity with its new name (map value), in one
     * pass so that a new value is never replaced again; the longest key wins, and a key does not
     * match inside a longer number.
     */
    private static String replaceInEntity(String entity, HashMap map) throws Exception {
        // Keys are turned into strings so that numeric keys match the text; the values are written
        // with toString.
        HashMap<String, Object> textMap = new HashMap<>();
        for (Object entry : map.entrySet()) {
            textMap.put(((Map.Entry) entry).getKey().toString(), ((Map.Entry) entry).getValue());
        }
        // An empty map leaves the entity as it is and compiles no pattern.
        if (textMap.isEmpty()) {
            return entity;
        }
        // With {5→9, 55→77} the pattern is (?<!\d)(?:\Q55\E|\Q5\E)(?!\d), so "55_5_155" becomes
        // "77_9_155": 55 is tried before 5, and the digits inside 155 never match.
        String keys = textMap.keySet().stream().sorted(Comparator.comparing(String::length).reversed())
                .map(Pattern::quote).collect(Collectors.joining("|"));
        // The matched text is exactly a key because each key is quoted, and quoteReplacement makes
        // $ or \ in a new value literal.
        return Pattern.compile("(?<!\\d)(?:" + keys + ")(?!\\d)").matcher(entity)
                .replaceAll(match -> Matcher.quoteReplacement(textMap.get(match.group()).toString()));
    }
}
