/*
 * Relays device-migration steps between a central server and two probes, choosing the work from
 * the numeric NotificationType carried in each payload map. setRequest sends each code range to
 * one of three handlers: probe steps, central steps, or status and log updates. A typical step
 * does local work through EEDeviceMoveUtil, EEDynamicDataMoveUtil or DeviceMigrationLogs, then
 * overwrites NotificationType in the same map and sends it on. The map therefore carries all state
 * between hops, under keys such as DeviceValues, toProbe, fromProbe, DataObjectValue,
 * ConverterValues and PROCESS_TOKEN. The dynamic-row phase shown runs as a loop: central 106 sends
 * 7 to the target probe, that probe replies 107, and central asks the source probe for more with 6
 * until the status reads "completed". It then finishes with 8 on the source probe, 108 on central
 * and 9 on the target probe.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditTaskHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Module listener that both sends and receives under module ID 7, so a peer on the other side must
 * use the same ID for its messages to reach this class.
 */
public class DeviceMigrationListener implements ModuleListener {

    /**
     * Status codes 1001 to 1007 fall in setRequest's 1000 to 1099 range. Only ADD_LOGS_TO_CENTRAL,
     * UPDATE_STATUS_MIGRATION_SUCCESS and UPDATE_STATUS_MIGRATION_FAIL do any work; the others
     * only return an ACK.
     */
    public static class MigrationStatusConstants {

        public static final int UPDATE_STATUS_MIGRATION_STARTED = 1001;
        public static final int UPDATE_STATUS_IN_PROGRESS = 1002;
        public static final int UPDATE_STATUS_FAIL = 1003;
        public static final int ADD_LOGS_TO_CENTRAL = 1004;
        public static final int UPDATE_STATUS_DYNAMIC_FAIL = 1005;
        public static final int UPDATE_STATUS_MIGRATION_SUCCESS = 1006;
        public static final int UPDATE_STATUS_MIGRATION_FAIL = 1007;
    }
    
    /**
     * Step codes 1 to 9 handled by processMigrationConstantsProbe through setRequest's 0 to 99
     * range. A new probe step must stay below 100 or it will be routed to the central handler.
     */
    public static class MigrationConstantsProbe {
         
        public static final int MOVE_DEVICE_START_FROMPROBE = 1;
        public static final int MOVE_DEVICE_CHECK_CRITERIA_TOPROBE = 2;
        public static final int MOVE_DEVICE_START_SEND_DEVICE_FROMPROBE = 3;
        public static final int MOVE_DEVICE_START_PROCESSING_TOPROBE = 4;
        public static final int MOVE_DELETE_CENTRAL_FAILED_DEVICE_TOPROBE = 5;
        public static final int MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE = 6;
        public static final int MOVE_DEVICE_PROCESS_DYNAMIC_TOPROBE = 7;
        public static final int DELETE_DEVICE_FROMPROBE = 8;
        public static final int COMPLETE_MIGRATION_TOPROBE = 9;
    }

    /**
     * Step codes 101 to 108 handled by processMigrationConstantsCentral through setRequest's 100
     * to 199 range.
     */
    public static class MigrationConstantsCentral {
        public static final int MOVE_DEVICE_CRITERIA_TOPROBE = 101;
        public static final int MOVE_DEVICE_CRITERIA_FROMPROBE = 102;
        public static final int MOVE_DEVICE_START_SEND_DEVICE_TOPROBE = 103;
        public static final int MOVE_DEVICE_COMPLETE_PROCESSING_FAILED_TOPROBE = 104;
        public static final int MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE = 105;
        public static final int MOVE_DEVICE_SEND_DYNAMIC_TOPROBE = 106;
        public static final int MOVE_DEVICE_COMPLETE_DYNAMIC_PROCESSING_FROMPROBE = 107;
        public static final int DELETE_DEVICES = 108;
        
    }
    
    /**
     * Map key holding the step code. Each forwarding step overwrites it just before sending, and
     * that value is what the receiving side dispatches on.
     */
    public static final String NOTIFICATION_TYPE = "NotificationType";
    /**
     * Lazily created single instance. Creating it also registers it for notifications, so a second
     * instance would register the module a second time.
     */
    private static DeviceMigrationListener instance = null;

    /**
     * Registers with SPPNOCHandler when the server role is 1 and with NOCServerCommAPI when it is
     * 2; any other role registers nothing. A registration exception is printed and swallowed, so
     * construction still succeeds, but the instance may then receive no notifications.
     */
    private DeviceMigrationListener() {
        try {
            if (1 == NmsUtil.getServerRole()) {
                SPPNOCHandler.getInstance().registerForNotification(getModuleID(), this);
            } else if (2 == NmsUtil.getServerRole()) {
                NOCServerCommAPI.getInstance().registerForNotification(getModuleID(), this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that two threads calling this first cannot both construct, and so both
     * register, a listener.
     */
    public static synchronized DeviceMigrationListener getInstance() {
        if (instance == null) {
            instance = new DeviceMigrationListener();
        }
        return instance;
    }
    
    /**
     * Wraps the whole map with DataObjectUtil.getDataObject, using the given encryption flag. With
     * a null region it uses the ITOMEEDataTransfer overload that takes no target region; the
     * probe-side steps call it that way. With a region it uses the region-addressed overload; the
     * central-side steps pass a probe's toProbe or fromProbe value.
     */
    private void sendData(String regionID, HashMap map, boolean advancedEncryption) throws Exception{
        if(regionID == null){
            ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(map, advancedEncryption), getModuleID(), 1);
        }else{
            ITOMEEDataTransfer.getInstance().sendData(regionID, DataObjectUtil.getDataObject(map, advancedEncryption), getModuleID(), true);
        }
    }

    /**
     * Entry point for every incoming notification. Any exception thrown by a handler is caught
     * here, logged under the current type, and answered with an ACK that carries the exception
     * message instead of being rethrown.
     */
    @Override
    public Properties setRequest(DataObject dataObject) {
        // Starts at 0 so the catch block can still log a type when the failure happens before
        // NotificationType is read. A missing key fails when the value is unboxed, and that
        // failure is logged as type 0.
        int notificationType = 0;
        try {
            HashMap map = (HashMap) dataObject.getObjectData();
            dataObject.getUserProperties();
            // The sender's region ID. It is handed to the handlers as probeName, and
            // ADD_LOGS_TO_CENTRAL uses it to tag the stored log rows.
            String probeName = dataObject.getRegionID();

            /*Probe Side Call*/
            notificationType = (Integer) map.get(NOTIFICATION_TYPE);
            // Ranges have gaps. For example, 150 goes to the central handler, while 500 or 1100
            // match no branch and get a plain ACK without any work or log.
            if (notificationType >= 0 && notificationType <= 99) {
                return processMigrationConstantsProbe(map, notificationType, probeName);
            /*Central Side Call*/
            } else if (notificationType >= 100 && notificationType <= 199) {
                return processMigrationConstantsCentral(map, notificationType, probeName);
            } else if (notificationType >= 1000 && notificationType <= 1099) {
                return processMigrationStatusConstants(map, notificationType, probeName);
            }
        } catch (Exception e) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error in "+notificationType, e, "notificationType_"+notificationType, DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
            return EEFrameworkUtil.sendACKResponse("DeviceMigrationListener :: Exception : "+ e.getMessage());
        }
        return EEFrameworkUtil.sendACKResponse();
    }
    
    /**
     * Runs one probe-side step. Failures inside the cases that have their own try blocks are
     * logged and not rethrown. Failures in the other cases propagate to setRequest, which logs
     * them and returns an error ACK.
     */
    public Properties processMigrationConstantsProbe(HashMap map,int notificationType,String probeName)
            throws Exception {
        switch(notificationType) {
            // A null or empty completed list marks the first batch of a run. Only then is the
            // current log table cleared, so logs from earlier batches of the same run are kept.
            case MigrationConstantsProbe.MOVE_DEVICE_START_FROMPROBE :
                DeviceMigrationLogs.getInstance().addLog("Starting  MOVE_DEVICE_START_FROMPROBE", " MOVE_DEVICE_START_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                HashMap<String, Object> deviceValues =  (HashMap<String, Object>) map.get("DeviceValues");
                ArrayList<String> completedList =  (ArrayList<String>) deviceValues.get("DEVICE_COMPLETED_NAME_LIST");
                if(completedList == null || completedList.isEmpty()){
                    DeviceMigrationLogs.getInstance().cleanupCurrentTable();
               }
                // Receives the whole map, including DeviceValues and its completed list, as it
                // arrived.
                EEDeviceMoveUtil.getInstance().checkCriteria(map);
                DeviceMigrationLogs.getInstance().addLog("Ending  MOVE_DEVICE_START_FROMPROBE", " MOVE_DEVICE_START_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                break;
            // Runs the criteria check on this probe. The result goes back to central as step 102,
            // encrypted, under the key Probe2CriteriaReturnList.
            case MigrationConstantsProbe.MOVE_DEVICE_CHECK_CRITERIA_TOPROBE:
                DeviceMigrationLogs.getInstance().addLog("Starting  MOVE_DEVICE_CHECK_CRITERIA_TOPROBE", " MOVE_DEVICE_CHECK_CRITERIA_TOPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                deviceValues =  (HashMap<String, Object>) map.get("DeviceValues");
                completedList =  (ArrayList<String>) deviceValues.get("DEVICE_COMPLETED_NAME_LIST");
                if(completedList == null || completedList.isEmpty()){
                   DeviceMigrationLogs.getInstance().cleanupCurrentTable();
               }
                // The map is reused as the reply. NotificationType must be changed to 102 before
                // sendData, or central would route the reply back to its own 101 handler.
                HashMap toRet = EEDeviceMoveUtil.getInstance().checkCriteriaInProbe(map);
                map.put("Probe2CriteriaReturnList", toRet);
                map.put(NOTIFICATION_TYPE, MigrationConstantsCentral.MOVE_DEVICE_CRITERIA_FROMPROBE );
                sendData(null, map, true);
                DeviceMigrationLogs.getInstance().addLog("Ending  MOVE_DEVICE_CHECK_CRITERIA_TOPROBE", " MOVE_DEVICE_CHECK_CRITERIA_TOPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                break;
            // Only logs around sendDevicesToSecondProbe. Nothing here sends a reply or sets the
            // next code.
            case MigrationConstantsProbe.MOVE_DEVICE_START_SEND_DEVICE_FROMPROBE :
                DeviceMigrationLogs.getInstance().addLog("Starting  MOVE_DEVICE_START_SEND_DEVICE_FROMPROBE", " MOVE_DEVICE_START_SEND_DEVICE_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                EEDeviceMoveUtil.getInstance().sendDevicesToSecondProbe(map);
                DeviceMigrationLogs.getInstance().addLog("Ending  MOVE_DEVICE_START_SEND_DEVICE_FROMPROBE", " MOVE_DEVICE_START_SEND_DEVICE_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                break;
            // A failure while converting or starting the insert is answered to central as a failed
            // insert is (104); failures of the insert itself are answered by its handler.
            case MigrationConstantsProbe.MOVE_DEVICE_START_PROCESSING_TOPROBE :
                try{
                    DeviceMigrationLogs.getInstance().addLog("Starting  MOVE_DEVICE_START_PROCESSING_TOPROBE", " MOVE_DEVICE_START_PROCESSING_TOPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                    // convertRows returns the map that insertRows then works on, and the local
                    // reference is replaced with it.
                    map = EEDeviceMoveUtil.getInstance().convertRows(map);                
                    EEDeviceMoveUtil.getInstance().insertRows(map);                
                    DeviceMigrationLogs.getInstance().addLog("Ending  MOVE_DEVICE_START_PROCESSING_TOPROBE", " MOVE_DEVICE_START_PROCESSING_TOPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                }catch(Exception ex){
                    DeviceMigrationLogs.getInstance().addErrorLog("Error in MOVE_DEVICE_START_PROCESSING_TOPROBE", ex, "MOVE_DEVICE_START_PROCESSING_TOPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                    // convertRows has taken the rows out of the map; central's 104 does not read them.
                    map.putIfAbsent("DataObjectValue", new HashMap<>());
                    new DeviceTablesInsertionHandler(map).invokeOnFailure(null, ex);
                }
                break;
            // Removing DEVICE_FAILED_LIST means the list is not carried in this map after this
            // step. deleteDevices receives whatever the key held.
            case MigrationConstantsProbe.MOVE_DELETE_CENTRAL_FAILED_DEVICE_TOPROBE:
                DeviceMigrationLogs.getInstance().addLog("Starting  MOVE_DELETE_CENTRAL_FAILED_DEVICE_TOPROBE", " MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                ArrayList failedDevices = (ArrayList) map.remove("DEVICE_FAILED_LIST");
                EEDeviceMoveUtil.getInstance().deleteDevices(failedDevices);
                DeviceMigrationLogs.getInstance().addLog("Ending  MOVE_DELETE_CENTRAL_FAILED_DEVICE_TOPROBE", " MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                break;
            // sendDynamicRows gets only the two sub-maps and not the whole map. For that reason
            // toProbe is copied into DeviceValues first, so the next hop's target travels with it.
            case MigrationConstantsProbe.MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE:
                DeviceMigrationLogs.getInstance().addLog("Starting  MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE", " MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                HashMap deviceValues1 = (HashMap) map.get("DeviceValues");
                deviceValues1.put("toProbe", map.get("toProbe"));
                HashMap converterValues = (HashMap) map.get("ConverterValues");
                EEDynamicDataMoveUtil.getInstance().sendDynamicRows( deviceValues1,  converterValues );
                DeviceMigrationLogs.getInstance().addLog("Ending  MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE", " MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                break;
            // The incoming DataObjectValue is removed and then replaced with what insertRows
            // returns. The 107 reply to central therefore carries the inserted rows, still under
            // the DataObjectValue key, together with the same ConverterValues.
            case MigrationConstantsProbe.MOVE_DEVICE_PROCESS_DYNAMIC_TOPROBE:
                DeviceMigrationLogs.getInstance().addLog("Starting  MOVE_DEVICE_PROCESS_DYNAMIC_TOPROBE", " MOVE_DEVICE_PROCESS_DYNAMIC_TOPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                HashMap obj =  (HashMap) map.remove("DataObjectValue"); 
                converterValues = (HashMap) map.get("ConverterValues");
                HashMap convertedRows = EEDynamicDataMoveUtil.getInstance().convertRows(obj, converterValues);
                convertedRows = EEDynamicDataMoveUtil.getInstance().insertRows(convertedRows, converterValues);
                map.put("DataObjectValue", convertedRows);
                map.put("ConverterValues", converterValues);
                map.put(NOTIFICATION_TYPE, MigrationConstantsCentral.MOVE_DEVICE_COMPLETE_DYNAMIC_PROCESSING_FROMPROBE);
                // Central's 107 handler reads DynamicObject and DynamicTableStatus from this
                // DataObjectValue to decide whether to ask for more rows or finish.
                sendData(null, map, false);
                DeviceMigrationLogs.getInstance().addLog("Ending  MOVE_DEVICE_PROCESS_DYNAMIC_TOPROBE", " MOVE_DEVICE_PROCESS_DYNAMIC_TOPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                break;
            // On the source probe, marks each completed device unmanaged by name, then tells
            // central to do the same with 108 and archives this probe's logs. If any step throws,
            // the later steps are skipped and the error is only logged. That includes a null list,
            // a non-String name or a failed setManaged, and in those cases 108 is never sent.
            case MigrationConstantsProbe.DELETE_DEVICE_FROMPROBE:
                try{
                    DeviceMigrationLogs.getInstance().addLog("Starting  DELETE_DEVICE_FROMPROBE", " DELETE_DEVICE_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                    ArrayList completedNames =  (ArrayList)((HashMap )map.get("DeviceValues")).get("DEVICE_COMPLETED_NAME_LIST");
                    for(Object mo : completedNames){
                        String moName = (String)mo;
                        APIUtil.getInstance().setManaged(null, moName, "Device", false);
                    }
                    map.put(NOTIFICATION_TYPE, MigrationConstantsCentral.DELETE_DEVICES);
                    sendData(null, map, false);
                    DeviceMigrationLogs.getInstance().moveToArchiveTable();
                    DeviceMigrationLogs.getInstance().addLog("Ending  DELETE_DEVICE_FROMPROBE", " DELETE_DEVICE_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                }catch(Exception ex){
                    DeviceMigrationLogs.getInstance().addErrorLog("Error in DELETE_DEVICE_FROMPROBE", ex, "DELETE_DEVICE_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                }
                break;
            // The last step on the target probe: it only moves the current logs to the archive
            // table. A failure is logged and still answered with a plain ACK.
            case MigrationConstantsProbe.COMPLETE_MIGRATION_TOPROBE:
                try{
                        DeviceMigrationLogs.getInstance().moveToArchiveTable();
                }catch(Exception ex){
                    DeviceMigrationLogs.getInstance().addErrorLog("Error in COMPLETE_MIGRATION_TOPROBE", ex, "COMPLETE_MIGRATION_TOPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                }
                break;
            // Unknown probe codes are logged and still acknowledged normally.
            default:
                    OpManagerLogger.DISTOUT.log("Wrong ID for Device Migration ", 1);
                
        }
        return EEFrameworkUtil.sendACKResponse();
    }
    
    /**
     * Runs one central-side step. Most cases relay the map to either the target probe (toProbe) or
     * the source probe (fromProbe) under a new step code.
     */
    public Properties processMigrationConstantsCentral(HashMap map,int notificationType,String probeName)
            throws Exception {
        switch(notificationType) {
            // Clears the current log table on the first batch, as the probe does, then forwards to
            // the target probe as step 2, encrypted.
            case MigrationConstantsCentral.MOVE_DEVICE_CRITERIA_TOPROBE:
                DeviceMigrationLogs.getInstance().addLog("Starting  CENTRAL_MOVE_DEVICE_CRITERIA_TOPROBE", " CENTRAL_MOVE_DEVICE_CRITERIA_TOPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                HashMap<String, Object> deviceValues =  (HashMap<String, Object>) map.get("DeviceValues");
                ArrayList<String> completedList =  (ArrayList<String>) deviceValues.get("DEVICE_COMPLETED_NAME_LIST");
                if(completedList == null || completedList.isEmpty()){
                   DeviceMigrationLogs.getInstance().cleanupCurrentTable();
                }
                String regionID=(String) map.get("toProbe");
                map.put(NOTIFICATION_TYPE, MigrationConstantsProbe.MOVE_DEVICE_CHECK_CRITERIA_TOPROBE);
                sendData(regionID, map, true);
                DeviceMigrationLogs.getInstance().addLog("Ending  CENTRAL_MOVE_DEVICE_CRITERIA_TOPROBE", " CENTRAL_MOVE_DEVICE_CRITERIA_TOPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                break;
            // Passes the target probe's criteria result, which is still in the map, on to the
            // source probe as step 3.
            case MigrationConstantsCentral.MOVE_DEVICE_CRITERIA_FROMPROBE:
                DeviceMigrationLogs.getInstance().addLog("Starting  CENTRAL_MOVE_DEVICE_CRITERIA_FROMPROBE", " CENTRAL_MOVE_DEVICE_CRITERIA_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                regionID = (String) map.get("fromProbe");
                map.put(NOTIFICATION_TYPE, MigrationConstantsProbe.MOVE_DEVICE_START_SEND_DEVICE_FROMPROBE);
                sendData(regionID, map, false);
                DeviceMigrationLogs.getInstance().addLog("Ending  CENTRAL_MOVE_DEVICE_CRITERIA_FROMPROBE", " CENTRAL_MOVE_DEVICE_CRITERIA_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                break;
            // Forwards the map to the target probe as step 4. Send failures are logged here, and
            // the caller still gets a plain ACK.
            case MigrationConstantsCentral.MOVE_DEVICE_START_SEND_DEVICE_TOPROBE :
                try{
                    DeviceMigrationLogs.getInstance().addLog("Starting  CENTRAL_MOVE_DEVICE_START_SEND_DEVICE_TOPROBE", " CENTRAL_MOVE_DEVICE_START_SEND_DEVICE_TOPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                    regionID=(String) map.get("toProbe");
                    DataObjectUtil.getDataObject(map);
                    map.put(NOTIFICATION_TYPE, MigrationConstantsProbe.MOVE_DEVICE_START_PROCESSING_TOPROBE);
                    sendData(regionID, map, false);
                    DeviceMigrationLogs.getInstance().addLog("Ending  CENTRAL_MOVE_DEVICE_START_SEND_DEVICE_TOPROBE", " CENTRAL_MOVE_DEVICE_START_SEND_DEVICE_TOPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                }catch(Exception ex){
                    DeviceMigrationLogs.getInstance().addErrorLog("Error in CENTRAL_MOVE_DEVICE_START_SEND_DEVICE_TOPROBE", ex, "CENTRAL_MOVE_DEVICE_START_SEND_DEVICE_TOPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                }
                break;
            case MigrationConstantsCentral.MOVE_DEVICE_COMPLETE_PROCESSING_FAILED_TOPROBE :
                DeviceMigrationLogs.getInstance().addLog("Starting  MOVE_DEVICE_COMPLETE_PROCESSING_FAILED_TOPROBE", " MOVE_DEVICE_COMPLETE_PROCESSING_FAILED_TOPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                deviceValues =  (HashMap<String, Object>) map.get("DeviceValues");
                // Sends the source probe back to step 1, or on to the dynamic rows (step 6) when no
                // device is left, and then records the batch as failed in the audit. The NAME list
                // is removed only after the send, so the source probe still receives it.
                boolean noDeviceLeft = ((ArrayList) deviceValues.get("DEVICE_TO_BE_PROCESSED_NAME_LIST")).isEmpty();
                map.put(NOTIFICATION_TYPE, noDeviceLeft ? MigrationConstantsProbe.MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE : MigrationConstantsProbe.MOVE_DEVICE_START_FROMPROBE);
                regionID = (String) map.get("fromProbe");
                sendData(regionID, map, false);
                DeviceMigrationLogs.getInstance().addLog("Ending  MOVE_DEVICE_COMPLETE_PROCESSING_FAILED_TOPROBE", " CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                return processMigrationStatusConstants(map, MigrationStatusConstants.UPDATE_STATUS_MIGRATION_FAIL, probeName);                
            // Converts and inserts the rows on central. Nothing is forwarded from here on success.
            // On failure the batch is recorded as failed through the 1007 path. That path receives
            // the converted map if convertRows succeeded, and the original map if convertRows
            // threw.
            case MigrationConstantsCentral.MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE :
                DeviceMigrationLogs.getInstance().addLog("Starting  CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", " CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                try{
                    map = EEDeviceMoveUtil.getInstance().convertRows(map);                
                    EEDeviceMoveUtil.getInstance().insertRows(map);
                }catch(Exception ex){
                    DeviceMigrationLogs.getInstance().addErrorLog("Error in MOVE_DEVICE_START_PROCESSING_TOPROBE", ex, "MOVE_DEVICE_START_PROCESSING_TOPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                    return processMigrationStatusConstants(map, MigrationStatusConstants.UPDATE_STATUS_MIGRATION_FAIL, probeName);
                }                
                break;
            // Decides between finishing and fetching another chunk. With no DynamicObject and a
            // status of "completed", the source probe is told to delete with step 8. Otherwise the
            // map goes to the target probe as step 7. For example, {DynamicTableStatus:
            // "completed"} leads to 8, while {DynamicObject: rows, DynamicTableStatus:
            // "completed"} still leads to 7 so those rows get inserted.
            case MigrationConstantsCentral.MOVE_DEVICE_SEND_DYNAMIC_TOPROBE:
                try{
                    DeviceMigrationLogs.getInstance().addLog("Starting  CENTRAL_MOVE_DEVICE_SEND_DYNAMIC_TOPROBE", " CENTRAL_MOVE_DEVICE_SEND_DYNAMIC_TOPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                    regionID = (String) map.get("toProbe");
                    // A null DataObjectValue makes the next line throw. That failure is caught and
                    // logged below, so nothing is forwarded.
                    HashMap obj = (HashMap) map.get("DataObjectValue");
                    if(obj.get("DynamicObject") == null && obj.get("DynamicTableStatus") != null && ((String) obj.get("DynamicTableStatus")).equals("completed")){
                        regionID = (String) map.get("fromProbe");
                        map.put(NOTIFICATION_TYPE,  MigrationConstantsProbe.DELETE_DEVICE_FROMPROBE);
                        sendData(regionID, map, false);
                        DeviceMigrationLogs.getInstance().addLog("sending to DELETE_DEVICE_FROMPROBE", " DELETE_DEVICE_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                        return EEFrameworkUtil.sendACKResponse();
                    }else {
                        map.put(NOTIFICATION_TYPE, MigrationConstantsProbe.MOVE_DEVICE_PROCESS_DYNAMIC_TOPROBE);
                        DeviceMigrationLogs.getInstance().addLog("Ending  CENTRAL_MOVE_DEVICE_SEND_DYNAMIC_TOPROBE", " CENTRAL_MOVE_DEVICE_SEND_DYNAMIC_TOPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                        sendData(regionID, map, false);
                    }
                }catch(Exception ex){
                    DeviceMigrationLogs.getInstance().addErrorLog("Error in CENTRAL_MOVE_DEVICE_SEND_DYNAMIC_TOPROBE", ex, "CENTRAL_MOVE_DEVICE_SEND_DYNAMIC_TOPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                }    
                break;
            // Inserts any DynamicObject rows on central. Both outcomes then go to the source
            // probe: step 8 when the status is "completed", otherwise step 6 to send the next
            // chunk. This case has no try block, so a failure propagates to setRequest and stops
            // the loop.
            case MigrationConstantsCentral.MOVE_DEVICE_COMPLETE_DYNAMIC_PROCESSING_FROMPROBE:
                DeviceMigrationLogs.getInstance().addLog("Starting  CENTRAL_MOVE_DEVICE_COMPLETE_DYNAMIC_PROCESSING_FROMPROBE", " CENTRAL_MOVE_DEVICE_COMPLETE_DYNAMIC_PROCESSING_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                HashMap obj = (HashMap) map.get("DataObjectValue");
                if(obj.get("DynamicObject") != null){
                    HashMap converterValues = (HashMap) map.get("ConverterValues");
                    HashMap convertedRows = EEDynamicDataMoveUtil.getInstance().convertRows(obj, converterValues);
                    EEDynamicDataMoveUtil.getInstance().insertRows(convertedRows, converterValues);
                }
                regionID = (String) map.get("fromProbe");
                // The status is checked after the insert, so the last chunk's rows are stored
                // before deletion starts.
                if(obj.get("DynamicTableStatus") != null && ((String) obj.get("DynamicTableStatus")).equals("completed")){
                    map.put(NOTIFICATION_TYPE, MigrationConstantsProbe.DELETE_DEVICE_FROMPROBE);
                    sendData(regionID, map, false);
                    DeviceMigrationLogs.getInstance().addLog("Calling  DELETE_DEVICE_FROMPROBE", " CENTRAL_MOVE_DEVICE_COMPLETE_DYNAMIC_PROCESSING_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                    return EEFrameworkUtil.sendACKResponse();
                }
                map.put(NOTIFICATION_TYPE, MigrationConstantsProbe.MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE);
                sendData(regionID, map, false);
                DeviceMigrationLogs.getInstance().addLog("Ending  CENTRAL_MOVE_DEVICE_COMPLETE_DYNAMIC_PROCESSING_FROMPROBE", " CENTRAL_MOVE_DEVICE_COMPLETE_DYNAMIC_PROCESSING_FROMPROBE", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                break;
            // Marks the completed devices unmanaged on central as well, then sends step 9 to the
            // target probe and archives central's logs. A failure part way through skips the later
            // steps and is only logged.
            case MigrationConstantsCentral.DELETE_DEVICES: 
                try{
                    DeviceMigrationLogs.getInstance().addLog("Starting  CENTRAL_DELETE_DEVICES", " CENTRAL_DELETE_DEVICES", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                    regionID = (String) map.get("toProbe");
                    ArrayList completedNames =  (ArrayList)((HashMap )map.get("DeviceValues")).get("DEVICE_COMPLETED_NAME_LIST");
                    for(Object mo : completedNames){
                        String moName = (String)mo;
                        APIUtil.getInstance().setManaged(null, moName, "Device", false);
                    }
                    map.put(NOTIFICATION_TYPE, MigrationConstantsProbe.COMPLETE_MIGRATION_TOPROBE);
                    sendData(regionID, map, false);
                    DeviceMigrationLogs.getInstance().moveToArchiveTable();
                    DeviceMigrationLogs.getInstance().addLog("Ending  CENTRAL_DELETE_DEVICES", " CENTRAL_DELETE_DEVICES", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                }catch(Exception ex){
                    DeviceMigrationLogs.getInstance().addErrorLog("Error in CENTRAL_DELETE_DEVICES", ex, "CENTRAL_DELETE_DEVICES", DeviceMigrationLogs.DEVICEMIGRATION_LISTENER, "System");
                }
                break;
            default:
                    OpManagerLogger.DISTOUT.log("Wrong ID for Device Migration ", 1);
        
        }
        return EEFrameworkUtil.sendACKResponse();
    }
    
    /**
     * Handles status codes and is also called directly by the central 104 and 105 paths.
     * PROCESS_TOKEN is read before the switch and cast to Long. An absent token is passed on as
     * null to updateTaskAudit.
     */
    public Properties processMigrationStatusConstants(HashMap map,int notificationType,String probeName)
            throws Exception {
        String actionName="webclient.audit.device.migration";
        Long processToken = (Long) map.get("PROCESS_TOKEN");
        switch(notificationType) {
            case MigrationStatusConstants.UPDATE_STATUS_MIGRATION_STARTED :

                break;
            case MigrationStatusConstants.UPDATE_STATUS_IN_PROGRESS :

                break;
            case MigrationStatusConstants.UPDATE_STATUS_FAIL :

                break;
            // Stores the ROW_LIST vector as log entries tagged with the sender's region ID.
            case MigrationStatusConstants.ADD_LOGS_TO_CENTRAL :
                DeviceMigrationLogs.getInstance().addDBEntry((Vector)map.get("ROW_LIST"), probeName);
                break;
            case MigrationStatusConstants.UPDATE_STATUS_DYNAMIC_FAIL :

                break;
            // Removing NAME from DeviceValues means a second pass over the same map finds null and
            // skips the audit. The names go in updateTaskAudit's third argument here, and in the
            // fourth argument in the failure case below.
            case MigrationStatusConstants.UPDATE_STATUS_MIGRATION_SUCCESS :
                HashMap<String, Object> deviceValues =  (HashMap<String, Object>) map.get("DeviceValues");
                ArrayList<String> currentNameList = (ArrayList<String>) deviceValues.remove("NAME");
                if(currentNameList != null){
                    AuditTaskHandler.getInstance().updateTaskAudit(processToken, 2, currentNameList, null);
                }
                break;
            // Same as the success case, except the names are passed as the fourth argument of
            // updateTaskAudit and the third is null.
            case MigrationStatusConstants.UPDATE_STATUS_MIGRATION_FAIL :
                deviceValues =  (HashMap<String, Object>) map.get("DeviceValues");
                currentNameList = (ArrayList<String>) deviceValues.remove("NAME");
                if(currentNameList != null){
                    AuditTaskHandler.getInstance().updateTaskAudit(processToken, 2, null, currentNameList);
                }
                break;
            default:
                    OpManagerLogger.DISTOUT.log("Wrong ID for Device Migration ", 1);
        }
        return EEFrameworkUtil.sendACKResponse();
    }
    
    /**
     * Holds nothing to release, so shutting down does nothing.
     */
    @Override
    public void shutDown() {
    }

    /**
     * Used both for registration in the constructor and for every sendData call. Changing it
     * affects both sides of the exchange.
     */
    @Override
    public int getModuleID() {
        return 7;
    }
}
