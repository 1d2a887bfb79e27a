package pku.as.utility;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks on a pool of daemon threads, created at the first task.
 */
public class ThreadExecutor implements Executor {

	private ExecutorService pool;

	public synchronized void execute(Runnable task) {
		if (pool == null)
			pool = Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "pkuas-executor");
					t.setDaemon(true);
					return t;
				}
			});
		pool.execute(task);
	}
}
