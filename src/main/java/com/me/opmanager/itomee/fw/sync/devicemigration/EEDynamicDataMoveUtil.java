/*
 * Saves a device-move request (device values plus converter maps) to two serialized files, fills
 * in default MOID and POLLID lists from the converter maps, and fetches the dynamic table rows
 * through DeviceTables. It then sends those rows, with both maps and the source and target probe
 * IDs, through ITOMEEDataTransfer. After the send it deletes or rewrites the files. A startup
 * thread waits for the modules to start and resumes any move whose two files are both on disk,
 * going through the same send path. The single instance holds one DeviceTables built from the
 * tables XML, and convertRows and insertRows hand rows to it.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class EEDynamicDataMoveUtil {

    /**
     * Created lazily; getInstance is synchronized so concurrent first callers share one instance
     * and one loaded DeviceTables.
     */
    private static EEDynamicDataMoveUtil handle = null;
    private DeviceTables deviceTables = null;

    public static synchronized EEDynamicDataMoveUtil getInstance() {
        if (handle == null) {
            handle = new EEDynamicDataMoveUtil();
        }
        return handle;
    }

    private EEDynamicDataMoveUtil() {
        try {
            deviceTables = new DeviceTables(DeviceMigrationConstants.XMLNameConstants.TABLES_XML, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendDynamicRows(HashMap<String, Object> deviceValues, HashMap<String, Object> converterValues) throws Exception {
        // The files are written before any rows are fetched, so if the process stops mid-move,
        // checkAndSendDynamicRows finds them after a restart and runs the move again.
        writeHashMapToFile(deviceValues, FileHandler.getFilePath("DeviceValues.ser"));
        writeHashMapToFile(converterValues, FileHandler.getFilePath("ConverterValues.ser"));
        
        // With no MOID list given, every old MOID that is a key of MOIDMap is used, so
        // converterValues must then carry MOIDMap; e.g. MOIDMap {101→501, 102→502} gives MOID
        // [101, 102] in HashMap key order.
        if (!deviceValues.containsKey("MOID")) {
            Set deviceVal = ((HashMap) converterValues.get("MOIDMap")).keySet();
            deviceValues.put("MOID", new ArrayList<>(deviceVal));
        }

        // Same defaulting for POLLID, taken from the keys of POLLIDMap.
        if (!deviceValues.containsKey("POLLID")) {
            Set deviceVal = ((HashMap) converterValues.get("POLLIDMap")).keySet();
            deviceValues.put("POLLID", new ArrayList<>(deviceVal));
        }

        HashMap<String, Object> outputValues = deviceTables.retriveDynamicRows(deviceValues);
        HashMap<String, Object> mapToSend = new HashMap<>();

        mapToSend.put("DeviceValues", deviceValues);
        mapToSend.put("DataObjectValue", outputValues);
        // toProbe comes from the caller's device values, while fromProbe is this server's own
        // region ID.
        mapToSend.put("toProbe", deviceValues.get("toProbe"));
        mapToSend.put("fromProbe", NOCServerCommAPI.getInstance().getRegionID());
        mapToSend.put("ConverterValues", converterValues);
        mapToSend.put("NotificationType", DeviceMigrationListener.MigrationConstantsCentral.MOVE_DEVICE_SEND_DYNAMIC_TOPROBE);
        ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(mapToSend), 7, 1);

        // Only once the rows are sent: files are deleted on an explicit "completed" status; any
        // other status, or none, rewrites them with the filled-in MOID and POLLID lists and the
        // advanced position, so the next run resumes. A failed send leaves the files as written
        // above, so the same rows are sent again.
        if (outputValues.get("DynamicTableStatus") != null && outputValues.get("DynamicTableStatus").equals("completed")) {
            deleteSerFiles();
        }
        else {
            writeHashMapToFile(deviceValues, FileHandler.getFilePath("DeviceValues.ser"));
            writeHashMapToFile(converterValues, FileHandler.getFilePath("ConverterValues.ser"));
        }
    }
    
    /**
     * Returns at once; the work runs on a thread named SendDynamicRows that checks
     * NmsUtil.webNMSModulesStarted every 50 ms and keeps waiting if a sleep is interrupted.
     */
    public static void checkAndSendDynamicRows() {
        Thread t = new Thread(() -> {
            while(!NmsUtil.webNMSModulesStarted) {
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                }
            }
            try {
                try {
                    File deviceFile  = new File(FileHandler.getFilePath("DeviceValues.ser"));
                    File converterFile  = new File(FileHandler.getFilePath("ConverterValues.ser"));

                    // Both files must exist; if only one is present nothing is sent and that file
                    // is left in place.
                    if (deviceFile.exists() && converterFile.exists()) {
                        EEDynamicDataMoveUtil.getInstance().processAndSendDynamicRows(deviceFile, converterFile);
                    }
                } catch (Exception e) {
                    OpManagerLogger.DISTERR.fail("Error in processAndSendDynamicRows ", e);
                }
            } catch (Exception ex) {
                OpManagerLogger.DISTERR.fail("Unable to send dynamicFiles ", ex);
            }
        });
        t.setName("SendDynamicRows");
        t.start();
    }

    /**
     * The maps read back go through sendDynamicRows unchanged, so they are written to disk again
     * and the MOID and POLLID defaults are filled in only if still missing.
     */
    private void processAndSendDynamicRows(File deviceFile, File converterFile) throws Exception {
        HashMap<String, Object> deviceValues = readHashMapFromFile(deviceFile);
        HashMap<String, Object> converterValues = readHashMapFromFile(converterFile);
        sendDynamicRows(deviceValues, converterValues);
    }

    public HashMap<String, Object> convertRows(HashMap<String, Object> outputValues, HashMap<String, Object> converterValues) throws Exception {
        // Returns the map DeviceTables gives back, not necessarily the map passed in.
        outputValues = deviceTables.convertDynamicRows(outputValues, converterValues);
        return outputValues;
    }

    public HashMap<String, Object> insertRows(HashMap<String, Object> outputValues, HashMap converterValues) throws Exception {
        // The rows are returned as passed in; only the insert is delegated.
        deviceTables.insertDynamicRows(outputValues, converterValues);
        return outputValues;
    }

    /**
     * Replaces any existing file. An IOException is printed, not thrown, so the caller carries on
     * even if nothing was saved.
     */
    private void writeHashMapToFile(HashMap hashMap, String filename) {
        try (FileOutputStream fos = new FileOutputStream(filename);
            ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(hashMap);
        } 
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure to open or read is rethrown, and the background thread logs it.
     */
    private HashMap<String, Object> readHashMapFromFile(File filePath) throws Exception {
        HashMap<String, Object> hashMapFromFile = null;
        try (FileInputStream fis = new FileInputStream(filePath);
            ITOMObjectInputStream ois = new ITOMObjectInputStream(fis)) {
            String[] classNames = new String[]{Integer.class.getName(), Boolean.class.getName(), Number.class.getName(), Long.class.getName(), Float.class.getName(), Short.class.getName(), Double.class.getName(), (new int[0]).getClass().getName(), (new char[0]).getClass().getName(), (new long[0]).getClass().getName(), (new boolean[0]).getClass().getName(), (new float[0]).getClass().getName(), (new double[0]).getClass().getName(), Timestamp.class.getName(), UniqueValueHolder.class.getName(), StringBuilder.class.getName(), "com.adventnet.persistence.DataObject", BigDecimal.class.getName(), "org.postgresql.util.PGobject"};
            // The class-name list is set on the stream before readObject is called.
            ois.setClassName(classNames);
            hashMapFromFile = (HashMap) ois.readObject();
        } catch (Exception e) {
            throw e;
        }
        return hashMapFromFile;
    }

    /**
     * The delete results are ignored, so a file that is already gone causes no error.
     */
    public void deleteSerFiles() {
        File deviceFile  = new File(FileHandler.getFilePath("DeviceValues.ser"));
        deviceFile.delete();
        File converterFile  = new File(FileHandler.getFilePath("ConverterValues.ser"));
        converterFile.delete();
    }
}
