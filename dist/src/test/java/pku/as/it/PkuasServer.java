package pku.as.it;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The assembled server, started with the start script on a test copy of conf/: every port of
 * pkuas.xml is replaced by a free one, and the runtime folders lie under target/it/NAME.
 */
public class PkuasServer {

	public static final File ROOT = new File(System.getProperty("pkuas.root", "..")).getAbsoluteFile();

	public final File home;

	public final File conf;

	private final Map<String, Integer> ports = new HashMap<String, Integer>();

	private final File log;

	private Process process;

	public PkuasServer(String name) throws IOException {
		home = new File(ROOT, "dist/target/it/" + name);
		conf = new File(home, "conf");
		log = new File(home, "server.out");
		deleteTree(home);
		conf.mkdirs();
		copyTree(new File(ROOT, "conf"), conf);
		String xml = read(new File(conf, "pkuas.xml"));
		Matcher m = Pattern.compile("([Nn]ame=\"(\\w*[Pp]ort)\"\\s+[Vv]alue=\")(\\d+)\"").matcher(xml);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int port = freePort();
			ports.put(m.group(3), port);
			m.appendReplacement(sb, m.group(1) + port + "\"");
		}
		m.appendTail(sb);
		xml = sb.toString().replace("value=\"run", "value=\"" + home.getPath());
		write(new File(conf, "pkuas.xml"), xml);
		write(new File(conf, "config.properties"), read(new File(conf, "config.properties"))
				.replace("=run/", "=" + home.getPath() + "/")
				.replace("=dist/", "=" + ROOT.getPath() + "/dist/"));
	}

	/**
	 * The free port that stands in the test copy for a port of the shipped pkuas.xml.
	 */
	public int port(int shipped) {
		return ports.get(String.valueOf(shipped));
	}

	public String providerUrl() {
		return "rmi://localhost:" + port(2001);
	}

	public void start() throws Exception {
		ProcessBuilder pb = new ProcessBuilder("sh", new File(ROOT, "pkuas.sh").getPath());
		pb.environment().put("PKUAS_CONF", conf.getPath());
		pb.redirectErrorStream(true).redirectOutput(log);
		process = pb.start();
		waitFor("started!", 120);
	}

	/**
	 * Waits until the server's console output holds text; fails when the server ends first.
	 */
	public void waitFor(String text, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!output().contains(text)) {
			if (!process.isAlive() || System.currentTimeMillis() > end) {
				throw new IllegalStateException("no \"" + text + "\" in the server output:\n" + output());
			}
			Thread.sleep(200);
		}
	}

	public String output() throws IOException {
		return log.exists() ? read(log) : "";
	}

	/**
	 * Sends SIGTERM, as Ctrl-C does, and waits for the JVM to end.
	 */
	public int stop() throws Exception {
		process.destroy();
		return process.waitFor();
	}

	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static void copyTree(File from, File to) throws IOException {
		for (File f : from.listFiles()) {
			File t = new File(to, f.getName());
			if (f.isDirectory()) {
				t.mkdirs();
				copyTree(f, t);
			} else {
				Files.copy(f.toPath(), t.toPath());
			}
		}
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}
}
