/*
 * Starts central, probe1 and probe2 as processes on freshly reset databases, with 5 stats rows per
 * poll of web01, and has central move web01 and db01 from probe1 to probe2, waiting until db01 is
 * unmanaged on probe1 and central. The tests then check probe2's renamed and renumbered rows,
 * central's view and audit, that probe audit rows reach central, and that an unparsable or
 * unsupported device id is answered with Unsupported and moves nothing. The servers stay up for
 * all tests and stop after the last one.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.me.opmanager.TestServers;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.me.opmanager.TestServers.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Central, probe1 and probe2 as processes: central is told to move web01 (two interfaces, poll data,
 * stats rows, an alarm, a credential probe2 also holds) and db01 from probe1 to probe2.
 */
class DeviceMoveEndToEndTest {

    /**
     * Static because the servers are started once in the static BeforeAll and shared by all tests.
     */
    private static final TestServers servers = new TestServers();

    @BeforeAll
    static void moveTwoDevices() throws Exception {
        TestServers.reset(5);
        for (String name : new String[]{"central", "probe1", "probe2"}) {
            servers.start(name);
        }
        // The command is move, source probe, target probe, comma-separated MOIDs, user name.
        servers.command("central", "move probe1 probe2 1001900101,1001900104 admin");
        // db01 unmanaged on both probe1 and central is taken as the end of the move; the wait is
        // up to 90 seconds.
        TestServers.waitFor("the move to finish", () -> Boolean.FALSE.equals(value("probe1", "SELECT MANAGED FROM ManagedObject WHERE NAME = 'db01_1001'"))
                && Boolean.FALSE.equals(value("central", "SELECT MANAGED FROM ManagedObject WHERE NAME = 'db01_1001'")), 90);
    }

    @AfterAll
    static void stopServers() throws Exception {
        servers.stopAll();
    }

    @Test
    void devicesMoveWithTheirRowsToProbe2AndCentral() throws Exception {
        // The device's suffix changes from _1001 to _1002 and it gets a MOID different from its
        // source MOID.
        Object newMoid = value("probe2", "SELECT MOID FROM ManagedObject WHERE NAME = 'web01_1002' AND PROBEID = 1002");
        assertNotNull(newMoid);
        assertNotEquals(1001900101L, newMoid);
        assertEquals(newMoid, value("probe2", "SELECT MOID FROM OpManagerObject WHERE NAME = 'web01_1002'"));
        // Both of web01's interfaces come along under the new parent name.
        assertEquals(2L, value("probe2", "SELECT count(*) FROM ManagedObject WHERE PARENTKEY = 'web01_1002'"));
        assertEquals(1L, value("probe2", "SELECT count(*) FROM ManagedObject WHERE NAME = 'db01_1002'"));
        // Poll rows are renamed to _1002 and renumbered above probe2's base of 1002000000.
        assertEquals(4L, value("probe2", "SELECT count(*) FROM PolledData WHERE NAME LIKE '%_1002%' AND POLLID > 1002000000"));
        assertEquals("web01_1002", value("probe2", "SELECT SOURCE FROM Alert WHERE ENTITY = 'web01_1002_DEVICE-DOWN'"));
        // The credential link points at probe2's own credential id.
        assertEquals(1002900301L, value("probe2", "SELECT CREDENTIALID FROM DeviceToCredential WHERE NAME = 'web01_1002'"));
        // 15 rows, which with reset(5) is 5 rows for each of 3 polls of web01.
        assertEquals(15L, value("probe2", "SELECT count(*) FROM " + TestServers.statsTable(1002)
                + " s JOIN PolledData p ON p.POLLID = s.POLLID WHERE p.NAME LIKE 'web01_1002%'"));

        assertEquals(newMoid, value("central", "SELECT MOID FROM ManagedObject WHERE NAME = 'web01_1002'"));
        assertEquals(true, value("central", "SELECT MANAGED FROM ManagedObject WHERE NAME = 'db01_1002'"));
        // The source copy stays on central, unmanaged.
        assertEquals(false, value("central", "SELECT MANAGED FROM ManagedObject WHERE NAME = 'web01_1001'"));
        assertEquals(false, value("probe1", "SELECT MANAGED FROM ManagedObject WHERE NAME = 'web01_1001'"));
        assertEquals(2L, value("central", "SELECT count(*) FROM TaskAuditDevice WHERE STATUS = 'Success' AND NAME IN ('web01_1001', 'db01_1001')"));
    }

    @Test
    void probesAuditRowsReachCentral() throws Exception {
        // The dated audit table's suffix is whole days since the epoch: 172800000 ms gives 2.
        String probeNames = "SELECT PROBENAME FROM DeviceMigrationAudit UNION SELECT PROBENAME FROM DeviceMigrationAudit_" + System.currentTimeMillis() / 86400000L;
        // Both probe names across the two tables make the count 2.
        TestServers.waitFor("probe audit rows on central", () -> value("central", "SELECT count(*) FROM (" + probeNames + ") p"
                + " WHERE PROBENAME IN ('probe1', 'probe2')").equals(2L), 30);
    }

    @Test
    void unsupportedDevicesAreNotMoved() throws Exception {
        // split with -1 keeps trailing parts, so this is the number of Unsupported matches plus
        // one.
        int answers = servers.log("central").split("Unsupported", -1).length;
        servers.command("central", "move probe1 probe2 abc admin");
        // abc is not an id, and 1001900106 is a device the move does not support; each must
        // produce one Unsupported answer.
        servers.command("central", "move probe1 probe2 1001900106 admin");
        TestServers.waitFor("two answers", () -> servers.log("central").split("Unsupported", -1).length == answers + 2, 10);
        // Only the move from moveTwoDevices left a TaskAudit row.
        assertEquals(1L, value("central", "SELECT count(*) FROM TaskAudit"));
        // The unsupported device is still managed on probe1.
        assertEquals(true, value("probe1", "SELECT MANAGED FROM ManagedObject WHERE NAME = 'store01_1001'"));
    }
}
