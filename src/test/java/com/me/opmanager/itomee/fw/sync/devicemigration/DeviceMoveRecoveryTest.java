/*
 * Runs the move with the three servers as processes, with a fresh TestServers per test and all
 * servers stopped after each. One case makes three of four devices fail on probe2 (two names
 * already taken, one API key probe2 cannot convert) and checks that only web01 moves and the
 * others stay managed on probe1 with no partial rows. The other holds probe1's stats table locked
 * so probe1 can be stopped between two batches of a large stats copy, then restarts it and checks
 * that the copy finishes with every row sent exactly once and the state files removed.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.me.opmanager.TestServers;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import static com.me.opmanager.TestServers.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The device move's failure and resume paths, with the servers started as processes.
 */
class DeviceMoveRecoveryTest {

    /**
     * Not static, unlike DeviceMoveEndToEndTest, since each test starts its own servers.
     */
    private final TestServers servers = new TestServers();

    @AfterEach
    void stopServers() throws Exception {
        servers.stopAll();
    }

    private void startAll() throws Exception {
        for (String name : new String[]{"central", "probe1", "probe2"}) {
            servers.start(name);
        }
    }

    @Test
    void devicesProbe2CannotTakeFailAloneAndTheOthersMove() throws Exception {
        TestServers.reset(5);
        // db01_1002 and sw01_1002 already exist on probe2, so inserting those devices must fail.
        TestServers.execute("probe2", "INSERT INTO ManagedObject (MOID, NAME, TYPE, PROBEID) VALUES"
                + " (1002900998, 'db01_1002', 'Node', 1002), (1002900999, 'sw01_1002', 'Node', 1002)");
        // meraki01's key was not stored with probe1's key, so probe2 cannot convert it.
        TestServers.execute("probe1", "UPDATE RESTAPIKEYAUTH SET APIKEY = 'stored-in-plain'");
        startAll();
        // db01 fails on insert and meraki01 on conversion between two devices, sw01 as the last one.
        servers.command("central", "move probe1 probe2 1001900101,1001900104,1001900105,1001900107 admin");
        // web01 is the only device that can move, so its becoming unmanaged on probe1 marks the
        // end.
        TestServers.waitFor("the move to finish", () -> Boolean.FALSE.equals(value("probe1", "SELECT MANAGED FROM ManagedObject WHERE NAME = 'web01_1001'")), 90);

        // The three failing devices are each recorded as Failed, and only web01 as Success.
        assertEquals(3L, value("central", "SELECT count(*) FROM TaskAuditDevice WHERE STATUS = 'Failed' AND NAME IN ('db01_1001', 'meraki01_1001', 'sw01_1001')"));
        assertEquals(1L, value("central", "SELECT count(*) FROM TaskAuditDevice WHERE STATUS = 'Success'"));
        assertEquals(3L, value("probe1", "SELECT count(*) FROM ManagedObject WHERE MANAGED AND NAME IN ('db01_1001', 'meraki01_1001', 'sw01_1001')"));
        // db01's failed insert leaves none of its poll rows on probe2.
        assertEquals(0L, value("probe2", "SELECT count(*) FROM PolledData WHERE NAME = 'db01_1002'"));
        // string_agg lists only web01_1002, so meraki01 was not created on probe2.
        assertEquals("web01_1002", value("probe2", "SELECT string_agg(NAME, ',') FROM ManagedObject WHERE NAME IN ('web01_1002', 'meraki01_1002')"));
        // All 15 stats rows come from web01.
        assertEquals(15L, value("probe2", "SELECT count(*) FROM " + TestServers.statsTable(1002)));
    }

    @Test
    void aStoppedProbeResumesTheStatsRowsWhereItStopped() throws Exception {
        // 14000 rows per poll, 42000 in all for web01's 3 polls.
        TestServers.reset(14000);
        startAll();
        String sent = "SELECT count(*) FROM " + TestServers.statsTable(1002);
        servers.command("central", "move probe1 probe2 1001900101 admin");
        // At least 10000 rows at probe2 means a first batch has arrived.
        TestServers.waitFor("a first batch at probe2", () -> (Long) value("probe2", sent) >= 10000, 60);

        // Hold probe1's stats table so probe1 stops between two batches, then stop probe1 there.
        try (Connection lock = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/probe1", "nms", "nms");
             Statement st = lock.createStatement()) {
            // The lock is held by the open transaction until the commit below.
            lock.setAutoCommit(false);
            st.execute("LOCK TABLE " + TestServers.statsTable(1001) + " IN ACCESS EXCLUSIVE MODE");
            // Waits until a probe1 session is blocked on the lock, so probe1 is between batches.
            TestServers.waitFor("probe1 waiting for its stats table", () -> (Long) value("probe1",
                    "SELECT count(*) FROM pg_stat_activity WHERE datname = 'probe1' AND wait_event_type = 'Lock'") > 0, 30);
            // probe1 is stopped while still blocked; only then is the lock released.
            servers.stop("probe1");
            lock.commit();
        }
        File state = new File("target/run/probe1/state");
        // The two state files, DeviceValues.ser and ConverterValues.ser, are left for the resume.
        assertEquals(2, state.list().length);
        // Fewer than all 42000 rows were sent before the stop.
        assertTrue((Long) value("probe2", sent) < 42000L);

        servers.start("probe1");
        TestServers.waitFor("the move to finish", () -> Boolean.FALSE.equals(value("probe1", "SELECT MANAGED FROM ManagedObject WHERE NAME = 'web01_1001'")), 90);
        assertEquals(42000L, value("probe2", sent));
        // As many distinct (POLLID, TTIME) pairs as rows means no row was sent twice after the
        // restart.
        assertEquals(42000L, value("probe2", "SELECT count(DISTINCT (POLLID, TTIME)) FROM " + TestServers.statsTable(1002)));
        // Both state files are removed once the move finishes.
        assertFalse(new File(state, "DeviceValues.ser").exists() || new File(state, "ConverterValues.ser").exists());
    }
}
