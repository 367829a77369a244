/*
 * Exercises DeviceTables and three of its table types against the database that TestDatabase
 * provides. The tables XML in TABLES decides which tables an entity retrieves and which converter
 * rewrites each column. The main case runs the three steps in their required order: retriveRows
 * fills an output map, convertRows rewrites that same map from old probe id 1001 to new probe id
 * 1002, and insertRows writes it back. In that map, the DataObject takes the Mickey-type tables
 * and the SchemaObject map takes each Schema-type table as a list of row maps. The other cases
 * drive one converter or table type on hand-built rows, and setUp empties every table they touch
 * so that ids and counts start from nothing.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.TestServers;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.SchemaDeviceTable;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.ThresholdDeviceTable;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.VwEventMappingDeviceTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.me.opmanager.TestDatabase.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Retrieving, converting and inserting a device's rows on one server's database, as the tables of
 * a tables XML declare them.
 */
class DeviceTablesTest {

    /**
     * Five tables. Each Retrive lists the entities that retrieve the table and, per Column, the
     * device-values key (value) whose list selects rows on that column. Each Convert column names
     * a converter by coverterType, and a comma-separated name hands several columns to one
     * converter. PolledData alone has convertCentral, a processCentral column and a Conflict on
     * POLLID, which the central and clash cases below depend on. RESTAPIKEYAUTH is retrieved only
     * for the controller entity, and by credential id rather than by name.
     */
    private static final String TABLES = "<Tables>"
            + "<Table name='ManagedObject' type='Mickey'><Retrive Entities='Devices,MerakiController'><Column name='NAME' value='NAME'/></Retrive>"
            + "<Convert><Column name='MOID' coverterType='SCHEMAID' coverterName='MOID'/><Column name='NAME,PARENTKEY' coverterType='MONAME'/></Convert></Table>"
            + "<Table name='OpManagerObject' type='Schema'><Retrive Entities='Devices'><Column name='NAME' value='NAME'/></Retrive>"
            + "<Convert><Column name='MOID' coverterType='SCHEMAID' coverterName='MOID'/><Column name='NAME' coverterType='MONAME'/></Convert></Table>"
            + "<Table name='PolledData' type='Schema'><Retrive Entities='Devices'><Column name='NAME' value='NAME'/></Retrive>"
            + "<Convert convertCentral='true'><Column name='POLLID' coverterType='SCHEMAID' coverterName='POLLID'/><Column name='NAME' coverterType='MONAME'/>"
            + "<Column name='ACTIVE' coverterType='ACTIVE' processCentral='true'/></Convert><Conflict colnames='POLLID'/></Table>"
            + "<Table name='RESTAPIKEYAUTH' type='Mickey'><Retrive Entities='MerakiController'><Column name='CREDENTIALID' value='RESTAPIKEYAUTH.CREDENTIALID'/></Retrive>"
            + "<Convert><Column name='CREDENTIALID' coverterType='ID' coverterName='DeviceToCredential.CREDENTIALID'/><Column name='APIKEY' coverterType='APIKEY'/></Convert></Table>"
            + "<Table name='DeviceToCredential' type='Schema'><Retrive Entities='Devices,MerakiController'><Column name='NAME' value='NAME'/></Retrive>"
            + "<Convert><Column name='CREDENTIALID' coverterType='CREDENTIALID'/><Column name='NAME' coverterType='MONAME'/></Convert></Table>"
            + "</Tables>";

    /**
     * Parses XML text into a DOM document; DynamicDeviceTableTest imports this and firstTable
     * statically.
     */
    static Document xml(String text) throws Exception {
        return XmlUtil.getSafeDocumentBuilder().parse(new InputSource(new StringReader(text)));
    }

    /**
     * Returns the first Table element of the text, so a one-table XML can build a single device
     * table directly.
     */
    static Element firstTable(String text) throws Exception {
        return (Element) xml(text).getElementsByTagName("Table").item(0);
    }

    /**
     * Builds device values for retrieval: Entity picks the tables whose Retrive lists it, and NAME
     * holds the list that Retrive columns with value='NAME' match against. The list is a mutable
     * ArrayList, and with no names given it is empty.
     */
    static HashMap<String, Object> deviceValues(String entity, String... names) {
        HashMap<String, Object> values = new HashMap<>();
        values.put("Entity", entity);
        values.put("NAME", new ArrayList<>(List.of(names)));
        values.put("username", "admin");
        return values;
    }

    /**
     * Builds converter values that move a device from probe 1001 to probe 1002, which is why names
     * ending _1001 come out ending _1002 below. MOIDMap starts empty, and the main case expects
     * ManagedObject and OpManagerObject to end up with the same new MOID.
     */
    static HashMap<String, Object> converterValues() {
        HashMap<String, Object> values = new HashMap<>();
        values.put("username", "admin");
        values.put("oldPROBEID", 1001L);
        values.put("newPROBEID", 1002L);
        values.put("MOIDMap", new HashMap<>());
        return values;
    }

    @BeforeEach
    void setUp() throws Exception {
        TestDatabase.setUp();
        // Empties every table any case writes or reads, so a row left by one case cannot change
        // another's results.
        TestDatabase.execute("TRUNCATE ManagedObject, OpManagerObject, PolledData, Alert, RESTAPIKEYAUTH, DeviceToCredential, MANAGEDOBJECTID, VwEventTemplate, VwEventMapping, COMMONPOLLEDDATAID");
    }

    @Test
    void aDevicesRowsAreRetrievedConvertedForTheNewProbeAndInserted() throws Exception {
        // The key is encrypted under "old-key". After conversion, with OLD_REST_API_KEY_AUTH set
        // to "old-key" and REST_API_KEY_AUTH set to "new-key", the copied row must decrypt to
        // "secret" under "new-key".
        String apiKey = ITOMSecurityUtil.getInstance().encryptWithKey("old-key", "secret");
        // Three devices sit on probe 1001. other_1001 is never asked for, so neither its
        // ManagedObject row nor its PolledData row 23 may be retrieved. web01 links to credential
        // 31, which has no RESTAPIKEYAUTH row, and the controller device links to 32, which has
        // one.
        TestDatabase.execute("INSERT INTO ManagedObject (MOID, NAME, TYPE, PROBEID) VALUES (11, 'web01_1001', 'Node', 1001), (12, 'meraki01_1001', 'Node', 1001), (13, 'other_1001', 'Node', 1001)",
                "INSERT INTO OpManagerObject (MOID, NAME, CATEGORY) VALUES (11, 'web01_1001', 'Server'), (13, 'other_1001', 'Server')",
                "INSERT INTO PolledData (POLLID, NAME, OID) VALUES (21, 'web01_1001', 'sysUpTime'), (23, 'other_1001', 'sysUpTime')",
                "INSERT INTO RESTAPIKEYAUTH (CREDENTIALID, NAME, APIKEY) VALUES (32, 'meraki-key', '" + apiKey + "')",
                "INSERT INTO DeviceToCredential (NAME, CREDENTIALID) VALUES ('web01_1001', 31), ('meraki01_1001', 32)");
        DeviceTables tables = new DeviceTables(xml(TABLES));
        HashMap<String, Object> output = new HashMap<>();
        // Both containers must exist before retriveRows, which adds rows to them; the second call
        // adds the controller's rows next to web01's.
        output.put("DataObject", new WritableDataObject());
        output.put("SchemaObject", new HashMap<>());
        // The Devices entity reaches ManagedObject, OpManagerObject, PolledData and
        // DeviceToCredential, but not RESTAPIKEYAUTH.
        tables.retriveRows(deviceValues("Devices", "web01_1001"), output);
        HashMap<String, Object> meraki = deviceValues("MerakiController", "meraki01_1001");
        // RESTAPIKEYAUTH's Retrive column has value RESTAPIKEYAUTH.CREDENTIALID, so this list
        // decides which key rows come along with the controller.
        meraki.put("RESTAPIKEYAUTH.CREDENTIALID", new ArrayList<>(List.of(32L)));
        tables.retriveRows(meraki, output);
        Set<Object> retrieved = new HashSet<>();
        ((DataObject) output.get("DataObject")).getRows("ManagedObject").forEachRemaining(row -> retrieved.add(row.get("NAME")));
        // ManagedObject is of Mickey type, so the rows from both calls are in the DataObject, and
        // other_1001's row is not.
        assertEquals(Set.of("web01_1001", "meraki01_1001"), retrieved);
        // PolledData is of Schema type, so its rows form a list under its name in SchemaObject.
        // The list holds only POLLID 21, since the controller has no PolledData row.
        assertEquals(1, ((List) ((HashMap) output.get("SchemaObject")).get("PolledData")).size());

        HashMap<String, Object> converters = converterValues();
        converters.put("OLD_REST_API_KEY_AUTH", "old-key");
        converters.put("REST_API_KEY_AUTH", "new-key");
        // Old credential 31 maps to 41. Credential 32 is not in the map; this key is the
        // coverterName of RESTAPIKEYAUTH's ID converter plus Map, and the final checks expect the
        // controller's new credential id to match its new key row.
        converters.put("DeviceToCredential.CREDENTIALIDMap", new HashMap<>(Map.of(31L, 41L)));
        // The result is not kept: insertRows reads the converted rows back from output, so
        // convertRows changes output itself.
        tables.convertRows(output, converters);
        // insertRows takes one map holding the retrieved rows, the converter values and the device
        // values.
        HashMap<String, Object> map = new HashMap<>();
        map.put("DataObjectValue", output);
        map.put("ConverterValues", converters);
        map.put("DeviceValues", deviceValues("Devices", "web01_1001"));
        tables.insertRows(map);
        // Polls, with a limit of 10, until the controller's converted DeviceToCredential row
        // appears. The checks below therefore do not assume the insert has finished when
        // insertRows returns.
        TestServers.waitFor("the insert", () -> column("SELECT NAME FROM DeviceToCredential WHERE NAME = 'meraki01_1002'").size() == 1, 10);

        // The copied ManagedObject row gets a new MOID rather than 11; OpManagerObject's copy
        // carries the same MOID, and MANAGEDOBJECTID records it.
        Object moid = column("SELECT MOID FROM ManagedObject WHERE NAME = 'web01_1002'").get(0);
        assertNotEquals(11L, moid);
        assertEquals(List.of(moid), column("SELECT MOID FROM OpManagerObject WHERE NAME = 'web01_1002'"));
        assertTrue(column("SELECT MOID FROM MANAGEDOBJECTID").contains(moid));
        // The condition POLLID <> 21 shows the copy got a fresh poll id. Off central, the ACTIVE
        // converter leaves ACTIVE true, unlike the central case below.
        assertEquals(List.of(true), column("SELECT ACTIVE FROM PolledData WHERE NAME = 'web01_1002' AND POLLID <> 21"));
        // Credential 31 became 41 through DeviceToCredential.CREDENTIALIDMap.
        assertEquals(List.of(41L), column("SELECT CREDENTIALID FROM DeviceToCredential WHERE NAME = 'web01_1002'"));
        // The controller's credential id is a new one rather than 32, and the RESTAPIKEYAUTH row
        // under it holds the key re-encrypted for "new-key".
        Object keyId = column("SELECT CREDENTIALID FROM DeviceToCredential WHERE NAME = 'meraki01_1002'").get(0);
        assertNotEquals(32L, keyId);
        String newKey = (String) column("SELECT APIKEY FROM RESTAPIKEYAUTH WHERE CREDENTIALID = " + keyId).get(0);
        assertEquals("secret", ITOMSecurityUtil.getInstance().decryptWithKey("new-key", newKey));
    }

    @Test
    void onCentralOnlyTheConvertersForCentralRun() throws Exception {
        DeviceTables tables = new DeviceTables(xml(TABLES));
        HashMap<String, Object> polledData = new HashMap<>(Map.of("POLLID", 21L, "NAME", "web01_1002", "ACTIVE", true));
        HashMap<String, Object> schema = new HashMap<>(Map.of("PolledData", new ArrayList<>(List.of(polledData))));
        HashMap<String, Object> output = new HashMap<>(Map.of("DataObject", new WritableDataObject(), "SchemaObject", schema));
        // isCentral is a static flag, so it is reset in finally; this keeps later cases off
        // central even when convertRows throws.
        NmsUtil.isCentral = true;
        try {
            tables.convertRows(output, converterValues());
        } finally {
            NmsUtil.isCentral = false;
        }
        // PolledData's Convert has convertCentral and only ACTIVE has processCentral, so central
        // runs just that converter. ACTIVE goes from true to false, while POLLID stays 21 and NAME
        // is unchanged.
        assertEquals(Map.of("POLLID", 21L, "NAME", "web01_1002", "ACTIVE", false), ((List) schema.get("PolledData")).get(0));
    }

    @Test
    void aSchemaRowThatClashesIsSkipped() throws Exception {
        // The target already holds POLLID 21, and PolledData declares Conflict colnames='POLLID'.
        TestDatabase.execute("INSERT INTO PolledData (POLLID, NAME, OID) VALUES (21, 'web01_1002', 'kept')");
        // item(2) is PolledData, the third Table in TABLES.
        SchemaDeviceTable polledData = new SchemaDeviceTable((Element) xml(TABLES).getElementsByTagName("Table").item(2));
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        rows.add(new HashMap<>(Map.of("POLLID", 21L, "NAME", "web01_1002", "OID", "clash")));
        rows.add(new HashMap<>(Map.of("POLLID", 22L, "NAME", "web01_1002", "OID", "new")));
        polledData.insertRows(new HashMap<>(Map.of("PolledData", rows)), "admin");
        // Row 21 keeps "kept" and its clashing copy is dropped, while 22 is inserted. The check
        // runs right after insertRows here, with no polling.
        assertEquals(List.of("kept", "new"), column("SELECT OID FROM PolledData ORDER BY POLLID"));
    }

    @Test
    void existingCommonPollIdsAreRenumberedAndNewOnesAdded() throws Exception {
        TestDatabase.execute("INSERT INTO COMMONPOLLEDDATAID VALUES (5), (6)");
        // The map is 5 -> 105 and 7 -> 107. Row 5 is renumbered to 105, 6 has no entry and stays,
        // and 7, absent from the table, is added as 107.
        new DeviceTables(xml(TABLES)).convertCommonPolledDataID(new HashMap<>(Map.of(5L, 105L, 7L, 107L)));
        assertEquals(List.of(6L, 105L, 107L), column("SELECT COMMONPOLLID FROM COMMONPOLLEDDATAID ORDER BY 1"));
    }

    @Test
    void namesAndThresholdListsAreConvertedWholeAndIpSlaRowsTakeTheNewProbeId() throws Exception {
        // NAME,PARENTKEY hands both columns to one MONAME converter; PARENTKEY "TenantA" contains
        // no mapped name and comes out unchanged.
        SchemaDeviceTable table = new SchemaDeviceTable(firstTable("<Tables><Table name='T' type='Schema'><Convert>"
                + "<Column name='NAME,PARENTKEY' coverterType='MONAME'/><Column name='THRESHOLDS' coverterType='THRESHOLDLIST' coverterName='THRESHOLD'/>"
                + "<Column name='PATHNAME' coverterType='IPSLAPATHNAME'/><Column name='GROUPNAME' coverterType='GROUPNAME'/></Convert></Table></Tables>"));
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        rows.add(new HashMap<>(Map.of("NAME", "web01_1001.vlan1001", "PARENTKEY", "TenantA", "THRESHOLDS", "12,abc",
                "PATHNAME", "web01_1001 _ t_12_x", "POLICYNAME", "IPSLA", "GROUPNAME", "12")));
        HashMap<String, Object> converters = converterValues();
        // monameMap maps whole device names, so "web01_1001.vlan1001" becomes
        // "web01_1002.vlan1001". The vlan1001 suffix keeps its 1001 even though 1001 is the old
        // probe id.
        converters.put("monameMap", new HashMap<>(Map.of("web01_1001", "web01_1002")));
        // PROBE_IDMap turns 12 into 40 in PATHNAME's "t_12_x" and in GROUPNAME, but THRESHOLDS
        // "12,abc" stays as it is.
        converters.put("PROBE_IDMap", new HashMap<>(Map.of(12L, 40L)));
        // SchemaDeviceTable.convertRows takes table names mapped to row lists and returns the
        // converted rows keyed the same way.
        HashMap converted = (HashMap) table.convertRows(new HashMap<>(Map.of("T", rows)), converters);
        assertEquals(List.of(Map.of("NAME", "web01_1002.vlan1001", "PARENTKEY", "TenantA", "THRESHOLDS", "12,abc",
                "PATHNAME", "web01_1002 _ t_40_x", "POLICYNAME", "IPSLA", "GROUPNAME", "40")), converted.get("T"));
    }

    @Test
    void alarmsAreRewrittenByTheirCodeAndProfileAlarmsDropped() throws Exception {
        // ENTITY and ALARMCODE go to one ENTITY converter, which rewrites the entity according to
        // the alarm code.
        SchemaDeviceTable alert = new SchemaDeviceTable(firstTable("<Tables><Table name='Alert' type='Schema'><Convert>"
                + "<Column name='SOURCE' coverterType='MONAME'/><Column name='ENTITY,ALARMCODE' coverterType='ENTITY'/></Convert></Table></Tables>"));
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        // Expected result: both the device-name entity and SOURCE are renamed from web01_1001 to
        // web01_1002 through the probe ids.
        rows.add(new HashMap<>(Map.of("ENTITY", "web01_1001_DEVICE-DOWN", "SOURCE", "web01_1001", "ALARMCODE", "DEVICE-DOWN")));
        // POLLIDMap turns 21 into 51 in both the entity 21_THRESHOLD and the code THRESHOLD_21.
        rows.add(new HashMap<>(Map.of("ENTITY", "21_THRESHOLD", "SOURCE", "web01_1001", "ALARMCODE", "THRESHOLD_21")));
        // An AlarmProfile_ code drops the row. The fourth row below is dropped too, even though
        // its entity equals the first row's.
        rows.add(new HashMap<>(Map.of("ENTITY", "web01_1001_profile", "SOURCE", "web01_1001", "ALARMCODE", "AlarmProfile_down")));
        // The same entity as a converted row, under a profile code; a poll id inside a longer one;
        // no alarm code at all.
        rows.add(new HashMap<>(Map.of("ENTITY", "web01_1001_DEVICE-DOWN", "SOURCE", "web01_1001", "ALARMCODE", "AlarmProfile_down")));
        rows.add(new HashMap<>(Map.of("ENTITY", "121_THRESHOLD", "SOURCE", "web01_1001", "ALARMCODE", "THRESHOLD_121")));
        rows.add(new HashMap<>(Map.of("ENTITY", "web01_1001_note", "SOURCE", "web01_1001")));
        HashMap<String, Object> converters = converterValues();
        // LinkedHashMap puts 21 before 121. A replacement that matched 21 inside 121 would yield
        // "151_THRESHOLD" instead of the expected "131_THRESHOLD".
        HashMap<Long, Long> pollIds = new LinkedHashMap<>();
        pollIds.put(21L, 51L);
        pollIds.put(121L, 131L);
        converters.put("POLLIDMap", pollIds);
        HashMap converted = (HashMap) alert.convertRows(new HashMap<>(Map.of("Alert", rows)), converters);
        // The output keeps the order of the kept rows. The row with no ALARMCODE keeps its ENTITY
        // as given, and only its SOURCE is renamed.
        assertEquals(List.of(Map.of("ENTITY", "web01_1002_DEVICE-DOWN", "SOURCE", "web01_1002", "ALARMCODE", "DEVICE-DOWN"),
                Map.of("ENTITY", "51_THRESHOLD", "SOURCE", "web01_1002", "ALARMCODE", "THRESHOLD_51"),
                Map.of("ENTITY", "131_THRESHOLD", "SOURCE", "web01_1002", "ALARMCODE", "THRESHOLD_131"),
                Map.of("ENTITY", "web01_1001_note", "SOURCE", "web01_1002")), converted.get("Alert"));
    }

    @Test
    void aThresholdTableRetrievesEveryIdOfItsCommaSeparatedLists() throws Exception {
        // Poll 4 is never listed, so it would show up in the set only if retrieval read too much.
        TestDatabase.execute("INSERT INTO PolledData (POLLID, NAME) VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd')");
        // A Threshold table's Retrive value names a device-values key that holds comma-separated
        // id strings.
        ThresholdDeviceTable table = new ThresholdDeviceTable(firstTable("<Tables><Table name='PolledData' type='Threshold'>"
                + "<Retrive Entities='Devices'><Column name='POLLID' value='THRESHOLDIDS'/></Retrive></Table></Tables>"));
        HashMap<String, Object> values = deviceValues("Devices");
        // "1,2" and "3" are split into ids 1, 2 and 3, which come back as Long values.
        values.put("THRESHOLDIDS", new ArrayList<>(List.of("1,2", "3")));
        Set<Object> pollIds = new HashSet<>();
        ((DataObject) table.retriveRows(values)).getRows("PolledData").forEachRemaining(row -> pollIds.add(row.get("POLLID")));
        assertEquals(Set.of(1L, 2L, 3L), pollIds);
    }

    @Test
    void vCenterEventMappingsPointAtTheTargetsTemplates() throws Exception {
        // Source side: template 101 is HostDown and 102 is VmDown, and both are mapped for
        // VCENTER_ID 7.
        TestDatabase.execute("INSERT INTO VwEventTemplate (EVENT_ID, EVENT_NAME, SEVERITY, USER_BASED) VALUES (101, 'HostDown', 1, false), (102, 'VmDown', 2, true)",
                "INSERT INTO VwEventMapping (VCENTER_ID, EVENT_ID) VALUES (7, 101), (7, 102)");
        VwEventMappingDeviceTable table = new VwEventMappingDeviceTable(firstTable("<Tables><Table name='VwEventMapping' type='VwEventTemplate'>"
                + "<Retrive Entities='Devices'><Column name='VCENTER_ID' value='VCENTER_ID'/></Retrive></Table></Tables>"));
        HashMap<String, Object> values = deviceValues("Devices");
        values.put("VCENTER_ID", new ArrayList<>(List.of(7L)));
        // Retrieval brings the VwEventTemplate rows into the DataObject along with the mappings;
        // the checks after conversion read both from it.
        DataObject dobj = (DataObject) table.retriveRows(values);
        // The target holds HostDown under its own id and no VmDown.
        TestDatabase.execute("TRUNCATE VwEventMapping, VwEventTemplate", "INSERT INTO VwEventTemplate (EVENT_ID, EVENT_NAME) VALUES (201, 'HostDown')");
        HashMap<String, Object> converters = converterValues();
        // The map 7 -> 70 rewrites VCENTER_ID in every mapping.
        converters.put("VCENTER_IDMap", new HashMap<>(Map.of(7L, 70L)));
        table.convertRows(dobj, converters);

        // HostDown matched the target's template by EVENT_NAME, so its template row is gone. Only
        // VmDown remains, with a new id that is none of 101, 102 or 201.
        Iterator<Row> templates = dobj.getRows("VwEventTemplate");
        Row vmDown = templates.next();
        assertFalse(templates.hasNext());
        assertEquals("VmDown", vmDown.get("EVENT_NAME"));
        assertFalse(Set.of(101L, 102L, 201L).contains(vmDown.get("EVENT_ID")));
        Set<List<Object>> mappings = new HashSet<>();
        dobj.getRows("VwEventMapping").forEachRemaining(row -> mappings.add(List.of(row.get("VCENTER_ID"), row.get("EVENT_ID"))));
        // The mappings now point at 201 for HostDown and at VmDown's new id, both under VCENTER_ID
        // 70.
        assertEquals(Set.of(List.of(70L, 201L), List.of(70L, vmDown.get("EVENT_ID"))), mappings);
    }
}
