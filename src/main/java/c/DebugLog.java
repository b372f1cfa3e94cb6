/*
 * Logs each piece of text at warning level through the DebugLog logger, prefixed with "unparsed:
 * ".
 */
package c;

import java.util.logging.Logger;

/**
 * Keeps text the client could not make sense of (an unparsable reply) in the log.
 */
public class DebugLog {
	private static final Logger logger = Logger.getLogger("DebugLog");

	public static void record(String text) {
		logger.warning("unparsed: " + text);
	}
}
