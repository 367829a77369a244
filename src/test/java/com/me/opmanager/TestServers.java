/*
 * Starts central, probe1 and probe2 as real server processes, feeds them commands on stdin and
 * reads their logs, and prepares their three PostgreSQL databases. reset must run before the
 * servers start: it truncates the shared tables, drops stats and dated audit tables, loads the
 * inventory files with placeholders filled in and removes target/run. start waits for the server's
 * started line in the part of the log written after its launch; stop types quit and kills the
 * process after 30 s. The static helpers open a new connection per call.
 */
package com.me.opmanager;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The three servers started as processes with their real start, stubs/bin/server, on the
 * databases central, probe1 and probe2, loaded with the inventory of src/test/resources.
 */
public class TestServers {

    /**
     * Key that reset uses to encrypt probe1's REST API key before loading it.
     */
    public static final String MERAKI_KEY = "meraki-secret-123";
    /**
     * Truncated together in one statement per database, so references among these tables do not
     * block the truncate.
     */
    private static final String TABLES = "ManagedObject, OpManagerObject, PolledData, Alert, Credential, RESTAPIKEYAUTH, DeviceToCredential,"
            + " MANAGEDOBJECTID, UrlObject, MetaTable, TaskAudit, TaskAuditDevice, DeviceMigrationAudit, SharedStateFolderDetails";
    /**
     * Running processes by server name; start adds an entry and stop removes it.
     */
    private final Map<String, Process> processes = new HashMap<>();

    public static String statsTable(int probeId) {
        LocalDate today = LocalDate.now();
        // Month and day are not zero-padded: month 3, day 7 for probe 1001 gives
        // statsdata3_7_<year>_1001.
        return "statsdata" + today.getMonthValue() + "_" + today.getDayOfMonth() + "_" + today.getYear() + "_" + probeId;
    }

    /** Empties the three databases, then loads the inventory with statsRows rows per poll of web01. */
    public static void reset(int statsRows) throws Exception {
        for (String db : new String[]{"central", "probe1", "probe2"}) {
            // The DO block drops every statsdata table and every devicemigrationaudit_ table; the
            // backslash makes LIKE match the underscore literally.
            execute(db, "TRUNCATE " + TABLES, "DO $$ DECLARE t text; BEGIN FOR t IN SELECT tablename FROM pg_tables WHERE schemaname = 'public'"
                    + " AND (tablename LIKE 'statsdata%' OR tablename LIKE 'devicemigrationaudit\\_%') LOOP EXECUTE 'DROP TABLE ' || t; END LOOP; END $$");
        }
        // Each probe's own Region row, with MOID probeId times 1000000, so 1001 gives 1001000000.
        execute("probe1", "INSERT INTO ManagedObject (MOID, NAME, TYPE, PROBEID) VALUES (1001000000, 'probe1', 'Region', 1001)");
        execute("probe2", "INSERT INTO ManagedObject (MOID, NAME, TYPE, PROBEID) VALUES (1002000000, 'probe2', 'Region', 1002)");
        String devices = resource("inventory-devices.sql");
        // Central and probe1 get the same device rows; probe2 gets only its own file.
        execute("central", devices);
        // Fills the encrypted API key, today's stats table, the current time in milliseconds and
        // the rows per poll into probe1's inventory.
        execute("probe1", devices, resource("inventory-probe1.sql")
                .replace("${APIKEY}", ITOMSecurityUtil.getInstance().encryptWithKey("probe1-restapi-key", MERAKI_KEY))
                .replace("${STATSTABLE}", statsTable(1001)).replace("${NOW}", "" + System.currentTimeMillis())
                .replace("${STATSROWS}", "" + statsRows));
        execute("probe2", resource("inventory-probe2.sql").replace("${STATSTABLE}", statsTable(1002)));
        // Clears the servers' run folders so state files left by an earlier test are not picked up
        // at start.
        deleteRecursively(new File("target/run"));
    }

    private static String resource(String name) throws IOException {
        return Files.readString(Path.of("src/test/resources", name));
    }

    /**
     * Children are deleted before their folder; for a missing path listFiles gives null and delete
     * just returns false.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static void execute(String db, String... sqls) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "nms", "nms");
             Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /** The first column of the first row, or null. */
    public static Object value(String db, String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "nms", "nms");
             Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery(sql);
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /** Starts the server and waits until it says it started; its output goes to target/e2e/NAME.log. */
    public void start(String name) throws Exception {
        File log = new File("target/e2e/" + name + ".log");
        log.getParentFile().mkdirs();
        // Errors merge into the output, which is appended, so a restart under the same name keeps
        // the earlier run's lines.
        Process process = new ProcessBuilder("stubs/bin/server", name).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        processes.put(name, process);
        // Taken before waiting so only this run's output is searched; a restarted server would
        // otherwise match its previous started line at once.
        long startLength = log.length();
        waitFor("start of " + name, () -> {
            // A process that died fails the wait at once instead of after 60 seconds.
            if (!process.isAlive()) {
                throw new AssertionError(name + " ended, see " + log);
            }
            return Files.readString(log.toPath()).substring((int) startLength).contains("Server " + name + " started");
        }, 60);
    }

    public void command(String name, String line) throws IOException {
        // Commands go to the process's stdin, one per line; the flush makes the server see them at
        // once.
        OutputStream in = processes.get(name).getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    public String log(String name) throws IOException {
        return Files.readString(Path.of("target/e2e/" + name + ".log"));
    }

    /** Types quit and waits for the server to end. */
    public void stop(String name) throws Exception {
        Process process = processes.get(name);
        command(name, "quit");
        // Up to 30 seconds for a clean exit, then the process is killed.
        if (!process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        processes.remove(name);
    }

    public void stopAll() throws Exception {
        // Iterates a copy of the names, since stop removes entries from the map.
        for (String name : processes.keySet().toArray(new String[0])) {
            stop(name);
        }
    }

    public static void waitFor(String what, Callable<Boolean> condition, int seconds) throws Exception {
        // The condition is checked before the deadline, so one that is true exactly at the timeout
        // still passes; exceptions from the condition are not caught.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(200);
        }
    }
}
