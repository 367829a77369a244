package com.me.opmanager.extranet.utils.server;

/**
 * Flags a probe sets at start: it runs as part of a distributed setup, as a distributed
 * monitoring server.
 */
public class NmsWrapperUtil {

	/**
	 * Both flags stay false until a setter runs; nothing in this class resets them, so tests set
	 * them back themselves.
	 */
	private static boolean distributed = false;
	private static boolean isDMS = false;

	public static void setDistributed(boolean value) {
		distributed = value;
	}

	public static void setIsDMS(boolean value) {
		isDMS = value;
	}
}
