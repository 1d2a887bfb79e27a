package pku.as.utility;

import java.util.concurrent.Executor;

/**
 * Hands out the executor shared by the whole server.
 */
public class ThreadExecutorFactory {

	private static final ThreadExecutor executor = new ThreadExecutor();

	public static Executor getDefaultThreadExecutor() {
		return executor;
	}

	public static ThreadExecutor getDefaultExecutor() {
		return executor;
	}
}
