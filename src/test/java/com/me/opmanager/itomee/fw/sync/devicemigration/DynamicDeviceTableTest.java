/*
 * Exercises DynamicDeviceTable, whose rows live in several physical tables listed in MetaTable,
 * each covering a range of TTIME. The tables XML gives the query that lists those tables.
 * Retrieval is called repeatedly, each call returning one page, until the status reads
 * "completed". Inserting routes each row to the table whose range holds its TTIME, and a failing
 * send keeps the files needed to resume. setUp rebuilds both tables and their MetaTable rows
 * before each case.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.DynamicDeviceTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.me.opmanager.TestDatabase.column;
import static com.me.opmanager.itomee.fw.sync.devicemigration.DeviceTablesTest.firstTable;
import static com.me.opmanager.itomee.fw.sync.devicemigration.DeviceTablesTest.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A time-series table kept in several physical tables, one a time range, listed by MetaTable.
 */
class DynamicDeviceTableTest {

    /**
     * The query lists each archive table with its STARTTIME and ENDTIME. TTIME, of type long, is
     * compared with those ranges, and rows are selected by the device values' POLLID list.
     */
    private static final String TABLES = "<Tables><Table name='TestStats' type='Dynamic' timeValColumn='TTIME' timeValType='long'"
            + " query=\"select ARCHIVETABLENAME, STARTTIME, ENDTIME from MetaTable where LOOKUPTABLENAME = 'TestStats'\">"
            + "<Retrive Entities='Dynamic'><Column name='POLLID' value='POLLID'/></Retrive></Table></Tables>";

    @BeforeEach
    void setUp() throws Exception {
        TestDatabase.setUp();
        // stats_day1 covers 0 to 999999, and stats_day2 starts at 1000000 with ENDTIME -1. The
        // insert case shows 999999 landing in day1 and everything from 1000000 up landing in day2,
        // so -1 leaves day2 open-ended.
        TestDatabase.execute("DROP TABLE IF EXISTS stats_day1, stats_day2", "DELETE FROM MetaTable",
                "CREATE TABLE stats_day1 (POLLID BIGINT, TTIME BIGINT, VAL BIGINT)", "CREATE TABLE stats_day2 (POLLID BIGINT, TTIME BIGINT, VAL BIGINT)",
                "INSERT INTO MetaTable VALUES ('TestStats', 'stats_day1', 0, 999999), ('TestStats', 'stats_day2', 1000000, -1)");
    }

    @Test
    void rowsAreReadInPagesTableAfterTableUntilCompleted() throws Exception {
        // Three polls at each time: a page boundary falls between rows of one time.
        TestDatabase.execute("INSERT INTO stats_day1 SELECT p, 999999 - n * 10, n FROM generate_series(1, 7000) n, (VALUES (21), (22), (23)) v(p)",
                "INSERT INTO stats_day2 SELECT 21, 1000000 + n, n FROM generate_series(1, 5) n", "INSERT INTO stats_day2 VALUES (99, 1000100, 0)");
        DeviceTables tables = new DeviceTables(xml(TABLES), true);
        // day1 holds 7000 times x 3 polls = 21000 rows, and day2 adds 5 rows for poll 21. Poll 99
        // is not asked for, so 21005 rows in all must come back.
        HashMap<String, Object> deviceValues = new HashMap<>(Map.of("POLLID", new ArrayList<>(List.of(21L, 22L, 23L)), "username", "admin"));
        List<Integer> pages = new ArrayList<>();
        Set<List<Object>> pollTimes = new HashSet<>();
        HashMap<String, Object> output;
        // Each call returns the next page under DynamicObject, with its row list stored under key
        // 0. A null DynamicObject ends the loop and leaves that last output for the status check.
        while ((output = tables.retriveDynamicRows(deviceValues)).get("DynamicObject") != null) {
            List<Map<String, Object>> rows = (List) ((HashMap) output.get("DynamicObject")).get(0);
            pages.add(rows.size());
            rows.forEach(row -> pollTimes.add(List.of(row.get("POLLID"), row.get("TTIME"))));
        }
        assertEquals("completed", output.get("DynamicTableStatus"));
        // A page holds up to 10000 rows, so 21005 rows span several pages and at least one page is
        // full.
        assertTrue(pages.contains(10000));
        // An equal sum and an equal count of distinct (POLLID, TTIME) pairs mean no row is read
        // twice or skipped, even where a page ends among the three rows of one time.
        assertEquals(21005, pages.stream().mapToInt(Integer::intValue).sum());
        assertEquals(21005, pollTimes.size());
    }

    @Test
    void insertedRowsAreSplitByTimeAcrossTheTargetsTables() throws Exception {
        DynamicDeviceTable table = new DynamicDeviceTable(firstTable(TABLES));
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        for (long time : new long[]{999998, 999999, 1000000, 1000001, 1000002}) {
            rows.add(new HashMap<>(Map.of("POLLID", 21L, "TTIME", time, "VAL", 1L)));
        }
        table.insertRows(rows, "admin");
        // 999998 and 999999 fall within stats_day1's range, which ends at 999999; 1000000 and
        // later go to stats_day2.
        assertEquals(List.of(999998L, 999999L), column("SELECT TTIME FROM stats_day1 ORDER BY TTIME"));
        assertEquals(List.of(1000000L, 1000001L, 1000002L), column("SELECT TTIME FROM stats_day2 ORDER BY TTIME"));
    }

    @Test
    void aSendThatFailsKeepsTheResumeFiles(@TempDir Path root) throws Exception {
        String rootDir = PureUtils.rootDir;
        // rootDir is static, so it points at the temp directory only for this case and is restored
        // in finally.
        PureUtils.rootDir = root + File.separator;
        try {
            TestDatabase.execute("DELETE FROM SharedStateFolderDetails");
            FileHandler.initializerForStaticBlock(2);
            // The resume files are expected in the state folder under the root.
            Files.createDirectory(root.resolve("state"));
            HashMap<String, Object> deviceValues = new HashMap<>(Map.of("MOID", new ArrayList<>(List.of(11L)), "POLLID", new ArrayList<>(List.of(21L)), "username", "admin"));
            // No central to send to: the send of the last (empty) batch fails.
            assertThrows(Exception.class, () -> EEDynamicDataMoveUtil.getInstance().sendDynamicRows(deviceValues, new HashMap<>(Map.of("username", "admin"))));
            // After the failed send, the folder holds exactly two files: the converter values and
            // the device values, both serialized.
            assertEquals(Set.of("ConverterValues.ser", "DeviceValues.ser"), Set.of(root.resolve("state").toFile().list()));
        } finally {
            PureUtils.rootDir = rootDir;
        }
    }
}
