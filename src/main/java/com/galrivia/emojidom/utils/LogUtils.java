package com.galrivia.emojidom.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {

	public static Logger getLogger(Class clazz) {
		return getLogger(clazz.getSimpleName());
	}

	public static Logger getLogger(String tag) {
		final Logger logger = LoggerFactory.getLogger(tag);
		final CrashlyticsLogger crashlyticsLogger = new CrashlyticsLogger(tag);
		return new EmojidomLogger(logger, crashlyticsLogger);
	}

	public static void logHeapState(final Logger log) {
		final long maxMemory = Utils.getVMMaxMemory(); // Get the VM maximum heap size (in bytes)
		log.debug("Max heap size = " + bytesToMBytes(maxMemory) + " MB");

		// Determine how much memory is currently allocated on the heap.
		final long allocatedMemory = Utils.getAllocatedVMMemory(); // Get the currently allocated heap (in bytes)
		log.debug("Used heap = " + bytesToMBytes(allocatedMemory) + " MB");
		// Finally, calculated how much heap memory we can use on top of what is already allocated.
		final long availHeapSize = maxMemory - allocatedMemory;
		log.debug("Available heap size = " + bytesToMBytes(availHeapSize) + " MB");
	}

	public final static long BYTES_IN_MEGABYTE = 1024 * 1024;

	private static int bytesToMBytes(long bytes) {
		return (int) ((bytes) / BYTES_IN_MEGABYTE);
	}

	// Verbose logging is disabled; intentionally a no-op.
	public static void logv(Logger log, final String message) {

	}


}
