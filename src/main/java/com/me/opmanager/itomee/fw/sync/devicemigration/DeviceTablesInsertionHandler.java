/*
 * Reacts to the outcome of a device-table insertion run inside a CodeBlock during device
 * migration. On success or failure it starts a thread that branches on NmsUtil.isCentral (central
 * server or probe), updates the name lists kept in the shared "DeviceValues" and "ConverterValues"
 * maps, and sends the whole map on with a new "NotificationType". The map given to the constructor
 * is the one message object that every callback and thread reads and changes, with no locking.
 * invokeFinally, after an insert that did not fail and was not dynamic, schedules a delayed
 * refresh that resolves each inserted device by name and adds it to the device cache.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.zoho.mickey.api.CodeBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceTablesInsertionHandler implements CodeBlock.Handler {

    /**
     * The migration message; the code here reads "DataObjectValue", "ConverterValues",
     * "DeviceValues", "fromProbe", "toProbe" and "username" from it.
     */
    private final HashMap map;
    /**
     * Starts true and only invokeOnFailure clears it; invokeFinally reads it to decide on the
     * cache refresh.
     */
    private boolean insertSuccess = true;
    /**
     * True when the insert carries a "DynamicObject"; such inserts never trigger the cache
     * refresh.
     */
    private boolean isDynamicInsert = false;

    public DeviceTablesInsertionHandler(HashMap map) {
        this.map = map;
        // "DataObjectValue" must be present and a HashMap, or construction fails with a
        // NullPointerException or ClassCastException.
        HashMap obj = (HashMap) map.get("DataObjectValue");
        if (obj.get("DynamicObject") != null){
            isDynamicInsert = true;
        }
    }

    @Override
    public void invokeBefore(CodeBlock cb) {
        return;
    }

    @Override
    public void invokeOnSuccess(CodeBlock cb) {
        // The work runs on its own thread so the callback returns at once, and any exception
        // inside is caught and logged there rather than reaching the CodeBlock.
        new Thread(() -> {
            if (NmsUtil.isCentral) {
                doCentralSuccessProcessing();
            } else {
                doProbeSuccessProcessing();
            }
        }).start();
    }

    @Override
    public void invokeOnFailure(CodeBlock cb, Throwable thrwbl) {
        // Cleared on the calling thread, not inside the spawned one, so a later invokeFinally call
        // on this handler already sees the failure.
        insertSuccess = false;
        new Thread(() -> {
            if (NmsUtil.isCentral) {
                doCentralFailProcesing();
            } else {
                doProbeFailProcessing();
            }
        }).start();
    }

    @Override
    public void invokeFinally(CodeBlock cb) {
        if (insertSuccess && !isDynamicInsert) {
            try{
                // Refresh the device cache in the background after a short delay
                new Thread(()->{
                    try {
                        // Waits 10 seconds before refreshing; an interrupt is swallowed, so the
                        // refresh then simply runs early.
                        Thread.sleep(10000);
                    } catch (InterruptedException ex) {
                    }
                    refreshDeviceCache();
                }).start();
            }catch(Exception ex){
                // Only a failure to create or start the thread lands here; errors during the
                // refresh are caught inside refreshDeviceCache.
                ex.printStackTrace();
            }
        }
           
    }
    /**
     * Walks the "OpManagerObject" rows of DataObjectValue.SchemaObject, looks each NAME up through
     * TopoAPI and adds the found object to the device cache; names with no topology object are
     * logged and skipped. Any exception, such as a missing key or a null NAME, ends the whole loop
     * and is only printed.
     */
    private void refreshDeviceCache(){
        try{
            HashMap<String, Object> outputValues = (HashMap) map.get("DataObjectValue");
            HashMap converterValues = (HashMap) map.get("ConverterValues");
            String userName = (String)converterValues.get("username");
            HashMap finalSchemaObj = (HashMap) outputValues.get("SchemaObject");
                ArrayList deviceList = (ArrayList) finalSchemaObj.get("OpManagerObject");
                TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                Iterator itr = deviceList.iterator();
                while(itr.hasNext()){
                    HashMap row = (HashMap)itr.next();
                    String moName = row.get("NAME").toString();
                    OpManagerObject obj = (OpManagerObject) topoAPI.getByName(moName);
                    if (obj == null) {
                        DeviceMigrationLogs.getInstance().addLog("Device not available as obj is null", "DEVICECACHE", DeviceMigrationLogs.INSERT, userName);
                        continue;
                    }

                    // The debug entry is written only when addDevice returns a non-null cache
                    // entry.
                    DeviceCache device = DeviceCacheHandler.getInstance().addDevice(obj);
                    if (device != null) {
                        DeviceMigrationLogs.getInstance().addDebugLog("Device cache refreshed ", "DEVICECACHE", DeviceMigrationLogs.INSERT, userName);
                    }
                }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Records the batch as failed, sets the migration status to failed, then sends the NAME of
     * every inserted row to the "toProbe" region as DEVICE_FAILED_LIST. Errors are logged under
     * the top-level "username".
     */
    private void doCentralFailProcesing() {
        try {
            doFailProcessing();
            DeviceMigrationListener.getInstance().processMigrationStatusConstants(map, DeviceMigrationListener.MigrationStatusConstants.UPDATE_STATUS_MIGRATION_FAIL, null);
            HashMap<String, Object> outputValues = (HashMap) map.get("DataObjectValue");
            HashMap<String, Object> converterValues = (HashMap) map.get("ConverterValues");
            // Clears the processed list in the converter values so a failed batch is not counted
            // as done.
            converterValues.remove("DEVICE_PROCESSED_NAME_LIST");
            HashMap finalSchemaObj = (HashMap) outputValues.get("SchemaObject");
            ArrayList opmObj = (ArrayList) finalSchemaObj.get("OpManagerObject");
            // Example: rows [{NAME:"a"}, {NAME:"b"}] give ["a", "b"].
            ArrayList newDeviceList = new ArrayList();
            for (Object deviceName : opmObj) {
                newDeviceList.add(((HashMap) deviceName).get("NAME"));
            }
            map.put("DEVICE_FAILED_LIST", newDeviceList);
            map.put("NotificationType", DeviceMigrationListener.MigrationConstantsProbe.MOVE_DELETE_CENTRAL_FAILED_DEVICE_TOPROBE);
            // A non-null region makes sendData use the region-addressed transfer.
            sendData((String) map.get("toProbe"), map, false);
            DeviceMigrationLogs.getInstance().addDebugLog("Failed  CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", " CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
        } catch (Exception e) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error in sending data", e, "FAIL_PROCESSING", DeviceMigrationLogs.INSERT, (String)map.get("username"));
        }

    }

    /**
     * Probe counterpart of the failure path: records the failed names and reports back without a
     * region id.
     */
    private void doProbeFailProcessing() {
        try {
            doFailProcessing();
            // As on central: the failed batch's processed names must not reach the completed list.
            ((HashMap) map.get("ConverterValues")).remove("DEVICE_PROCESSED_NAME_LIST");
            map.put("NotificationType", DeviceMigrationListener.MigrationConstantsCentral.MOVE_DEVICE_COMPLETE_PROCESSING_FAILED_TOPROBE);
            // A null region selects the transfer form that takes no region.
            sendData(null, map, false);
            DeviceMigrationLogs.getInstance().addDebugLog("Failed  CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", " CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
        } catch (Exception e) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error in sending data", e, "FAIL_PROCESSING", DeviceMigrationLogs.INSERT, (String)map.get("username"));
        }

    }

    /**
     * Appends the current "NAME" list to DEVICE_FAILED_NAME_LIST, creating it when absent, and
     * drops this batch's PassThruObject. Example: failed ["a"], NAME ["b"] give ["a", "b"]. A
     * missing NAME list throws, and the callers log it.
     */
    private void doFailProcessing() throws Exception {
        HashMap<String, Object> deviceValues = (HashMap) map.get("DeviceValues");
        deviceValues.remove("PassThruObject");
        ArrayList<String> failedList = (ArrayList) deviceValues.get("DEVICE_FAILED_NAME_LIST");
        if (failedList == null) {
            failedList = new ArrayList();
        }

        ArrayList currentNameList = (ArrayList) deviceValues.get("NAME");
        failedList.addAll(currentNameList);
        deviceValues.put("DEVICE_FAILED_NAME_LIST", failedList);
        map.put("DeviceValues", deviceValues);
    }

    /**
     * Moves this batch's processed names into DEVICE_COMPLETED_NAME_LIST and marks success, then
     * branches on whether DEVICE_TO_BE_PROCESSED_NAME_LIST is empty. If names remain, this batch's
     * pass-through map is stored and MOVE_DEVICE_START_FROMPROBE goes to "fromProbe" for the next
     * device. Once none remain, all stored pass-through maps are merged into the device values and
     * MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE is sent.
     */
    private void doCentralSuccessProcessing() {
        try {
            HashMap<String, Object> deviceValues = (HashMap) map.get("DeviceValues");
            HashMap converterValues = (HashMap) map.get("ConverterValues");
            ArrayList nameList = (ArrayList) deviceValues.get("DEVICE_TO_BE_PROCESSED_NAME_LIST");
            ArrayList<String> completedList = (ArrayList) deviceValues.get("DEVICE_COMPLETED_NAME_LIST");
            // Removed rather than read, so the next message does not carry it. Example: completed
            // ["a"] and processed ["b"] give ["a", "b"]; with no completed list, the processed
            // list itself becomes it.
            ArrayList currentNameList = (ArrayList) converterValues.remove("DEVICE_PROCESSED_NAME_LIST");
            if (completedList == null) {
                completedList = currentNameList;
            } else {
                completedList.addAll(currentNameList);
            }

            deviceValues.put("DEVICE_COMPLETED_NAME_LIST", completedList);
            String regionID = (String) map.get("fromProbe");
            DeviceMigrationListener.getInstance().processMigrationStatusConstants(map, DeviceMigrationListener.MigrationStatusConstants.UPDATE_STATUS_MIGRATION_SUCCESS, null);
            // The to-be-processed list must be present; a null list throws and the catch below
            // logs it.
            if (nameList.isEmpty()) {
                HashMap passMap = (HashMap) deviceValues.remove("PassThruObject");
                HashMap completePassMap = (HashMap) deviceValues.remove("PassThruDevicesObject");
                if (completePassMap == null) {
                    completePassMap = new HashMap();
                }

                // Keyed by the now-empty remaining list. Only the values matter, as they are
                // merged at once.
                completePassMap.put(nameList, passMap);
                HashMap combinedMap = this.mergePassThruMaps(completePassMap.values());
                deviceValues.putAll(combinedMap);
                map.put("DeviceValues", deviceValues);
                map.put("NotificationType", DeviceMigrationListener.MigrationConstantsProbe.MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE);
                this.sendData(regionID, map, false);
                DeviceMigrationLogs.getInstance().addDebugLog("Sending  MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE", " MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
            } else {
                HashMap passMap = (HashMap) deviceValues.remove("PassThruObject");
                HashMap completePassMap = (HashMap) deviceValues.remove("PassThruDevicesObject");
                if (completePassMap == null) {
                    completePassMap = new HashMap();
                }

                // A copy is the key so it cannot change with the live list, which checkCriteria
                // shortens by one name per device; a key whose hash changed could no longer be
                // found. Example: with ["c", "d"] still pending, this batch is stored under ["c",
                // "d"].
                completePassMap.put((ArrayList) nameList.clone(), passMap);
                deviceValues.put("PassThruDevicesObject", completePassMap);
                map.put("DeviceValues", deviceValues);
                map.put("NotificationType", DeviceMigrationListener.MigrationConstantsProbe.MOVE_DEVICE_START_FROMPROBE);
                this.sendData(regionID, map, false);
                DeviceMigrationLogs.getInstance().addDebugLog("Sending  MOVE_DEVICE_START_FROMPROBE", " MOVE_DEVICE_START_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
            }

            DeviceMigrationLogs.getInstance().addDebugLog("Ending  CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", " CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
        } catch (Exception ex) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error in sending data", ex, "FAIL_PROCESSING", DeviceMigrationLogs.INSERT, (String)map.get("username"));
        }

    }

    /**
     * On a probe, success only forwards the whole map to the central server.
     */
    private void doProbeSuccessProcessing() {
        try {
            map.put("NotificationType", DeviceMigrationListener.MigrationConstantsCentral.MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE);
            sendData(null, map, false);
        } catch (Exception ex) {
           DeviceMigrationLogs.getInstance().addErrorLog("Error in sending data", ex, "FAIL_PROCESSING", DeviceMigrationLogs.INSERT, (String)map.get("username"));
        }
    }

    /**
     * Concatenates the lists of equal keys across all maps. Example: {X:[1]} and {X:[2], Y:[3]}
     * give {X:[1,2], Y:[3]}; the order between maps follows the collection's iteration order,
     * which for HashMap values is not defined. The first list for a key is copied, so later addAll
     * calls leave the source maps unchanged. A null map in the collection throws.
     */
    private HashMap mergePassThruMaps(Collection<Map<String, List<String>>> list) {
        HashMap<String, List<String>> combinedMap = new HashMap();
        Iterator listIterator = list.iterator();

        while (listIterator.hasNext()) {
            Map<String, List<String>> map = (Map) listIterator.next();
            Iterator entryIterator = map.entrySet().iterator();

            while (entryIterator.hasNext()) {
                Map.Entry<String, List<String>> entry = (Map.Entry) entryIterator.next();
                String key = entry.getKey();
                List<String> value = entry.getValue();
                if (combinedMap.containsKey(key)) {
                    List<String> existingList = combinedMap.get(key);
                    existingList.addAll(value);
                } else {
                    combinedMap.put(key, new ArrayList(value));
                }
            }
        }

        return combinedMap;
    }

    /**
     * A null regionID selects the transfer without a region; otherwise the data goes to that
     * region. Every caller in this class passes false for advancedEncryption.
     */
    private void sendData(String regionID, HashMap map, boolean advancedEncryption) throws Exception {
        if (regionID == null) {
            ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(map, advancedEncryption), DeviceMigrationListener.getInstance().getModuleID(), 1);
        } else {
            ITOMEEDataTransfer.getInstance().sendData(regionID, DataObjectUtil.getDataObject(map, advancedEncryption), DeviceMigrationListener.getInstance().getModuleID(), true);
        }

    }
}
