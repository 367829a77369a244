/*
 * Uses the shipped childnodes.xml and tables.xml to collect a device's rows: for web01 the device
 * and both of its interfaces must come back as ManagedObject rows in the DataObject, and its
 * PolledData rows in the SchemaObject map, while db01's rows stay out. A second case gives
 * ChildNodes an inline definition with one child entity and an empty parent list, and checks the
 * device's own row is still returned.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.persistence.DataObject;
import com.me.opmanager.TestDatabase;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The shipped childnodes.xml and tables.xml: a device's interfaces are found and their rows come too.
 */
class ChildNodesTest {

    @Test
    void aDevicesInterfacesComeWithTheirRows() throws Exception {
        TestDatabase.setUp();
        // Two devices whose interfaces point to them through PARENTKEY; db01's rows must not show
        // up for web01.
        TestDatabase.execute("TRUNCATE ManagedObject, OpManagerObject, PolledData, Alert, DeviceToCredential",
                "INSERT INTO ManagedObject (MOID, NAME, TYPE, PARENTKEY) VALUES (11, 'web01_1001', 'Node', NULL),"
                        + " (12, 'web01_1001.eth0', 'Interface', 'web01_1001'), (13, 'web01_1001.eth1', 'Interface', 'web01_1001'),"
                        + " (14, 'db01_1001', 'Node', NULL), (15, 'db01_1001.eth0', 'Interface', 'db01_1001')",
                "INSERT INTO PolledData (POLLID, NAME) VALUES (21, 'web01_1001'), (22, 'web01_1001.eth0'), (25, 'db01_1001.eth0')");
        ChildNodes childNodes = new ChildNodes(DeviceMigrationConstants.XMLNameConstants.CHILD_NODES_XML);
        // The device values name web01_1001 as the device; the third argument is passed as null.
        HashMap<String, Object> output = childNodes.retriveRows(new DeviceTables(DeviceMigrationConstants.XMLNameConstants.TABLES_XML),
                DeviceTablesTest.deviceValues("Devices", "web01_1001"), null);

        Set<Object> managed = new HashSet<>();
        ((DataObject) output.get("DataObject")).getRows("ManagedObject").forEachRemaining(row -> managed.add(row.get("NAME")));
        assertEquals(Set.of("web01_1001", "web01_1001.eth0", "web01_1001.eth1"), managed);
        Set<Object> polled = new HashSet<>();
        ((List<Map<String, Object>>) ((HashMap) output.get("SchemaObject")).get("PolledData")).forEach(row -> polled.add(row.get("NAME")));
        // eth1 has no poll row, and db01.eth0's poll 25 belongs to the other device.
        assertEquals(Set.of("web01_1001", "web01_1001.eth0"), polled);
    }

    @Test
    void aChildWithNoParentsInItsListIsSkipped() throws Exception {
        TestDatabase.setUp();
        TestDatabase.execute("TRUNCATE ManagedObject, OpManagerObject, PolledData, Alert, DeviceToCredential",
                "INSERT INTO ManagedObject (MOID, NAME, TYPE) VALUES (11, 'web01_1001', 'Node')");
        // The child query lists names whose PARENTKEY is in %MONAME%; the child's parents come
        // from the UPLINKS entry of the values.
        ChildNodes childNodes = new ChildNodes(DeviceTablesTest.xml("<ChildNodes><Entity Name='Devices'><ChildEntity Child='Interface'"
                + " Name='UPLINKS' Query='select NAME from ManagedObject where PARENTKEY in %MONAME%'/></Entity></ChildNodes>"));
        HashMap<String, Object> values = DeviceTablesTest.deviceValues("Devices", "web01_1001");
        // An empty UPLINKS list: the test expects the child to be skipped and the device's own row
        // still to come out.
        values.put("UPLINKS", new ArrayList<>());
        HashMap<String, Object> output = childNodes.retriveRows(new DeviceTables(DeviceMigrationConstants.XMLNameConstants.TABLES_XML), values, null);
        assertEquals("web01_1001", ((DataObject) output.get("DataObject")).getRows("ManagedObject").next().get("NAME"));
    }
}
