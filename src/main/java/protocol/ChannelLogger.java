/*
 * Wraps a named java.util.logging Logger so the network layer logs through five level methods and
 * one static formatted call.
 */
package protocol;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Named logger of the network layer, over java.util.logging. debug and write (raw message text)
 * log at FINE.
 */
public class ChannelLogger {
	private final Logger logger;

	private ChannelLogger(String name) {
		logger = Logger.getLogger(name);
	}

	public static ChannelLogger getLogger(String name) {
		// Each call makes a new wrapper, but Logger.getLogger returns the same Logger for the same
		// name, so wrappers with one name share its level and handlers.
		return new ChannelLogger(name);
	}

	/**
	 * Formats with String.format; warning chooses WARNING over INFO.
	 */
	public static void log(String tag, boolean warning, String format, Object... args) {
		// Looks up the tag's Logger on every call, and String.format throws when the format and
		// arguments do not match.
		Logger.getLogger(tag).log(warning ? Level.WARNING : Level.INFO, String.format(format, args));
	}

	public void debug(String msg) {
		logger.fine(msg);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void warn(String msg) {
		logger.warning(msg);
	}

	public void error(String msg) {
		logger.severe(msg);
	}

	public void write(String msg) {
		logger.fine(msg);
	}
}
