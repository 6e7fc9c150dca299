/*
 * Logs INFO messages to the shared mirevel logger, filling {0}-style placeholders from args.
 */
package mirevel.engine.context;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @title 平台日志
 */
public class Log
{
	private static final Logger LOGGER = Logger.getLogger("mirevel");

	public static void info(String message, Object... args)
	{
		LOGGER.log(Level.INFO, message, args);
	}
}
