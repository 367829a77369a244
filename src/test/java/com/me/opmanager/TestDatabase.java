/*
 * Points the server code at the nmstest database through the db.* system properties and builds
 * that database once per JVM. setUp resets the properties and the central/probe flags on every
 * call, but drops and recreates nmstest and runs the two schema scripts only on its first
 * successful call. execute and column each open a new connection to nmstest per call.
 */
package com.me.opmanager;

import com.adventnet.nms.util.NmsUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The database of the in-process tests: nmstest, made anew once per test run with the host's and
 * the project's tables, as the server's own database of a probe.
 */
public class TestDatabase {

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";
    /**
     * Set only after both scripts have run, so a setUp that throws is retried in full on the next
     * call.
     */
    private static boolean created = false;

    public static synchronized void setUp() throws Exception {
        System.setProperty("db.url", URL + "nmstest?stringtype=unspecified");
        System.setProperty("db.user", "nms");
        System.setProperty("db.password", "nms");
        // Reset before the early return, so flags a previous test changed do not carry into the
        // next one.
        NmsUtil.isCentral = false;
        NmsUtil.isProbe = false;
        if (created) {
            return;
        }
        try (Connection conn = DriverManager.getConnection(URL + "postgres", "nms", "nms"); Statement st = conn.createStatement()) {
            // FORCE ends other sessions still connected to nmstest, which would otherwise block
            // the drop.
            st.execute("DROP DATABASE IF EXISTS nmstest WITH (FORCE)");
            st.execute("CREATE DATABASE nmstest");
        }
        // Stub schema first, then the project's tables, both run on the freshly created database.
        execute(Files.readString(Path.of("stubs/db/schema.sql")), Files.readString(Path.of("conf/ddl/tables.sql")));
        created = true;
    }

    public static void execute(String... sqls) throws Exception {
        try (Connection conn = DriverManager.getConnection(URL + "nmstest", "nms", "nms"); Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /** The first column of each row. */
    public static List<Object> column(String sql) throws Exception {
        List<Object> values = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(URL + "nmstest", "nms", "nms"); Statement st = conn.createStatement()) {
            // Only column 1 is read; a query with no rows gives an empty list.
            ResultSet rs = st.executeQuery(sql);
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
        }
        return values;
    }
}
