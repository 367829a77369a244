/*
 * Runs one daemon thread that, while FileHandler reports storage type 1, calls
 * SharedFileImpl.checkNetworkConnectivity each interval, logs each change between connected and
 * disconnected, and stores the latest verdict in a static volatile flag that any thread can read.
 */
package com.me.opmanager.itomee;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.SharedFileImpl;

/**
 * Checks the shared state folder periodically while the state folder is a network share (storage
 * type 1) and keeps whether it was found disconnected.
 */
public class SharedFolderConnectionChecker {

	/**
	 * Volatile so readers on other threads see the checker's latest write; it starts false, so
	 * nothing reads as disconnected before the first check.
	 */
	private static volatile boolean networkShareDisconnected = false;

	public void startSharedFolderCheckerThread() {
		// Milliseconds between checks, 60000 unless the system property is set
		// (SharedFolderConnectionCheckerTest sets 100).
		long interval = Long.getLong("sharedfolder.check.interval", 60000L);
		Thread checker = new Thread(() -> {
			SharedFileImpl sharedFile = new SharedFileImpl();
			// The storage type is read again each round; once it is no longer 1 the thread ends
			// and the last verdict stays.
			while (FileHandler.getFileStorageType() == 1) {
				boolean disconnected = !sharedFile.checkNetworkConnectivity();
				// Logs only on a change, so the first round logs only when the share is already
				// unreachable.
				if (disconnected != networkShareDisconnected) {
					OpManagerLogger.DISTOUT.log("SharedFolderConnectionChecker : shared state folder " + (disconnected ? "disconnected" : "connected"), 3);
				}
				networkShareDisconnected = disconnected;
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					// An interrupt ends the thread without touching the flag.
					return;
				}
			}
		});
		checker.setName("SharedFolderConnectionChecker");
		checker.setDaemon(true);
		checker.start();
	}

	public static boolean isNetworkShareDisconnected() {
		return networkShareDisconnected;
	}
}
