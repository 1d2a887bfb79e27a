package pku.as.it;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;

import pku.as.common.MBServerRetriever;

/**
 * Runs in the server of DeployIT: once the file probe.go appears in the applications folder, it
 * calls the ApplicationManager MBean's operations on examples.ear and prints, after each one,
 * whether the calculator's name is bound, as "DeployProbe op=bound|unbound".
 */
public class DeployProbe {

	private static final String APP = "examples.ear";

	public void run() {
		Thread t = new Thread() {
			public void run() {
				try {
					probe();
				} catch (Throwable e) {
					e.printStackTrace();
					System.out.println("DeployProbe failed " + e);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void probe() throws Exception {
		File apps = new File(System.getProperty("pkuas.application"));
		File go = new File(apps, "probe.go");
		while (!go.exists())
			Thread.sleep(200);
		MBeanServer mbs = MBServerRetriever.getMBeanServer();
		ObjectName am = new ObjectName("Service:type=ApplicationManager");
		invoke(mbs, am, "stopAutoDeploy");
		invoke(mbs, am, "stopApp", APP);
		report("stopApp");
		invoke(mbs, am, "startApp", APP);
		report("startApp");
		invoke(mbs, am, "redeployApp", APP);
		report("redeployApp");
		// redeployApp ends by resuming the scanner: pause it again before the archive moves
		invoke(mbs, am, "stopAutoDeploy");
		invoke(mbs, am, "undeployApp", APP);
		report("undeployApp");
		System.out.println("DeployProbe backedUp=" + new File(apps, "back/" + APP).exists());
		Files.copy(new File(apps, "back/" + APP).toPath(), new File(apps, APP).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		invoke(mbs, am, "deployApp", APP);
		report("deployApp");
		invoke(mbs, am, "startAutoDeploy");
		System.out.println("DeployProbe done");
	}

	private static void invoke(MBeanServer mbs, ObjectName name, String op, String... args)
			throws Exception {
		String[] sig = new String[args.length];
		java.util.Arrays.fill(sig, String.class.getName());
		mbs.invoke(name, op, args, sig);
	}

	private static void report(String op) {
		String state;
		try {
			new InitialContext().lookup("examples/Calculator@Remote");
			state = "bound";
		} catch (Exception e) {
			state = "unbound";
		}
		System.out.println("DeployProbe " + op + "=" + state);
	}
}
