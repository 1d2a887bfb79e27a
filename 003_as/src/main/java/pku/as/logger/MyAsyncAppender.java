/*
 * Takes log4j events from logging threads and delivers them on a background thread to appenders
 * chosen per logger name. append only puts the event on a shared queue, and a dispatcher thread
 * started by the constructor empties that queue about every 100 ms. close stops the dispatcher and
 * delivers what is left on the calling thread. The first event for each logger name builds that
 * name's list of file and console appenders from ConfigManager properties, and the list is cached
 * for later events.
 */
package pku.as.logger;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

import pku.as.common.ConfigManager;

public class MyAsyncAppender extends AppenderSkeleton {
	/**
	 * Events waiting to be delivered; every read and write is synchronized on this list, so only
	 * one thread dispatches at a time.
	 */
	LinkedList eventQueue = new LinkedList();

	LogDispatcher dispatcher = new LogDispatcher();

	/**
	 * Maps each logger name to its Vector of appenders, filled on that name's first event and not
	 * rebuilt afterwards.
	 */
	Hashtable appenderTable = new Hashtable();

	/**
	 * Size settings for file appenders, read only when a logger's file appender is first built.
	 */
	public static int MaxBackupIndex = 1;

	public static int MaxFileSize = 0;

	public static String DEFAULT_LOG_NAME = "pkuas.log";

	public MyAsyncAppender() {
		// The thread starts here, so events are delivered with no further setup call.
		dispatcher.start();
	}

	@Override
	protected void append(LoggingEvent event) {
		synchronized (eventQueue) {
			// The calling thread only queues the event, so the file and console output happens on
			// the dispatcher.
			eventQueue.offer(event);
		}
	}

	@Override
	public void close() {
		dispatcher.stopDispatching();
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	class LogDispatcher extends Thread {
		boolean stop = false;

		@Override
		public void run() {
			while (!stop) {
				synchronized (eventQueue) {
					LoggingEvent event = null;
					while ((event = (LoggingEvent) eventQueue.poll()) != null) {
						doDispatch(event);
					}
				}
				try {
					// The sleep runs outside the lock, so append can keep queueing while the
					// dispatcher waits.
					sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void stopDispatching() {
			// Setting the flag first ends the run loop after its current pass, and the drain below
			// then delivers the events still queued.
			stop = true;
			synchronized (eventQueue) {
				LoggingEvent event = null;
				while ((event = (LoggingEvent) eventQueue.poll()) != null) {
					doDispatch(event);
				}
			}
		}

		private void doDispatch(org.apache.log4j.spi.LoggingEvent event) {
			String loggerName = event.getLoggerName();
			Vector appenders = (Vector) appenderTable.get(loggerName);
			if (appenders == null) {
				appenders = new Vector();

				// For a logger named Foo the key is pkuas.logger.foo.fileAppender. If it is unset,
				// output goes to pkuas.log; if it parses as true, output goes to the configured
				// log file; any other value adds no file appender.
				if (ConfigManager.getInstance().getProperty(
						"pkuas.logger." + loggerName.toLowerCase()
								+ ".fileAppender") == null) {
					// default logger
					try {
						RollingFileAppender fileAppender = AppenderFactory
								.getFileAppender(DEFAULT_LOG_NAME, MaxFileSize,
										MaxBackupIndex);
						appenders.add(fileAppender);
					} catch (Exception e) {
						// If building the file appender fails, the error is printed and the logger
						// keeps only its console appender, if that is enabled.
						e.printStackTrace();
					}
				} else if (Boolean.parseBoolean(ConfigManager.getInstance()
						.getProperty(
								"pkuas.logger." + loggerName.toLowerCase()
										+ ".fileAppender"))) {
					// file logger
					try {
						String logName = ConfigManager.getInstance()
								.getProperty(
										"pkuas.logger."
												+ loggerName.toLowerCase()
												+ ".fileAppender.logFile");
						// A missing or blank logFile setting falls back to the default name.
						if (logName == null || logName.trim().equals("")) {
							logName = DEFAULT_LOG_NAME;
						}
						RollingFileAppender fileAppender = AppenderFactory
								.getFileAppender(logName, MaxFileSize,
										MaxBackupIndex);
						appenders.add(fileAppender);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The console follows the same rule, so an unset key still adds a console
				// appender.
				if (ConfigManager.getInstance().getProperty(
						"pkuas.logger." + loggerName.toLowerCase()
								+ ".consoleAppender") == null) {
					// default
					PKUASConsoleAppender consoleAppender = AppenderFactory
							.getConsoleAppender();
					appenders.add(consoleAppender);
				} else if (Boolean.parseBoolean(ConfigManager.getInstance()
						.getProperty(
								"pkuas.logger." + loggerName.toLowerCase()
										+ ".consoleAppender"))) {
					// console logger
					PKUASConsoleAppender consoleAppender = AppenderFactory
							.getConsoleAppender();
					appenders.add(consoleAppender);
				}

				// The list is cached even when it is empty, so the configuration is not read again
				// for this logger.
				appenderTable.put(loggerName, appenders);
			}
			for (int i = 0; i < appenders.size(); i++) {
				Appender appender = (Appender) appenders.get(i);
				// Appenders receive the event in the order they were added: file first, then
				// console.
				appender.doAppend(event);
			}
		}
	}
}
