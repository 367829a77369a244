/*
 * Checks how FileHandler.initializerForStaticBlock picks the state folder and storage type: the
 * SharedStateFolderDetails row of the probe's Region batch or of batch -1, the FOS folder from
 * system properties when FOS is enabled, or the local rootDir/state folder when there is no row.
 * It then runs create, write, read, list, rename and delete through FileHandler on a plain local
 * path and on a path that starts with "//", which FileHandler backs with SharedFileImpl. setUp and
 * tearDown clear the FOS properties and table rows and re-run the initializer, because FileHandler
 * keeps this state in static fields.
 */
package com.me.opmanager.extranet.utils.server;

import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.TestDatabase;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Where the state folder is (a share from SharedStateFolderDetails, the FOS folder, or the local
 * state folder), and the file operations of FileHandler on local and shared paths.
 */
class FileHandlerTest {

    /**
     * After Java's escapes this is \\fileserver\share\probe1.
     */
    private static final String PROBE_URL = "\\\\fileserver\\share\\probe1";
    private static final String NAME = "DeviceValues.ser";

    @TempDir
    Path tempDir;

    @BeforeEach
    void setUp() throws Exception {
        TestDatabase.setUp();
        // Cleared before each test so an FOS setting left by another test does not apply.
        System.clearProperty("fos.enabled");
        System.clearProperty("fos.statefolder");
        // Leaves a single Region row, probe1 with PROBEID 1001, which the batch id 1001 rows refer
        // to.
        TestDatabase.execute("DELETE FROM SharedStateFolderDetails", "DELETE FROM ManagedObject WHERE TYPE = 'Region'",
                "INSERT INTO ManagedObject (MOID, NAME, TYPE, PROBEID) VALUES (1, 'probe1', 'Region', 1001)");
    }

    @AfterEach
    void tearDown() throws Exception {
        System.clearProperty("fos.enabled");
        System.clearProperty("fos.statefolder");
        // tearDown re-runs the initializer after the rows are gone, so the static storage state
        // does not leak into other test classes.
        TestDatabase.execute("DELETE FROM SharedStateFolderDetails", "DELETE FROM ManagedObject WHERE MOID = 1");
        FileHandler.initializerForStaticBlock(2); // no row: back to local storage
    }

    private static void insertFolderRow(long batchId, String url) throws Exception {
        // Stored Base64-encoded; the first test expects FileHandler to give back s3cret.
        String password = Base64.getEncoder().encodeToString("s3cret".getBytes(StandardCharsets.UTF_8));
        TestDatabase.execute("INSERT INTO SharedStateFolderDetails (BATCHID, USERNAME, PASSWORD, DOMAINNAME, SHAREDTYPE, SHAREDURL) VALUES ("
                + batchId + ", 'admin', '" + password + "', 'CORP', 1, '" + url + "')");
    }

    private void enableFos(Path folder) {
        System.setProperty("fos.enabled", "true");
        // The leading slash before an absolute path gives a path starting with //.
        System.setProperty("fos.statefolder", "/" + folder.toAbsolutePath());
    }

    @Test
    void aProbeReadsTheShareOfItsRegionAndCentralTheRowOfBatchMinusOne() throws Exception {
        insertFolderRow(1001, PROBE_URL);
        // Batch -1 holds central's share.
        insertFolderRow(-1, "\\\\central\\state");

        FileHandler.initializerForStaticBlock(2);
        Map<String, String> credentials = FileHandler.getSharedCredentials();
        assertEquals("s3cret", credentials.get("password"));
        assertEquals("admin", credentials.get("userName"));
        assertEquals("CORP", credentials.get("domain"));
        // The UNC path is split after the leading \\: fileserver is the host and share\probe1 the
        // folder.
        assertEquals("fileserver", credentials.get("hostName"));
        assertEquals("share\\probe1", credentials.get("folder"));
        assertEquals(1, FileHandler.getFileStorageType());
        String path = FileHandler.getFilePath(NAME);
        assertEquals(PROBE_URL + File.separator + NAME, path);
        // A share path maps to the same file name under rootDir/state.
        assertEquals(PureUtils.rootDir + "state" + File.separator + NAME, FileHandler.getLocalStateFolderUrl(path));

        FileHandler.initializerForStaticBlock(1);
        assertEquals("\\\\central\\state" + File.separator + NAME, FileHandler.getFilePath(NAME));
    }

    @Test
    void withFosTheFosFolderIsTheShareAndTheTableIsNotRead() throws Exception {
        insertFolderRow(1001, PROBE_URL);
        // FOS is enabled while a share row exists.
        enableFos(tempDir);

        FileHandler.initializerForStaticBlock(2);
        String fos = "/" + tempDir.toAbsolutePath();
        // With FOS the credentials hold only url and type, and the expected path keeps its leading
        // //.
        assertEquals(Map.of("url", fos, "type", "1"), FileHandler.getSharedCredentials());
        assertEquals(1, FileHandler.getFileStorageType());
        assertEquals(fos + File.separator + NAME, FileHandler.getFilePath(NAME));
    }

    @Test
    void withoutARowTheLocalStateFolderIsUsed() {
        FileHandler.initializerForStaticBlock(2);
        // Type 3 is local storage, used when the table has no row.
        assertEquals(3, FileHandler.getFileStorageType());
        assertEquals(PureUtils.rootDir + "state" + File.separator + NAME, FileHandler.getFilePath(NAME));
    }

    @Test
    void filesAreCreatedWrittenReadListedRenamedAndDeletedOnLocalAndSharedPaths() throws Exception {
        enableFos(tempDir);
        FileHandler.initializerForStaticBlock(2);

        Path local = Files.createDirectory(tempDir.resolve("local"));
        // A plain absolute path gives a java.io.File and no shared instance.
        FileHandler localFile = new FileHandler(local + File.separator + "a.txt");
        assertEquals(new File(local.toFile(), "a.txt"), localFile.getFileInstance());
        assertNull(localFile.getSharedFileInstance());
        useFilesIn(local.toString(), local);

        Path shared = Files.createDirectory(tempDir.resolve("shared"));
        // shared is absolute, so the extra slash makes this path begin with // and FileHandler
        // backs it with SharedFileImpl.
        String sharedPath = "/" + shared + File.separator + "a.txt";
        FileHandler sharedFile = new FileHandler(sharedPath);
        assertNull(sharedFile.getFileInstance());
        assertEquals(new File(sharedPath), assertInstanceOf(SharedFileImpl.class, sharedFile.getSharedFileInstance()).getFile());
        // The FileHandler path carries the // prefix, while real is the same folder on disk.
        useFilesIn("/" + shared, shared);
    }

    /** dir names the folder for FileHandler; real is the same folder on disk. */
    private static void useFilesIn(String dir, Path real) throws Exception {
        FileHandler folder = new FileHandler(dir + File.separator + "data");
        assertTrue(folder.mkdir());
        assertTrue(folder.isDirectory());
        FileHandler file = new FileHandler(dir + File.separator + "data" + File.separator + "a.txt");
        file.createNewFile();
        assertTrue(file.isFile());
        try (OutputStream out = file.getOutputStream()) {
            out.write("abc".getBytes(StandardCharsets.UTF_8));
        }
        // Read back through the real folder, so the bytes are known to have reached disk and not
        // only FileHandler.
        assertEquals("abc", Files.readString(real.resolve("data").resolve("a.txt")));
        assertEquals(3, file.length());
        try (InputStream in = file.getInputStream()) {
            assertEquals("abc", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertArrayEquals(new String[]{"a.txt"}, folder.list());

        assertTrue(file.renameTo(new File(dir + File.separator + "data" + File.separator + "b.txt")));
        // The same handler still names a.txt, which no longer exists, so a second rename fails.
        assertFalse(file.renameTo(new File(dir + File.separator + "data" + File.separator + "c.txt")));
        assertArrayEquals(new String[]{"b.txt"}, folder.list());
        // A new handler for b.txt, since the old one still names a.txt.
        assertTrue(new FileHandler(dir + File.separator + "data" + File.separator + "b.txt").delete());
        // Checked on disk rather than through FileHandler.
        assertArrayEquals(new String[0], real.resolve("data").toFile().list());
    }
}
