/*
 * Starts a probe on an FOS state folder under a temp directory, with the check interval set to 100
 * ms, and finds the SharedFolderConnectionChecker thread it started by name. Moving the folder
 * away must turn the checker's flag to disconnected, and recreating it must turn the flag back;
 * FileHandler must report the same state for a "//" path to that folder. tearDown interrupts only
 * the checker threads this test started, then resets FOS, interval, storage type, probe flags and
 * RemoteProbe.remoteProbe.
 */
package com.me.opmanager.itomee;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.operations.server.probe.RemoteProbe;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The checker a probe starts: it notices the shared state folder going away and coming back, and
 * FileHandler reports that state for "//" paths.
 */
class SharedFolderConnectionCheckerTest {

    @TempDir
    Path tempDir;

    /**
     * Starts as an empty set, so tearDown interrupts nothing when the test fails before any
     * checker is found.
     */
    private Set<Thread> checkers = Set.of();

    @BeforeEach
    void setUp() throws Exception {
        TestDatabase.setUp();
        TestDatabase.execute("DELETE FROM SharedStateFolderDetails");
    }

    @AfterEach
    void tearDown() throws Exception {
        // Stop the checker while the folder is still a share, so its last verdict stays as it is.
        for (Thread checker : checkers) {
            // The interrupt ends the checker's sleep, and the thread returns.
            checker.interrupt();
            checker.join(5000);
        }
        System.clearProperty("fos.enabled");
        System.clearProperty("fos.statefolder");
        System.clearProperty("sharedfolder.check.interval");
        FileHandler.initializerForStaticBlock(2); // no row: back to local storage
        NmsUtil.isProbe = false;
        NmsWrapperUtil.setDistributed(false);
        NmsWrapperUtil.setIsDMS(false);
        RemoteProbe.remoteProbe = null;
    }

    private static Set<Thread> checkerThreads() {
        // Matches the name the checker gives its thread.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("SharedFolderConnectionChecker")).collect(Collectors.toCollection(HashSet::new));
    }

    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 5 seconds, polled every 20 ms.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    @Test
    void theDisconnectedFlagFollowsTheSharedFolderGoingAndComingBack() throws Exception {
        Path state = Files.createDirectory(tempDir.resolve("state"));
        // The state folder's absolute path with an extra leading slash, so it starts with //.
        String share = "/" + state.toAbsolutePath();
        System.setProperty("fos.enabled", "true");
        System.setProperty("fos.statefolder", share);
        // 100 ms between checks, so both changes are seen well within waitUntil's 5 seconds.
        System.setProperty("sharedfolder.check.interval", "100");
        NmsUtil.isProbe = true;
        // With FOS enabled, storage type becomes 1, which keeps the checker's loop running.
        FileHandler.initializerForStaticBlock(2);

        // Threads with the checker's name that already exist, so only the one this probe starts is
        // kept.
        Set<Thread> before = checkerThreads();
        new RemoteProbe();
        // checkerThreads returns a mutable HashSet, so removeAll works on it.
        checkers = checkerThreads();
        checkers.removeAll(before);
        // The flag is false before the first check finds anything.
        assertFalse(SharedFolderConnectionChecker.isNetworkShareDisconnected());

        // Moved away in one step, so the checker's own test folders cannot get in the way.
        Files.move(state, tempDir.resolve("gone"));
        waitUntil("the share to be reported disconnected", SharedFolderConnectionChecker::isNetworkShareDisconnected);
        // A new FileHandler on the // path picks up the checker's current verdict.
        new FileHandler(share + File.separator + "DeviceValues.ser");
        assertTrue(FileHandler.isNetworkShareDisconnected());

        // Recreates the folder at the original path the share points to.
        Files.createDirectory(state);
        waitUntil("the share to be reported connected", () -> !SharedFolderConnectionChecker.isNetworkShareDisconnected());
        new FileHandler(share + File.separator + "DeviceValues.ser");
        assertFalse(FileHandler.isNetworkShareDisconnected());
    }
}
