package pku.as.logger;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Hands out the appenders MyAsyncAppender writes through: one rolling file appender per log file,
 * kept under ${pkuas.repository}/logs, and one shared console appender.
 */
public class AppenderFactory {

	static final String PATTERN = "%d{HH:mm:ss,SSS} %-5p [%c{1}] %m%n";

	private static Hashtable fileAppenders = new Hashtable();

	private static PKUASConsoleAppender consoleAppender;

	/**
	 * A maxSize of 0 or less keeps log4j's default size.
	 */
	public static synchronized RollingFileAppender getFileAppender(String file, int maxSize,
			int maxBackup) throws IOException {
		File logFile = new File(file);
		if (!logFile.isAbsolute()) {
			logFile = new File(new File(System.getProperty("pkuas.repository", "."), "logs"), file);
		}
		RollingFileAppender appender = (RollingFileAppender) fileAppenders.get(logFile.getPath());
		if (appender == null) {
			logFile.getParentFile().mkdirs();
			appender = new RollingFileAppender(new PatternLayout(PATTERN), logFile.getPath(), true);
			if (maxSize > 0) {
				appender.setMaximumFileSize(maxSize);
			}
			appender.setMaxBackupIndex(maxBackup);
			fileAppenders.put(logFile.getPath(), appender);
		}
		return appender;
	}

	public static synchronized PKUASConsoleAppender getConsoleAppender() {
		if (consoleAppender == null) {
			consoleAppender = new PKUASConsoleAppender();
		}
		return consoleAppender;
	}
}
