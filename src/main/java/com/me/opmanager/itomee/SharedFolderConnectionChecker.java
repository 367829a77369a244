package com.me.opmanager.itomee;

import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.SharedFileImpl;

/**
 * Checks the shared state folder periodically while the state folder is a network share (storage
 * type 1) and keeps whether it was found disconnected.
 */
public class SharedFolderConnectionChecker {

	private static volatile boolean networkShareDisconnected = false;
	private static final long CHECK_INTERVAL = Long.getLong("sharedfolder.check.interval", 60000L);

	public void startSharedFolderCheckerThread() {
		Thread checker = new Thread(() -> {
			SharedFileImpl sharedFile = new SharedFileImpl();
			while (FileHandler.getFileStorageType() == 1) {
				networkShareDisconnected = !sharedFile.checkNetworkConnectivity();
				try {
					Thread.sleep(CHECK_INTERVAL);
				} catch (InterruptedException e) {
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
