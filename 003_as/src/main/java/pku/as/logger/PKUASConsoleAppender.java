package pku.as.logger;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.PatternLayout;

/**
 * Console appender that MyAsyncAppender hands the events of console loggers to. It writes to
 * System.out with the server's log pattern.
 */
public class PKUASConsoleAppender extends ConsoleAppender {

	public PKUASConsoleAppender() {
		super(new PatternLayout(AppenderFactory.PATTERN), SYSTEM_OUT);
	}
}
