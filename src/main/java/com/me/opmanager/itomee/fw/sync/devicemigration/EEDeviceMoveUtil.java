/*
 * Singleton helper for the steps that move devices from one probe to another. moveDevicesCentral
 * checks the requested devices, opens an audit task and sends the start message to the source
 * probe. checkCriteria then takes one device at a time off the to-be-processed lists and either
 * asks for a criteria check or calls sendDevicesToSecondProbe, which gathers that device's table
 * rows with retriveRows and sends them on. On the receiving side convertRows rewrites the rows
 * using converter values (a probe first adds its own ids and keys) and insertRows stores them. The
 * three XML-driven helpers that do the table work are built once, in the constructor.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.DeleteDevices;
import com.adventnet.me.opmanager.server.audit.AuditTaskHandler;
import com.adventnet.me.opmanager.server.audit.ITOMTaskAuditUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class EEDeviceMoveUtil {

    /**
     * Created lazily under getInstance's lock.
     */
    private static EEDeviceMoveUtil handle = null;
    /**
     * This field and the next two are loaded from XML files in the constructor and stay null if
     * that fails.
     */
    private DeviceTables deviceTables = null;
    private ChildNodes childNodes = null;
    private Criterias criterias = null;

    public static synchronized EEDeviceMoveUtil getInstance() {
        if (handle == null) {
            handle = new EEDeviceMoveUtil();
        }
        return handle;
    }

    /**
     * Any exception is only printed, so the singleton can still exist with null helpers and fail
     * on first use.
     */
    private EEDeviceMoveUtil() {
        try {
            deviceTables = new DeviceTables(DeviceMigrationConstants.XMLNameConstants.TABLES_XML);
            childNodes = new ChildNodes(DeviceMigrationConstants.XMLNameConstants.CHILD_NODES_XML);
            criterias = new Criterias(DeviceMigrationConstants.XMLNameConstants.CRITERIAS_XML);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The output starts with an empty WritableDataObject, an empty SchemaObject map and, under
     * "PassThruDeviceObject", a clone of the device values that is sure to hold a PassThruObject
     * map. childNodes then fills in rows from the original device values.
     */
    public HashMap<String, Object> retriveRows(HashMap<String, Object> deviceValues) throws Exception {
        HashMap<String, Object> outputValues = new HashMap<>();
        outputValues.put("DataObject", new WritableDataObject());
        outputValues.put("SchemaObject", new HashMap<>());
        // HashMap.clone is shallow: later top-level removals on deviceValues do not reach the
        // clone, but nested lists and maps are shared.
        HashMap<String, Object> deviceValuesClone = (HashMap) deviceValues.clone();
        if(deviceValuesClone.get("PassThruObject") == null){
            deviceValuesClone.put("PassThruObject", new HashMap<>());
        }
        outputValues.put("PassThruDeviceObject", deviceValuesClone);
        outputValues = childNodes.retriveRows(deviceTables, deviceValues, outputValues);        
        return outputValues;
    }

    /**
     * Takes the rows out of DataObjectValue, converts them with the converter values and puts both
     * back. On a probe the destination site id, probe id and keys are added first, so
     * "ConverterValues" must then be non-null.
     */
    public HashMap<String, Object> convertRows(HashMap<String, Object> map) throws Exception {
        HashMap<String, Object> outputValues = (HashMap) map.remove("DataObjectValue");
        HashMap converterValues = (HashMap) map.get("ConverterValues");
        if(!NmsUtil.isCentral){
            converterValues = prepareProbe2Converters(converterValues);
        }
        outputValues = deviceTables.convertRows(outputValues,converterValues);
        map.put("ConverterValues", converterValues);
        map.put("DataObjectValue", outputValues);
        return map;
    }

    public void insertRows(HashMap map) throws Exception {
        deviceTables.insertRows(map);
    }
    /**
     * Moves the first name and entity off the to-be-processed lists into "NAME" (a one-element
     * list) and "Entity", so each call handles one device and shortens both lists by one; empty
     * lists throw IndexOutOfBoundsException. The device's topology category and the criteria
     * result then choose the branch.
     */
    public void checkCriteria(HashMap<String,Object> map) throws Exception{
        HashMap<String,Object> deviceValues = (HashMap)map.get("DeviceValues");
        ArrayList<String> nameList = (ArrayList)deviceValues.get("DEVICE_TO_BE_PROCESSED_NAME_LIST");
        ArrayList<String> entityList = (ArrayList)deviceValues.get("DEVICE_TO_BE_PROCESSED_ENTITY_LIST");
        ArrayList deviceNameList = new ArrayList();
        deviceNameList.add(nameList.remove(0));
        deviceValues.put("NAME", deviceNameList);
        deviceValues.put("Entity", entityList.remove(0));        
        map.put("DeviceValues", deviceValues);
        HashMap obj = criterias.getCriteriaList(map);
        ManagedObject mo = ((TopoAPI)NmsUtil.getAPI("TopoAPI")).getByName((String)deviceNameList.get(0));
        Properties deviceProps = mo.getProperties();
        // A MerakiController skips the criteria check and takes CREDENTIALID from the first
        // RESTAPIKEYAUTH row, so the result needs that list with at least one row. An absent
        // category throws NullPointerException.
        if(deviceProps.getProperty("category").equals("MerakiController")){
            HashMap tableDataObject = (HashMap) ((ArrayList) obj.get("RESTAPIKEYAUTH")).get(0);
            ArrayList values = new ArrayList();
            values.add(tableDataObject.get("CREDENTIALID"));
            if (!values.isEmpty()) {
                deviceValues.put("RESTAPIKEYAUTH.CREDENTIALID", values);
            }
            map.put("Probe2CriteriaReturnList", new HashMap<>());
            map.put("DeviceValues", deviceValues);
            sendDevicesToSecondProbe(map);
        }else if(obj.isEmpty()){
            map.put("Probe2CriteriaReturnList", new HashMap<>());
            map.put("DeviceValues", deviceValues);
            sendDevicesToSecondProbe(map);
        }else{
            map.put("DeviceValues", deviceValues);
            map.put("DataObjectValue", obj);
            map.put("NotificationType", DeviceMigrationListener.MigrationConstantsCentral.MOVE_DEVICE_CRITERIA_TOPROBE);
            ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(map, true), 7, 1);
        }
    }
    public HashMap checkCriteriaInProbe(HashMap<String,Object> map) throws Exception{
        HashMap dobj = (HashMap)map.get("DataObjectValue");
        return criterias.checkCriteria(dobj,(String)map.get("username"));
    }
    /**
     * Runs on its own thread and returns early when no "Probe2CriteriaReturnList" is set; the key
     * is removed, so a second call with the same map does nothing. It builds a fresh message
     * holding the device's rows, the pass-through device values, the process token, both probe ids
     * and the converter values, and sends it with MOVE_DEVICE_START_SEND_DEVICE_TOPROBE. Errors
     * are logged under the message's "username".
     */
    public void sendDevicesToSecondProbe(HashMap<String,Object> map) throws Exception{
        new Thread(()->{
            try{
                HashMap criteriaReturnList = (HashMap)map.remove("Probe2CriteriaReturnList");
                if(criteriaReturnList == null){
                    return;
                }
                HashMap<String,Object> deviceValues = (HashMap)map.get("DeviceValues");
                HashMap<String,Object> obj = retriveRows(deviceValues);
                if(deviceValues.get("RESTAPIKEYAUTH") != null){
                    DataObject tableDataObject = (DataObject)deviceValues.remove("RESTAPIKEYAUTH");
                    DataObject finalDobj = (DataObject) obj.get("DataObject");
                    // An attached RESTAPIKEYAUTH DataObject is appended to the retrieved rows so
                    // the credential travels with the device.
                    finalDobj.append(tableDataObject);
                }
                // The pass-through clone made by retriveRows replaces the device values that are
                // sent on; it was taken before the credential data object was removed above.
                deviceValues = (HashMap)obj.remove("PassThruDeviceObject");
                // The clone still holds the credential object, so it is removed here as well.
                deviceValues.remove("RESTAPIKEYAUTH");
                HashMap<String,Object> mapToSend = new HashMap<>();
                mapToSend.put("DeviceValues", deviceValues);
                mapToSend.put("DataObjectValue", obj);
                mapToSend.put("PROCESS_TOKEN", map.get("PROCESS_TOKEN"));
                mapToSend.put("toProbe", map.get("toProbe"));
                // The sender's own region id becomes "fromProbe", the region that central success
                // processing later replies to.
                mapToSend.put("fromProbe", NOCServerCommAPI.getInstance().getRegionID());
                HashMap<String,Object> converterValues = (HashMap)map.get("ConverterValues");
                if(converterValues == null){
                    converterValues = new HashMap<>();
                }
                converterValues.put("username", map.get("username"));
                prepareProbe1Converters(converterValues);                
                // Added after the source ids and keys, so criteria results win on equal keys.
                converterValues.putAll(criteriaReturnList);
                mapToSend.put("username", map.get("username"));
                mapToSend.put("ConverterValues", converterValues);
                mapToSend.put("NotificationType", DeviceMigrationListener.MigrationConstantsCentral.MOVE_DEVICE_START_SEND_DEVICE_TOPROBE);
                ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(mapToSend), 7, 1);
            }catch(Exception ex){
                DeviceMigrationLogs.getInstance().addErrorLog("Problem in data retriveal ", ex, "retrieve", DeviceMigrationLogs.RETRIVE,(String)map.get("username"));
            }
            
        }).start();
        
    }
    /**
     * Every element of data must be a String, or toArray throws ArrayStoreException. Migration
     * logs are archived only after the delete call returns.
     */
    public void deleteDevices(ArrayList data) throws Exception{
        DeviceMigrationLogs.getInstance().addDebugLog("Going to delete devices : "+data, " DELETE_DEVICE", DeviceMigrationLogs.DELETE_DEVICES, "System");
        String[] deviceList = (String[]) data.toArray(new String[data.size()]);
        new DeleteDevices().delete(deviceList);
        DeviceMigrationLogs.getInstance().moveToArchiveTable();
    }
    /**
     * Each comma-separated token must parse as a numeric object id and map to a supported entity;
     * the first token that does not returns "Unsupported" before any audit entry or message is
     * made. Tokens are not trimmed, so in "12, 13" the token " 13" does not parse. On success the
     * audit task id becomes PROCESS_TOKEN and the start message goes to "fromProbe".
     */
    public String moveDevicesCentral(String fromProbe ,String toProbe, String deviceNames,String userName) throws Exception{
        ArrayList<String> list = new ArrayList<>();
        ArrayList<String> entityList = new ArrayList<>();
        String[] deviceList = deviceNames.split(",");
        for(String device:deviceList){
            Long moid = null;
            try{
                moid = Long.parseLong(device);
            }catch(NumberFormatException nex){
                return "Unsupported";
            }
            String deviceName = MODBUtil.getInstance().getMONameForId(moid);
            // No topology object for the name throws NullPointerException to the caller.
            ManagedObject obj = ((TopoAPI)NmsUtil.getAPI("TopoAPI")).getByName(deviceName);
            String entity = getEntityForDevice(obj.getProperties());
            if(entity.equals("Unsupported")){
                return entity;
            }
            list.add(deviceName);
            entityList.add(entity);
        }
        HashMap mapToSend = new HashMap<>();
        HashMap deviceValues = new HashMap<>();
        Long processToken = AuditTaskHandler.getInstance().addTaskAudit("webclient.audit.device.migration", 2, NmsUtil.GetString("opmee.start.device.migration"), list, null, null, null, ITOMTaskAuditUtil.DEVICE_MIGRATION);
        deviceValues.put("DEVICE_TO_BE_PROCESSED_NAME_LIST", list);
        deviceValues.put("DEVICE_TO_BE_PROCESSED_ENTITY_LIST",entityList);
        deviceValues.put("DEVICE_COMPLETED_NAME_LIST", new ArrayList());
        deviceValues.put("username", userName);
        mapToSend.put("DeviceValues", deviceValues);
        mapToSend.put("username", userName);
        mapToSend.put("fromProbe", fromProbe);
        mapToSend.put("toProbe", toProbe);
        mapToSend.put("PROCESS_TOKEN", processToken); 
        mapToSend.put("NotificationType", DeviceMigrationListener.MigrationConstantsProbe.MOVE_DEVICE_START_FROMPROBE);
        ITOMEEDataTransfer.getInstance().sendData(fromProbe,DataObjectUtil.getDataObject(mapToSend), 7, true);
        return "Success";
    }
    /**
     * Maps the category, lowercased, to an entity name. Example: "Router" gives "Devices" and
     * "WirelessLANController" gives "WLC"; the listed storage and Meraki device categories, like
     * any unlisted one, give "Unsupported". A null category throws.
     */
    private String getEntityForDevice(Properties p){
        String category = p.getProperty("category");
        String entity = "Unsupported";
        switch(category.toLowerCase()){
            case "unknown":
            case "server":
            case "router":
            case "switch":
            case "desktop":
            case "firewall":
            case "wanaccelerator":
            case "wireless":
            case "ups":
            case "ucs":
            case "printer":
            case "pdu":
            case "iot":
                entity = "Devices";break;
            case "ipmi":
                entity = "IPMI";break;
            case "wirelesslancontroller":
                entity = "WLC";break;
            case "wirelessaccesspoint":
                entity = "Unsupported";break;
            case "sdn":
                entity = "SDN";break;
            case "merakicontroller":
                entity = "MerakiController";break;
            case "merakisecurity":
            case "merakicellularGateway":
            case "merakivision":
            case "merakiradio":
            case "merakiswitch":
            case "storage":
            case "raid":
            case "tapelibrary":
            case "fcswitch":
            case "domaincontroller":
            case "loadbalancer":
            default:
                 entity = "Unsupported";break;
        }  
        return entity;
    }

    /**
     * Stores the source probe id and this side's keys under "old" names for the receiving side's
     * conversion.
     */
    private HashMap<String, Object> prepareProbe1Converters(HashMap<String, Object> converterValues) {        
        converterValues.put("oldPROBEID", NOCServerCommAPI.getInstance().getProbeID());
        converterValues.put("OLD_TOPOLOGY_COMMUNITY", ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("TOPOLOGY_COMMUNITY"));
        converterValues.put("OLD_REST_API_KEY_AUTH", ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("CREDENTIAL_RESTAPIKEYAUTH"));
        return converterValues;
    }

    /**
     * Stores the destination site id, probe id and keys; convertRows calls this only when not
     * central.
     */
    private HashMap<String, Object> prepareProbe2Converters(HashMap<String, Object> converterValues) {
        converterValues.put("newSITEID", NOCServerCommAPI.getInstance().getSiteID());
        converterValues.put("newPROBEID", NOCServerCommAPI.getInstance().getProbeID());
        converterValues.put("TOPOLOGY_COMMUNITY", ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("TOPOLOGY_COMMUNITY"));
        converterValues.put("REST_API_KEY_AUTH", ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("CREDENTIAL_RESTAPIKEYAUTH"));
        return converterValues;        
    }

}
