package pku.as.it;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.junit.Assert;

/**
 * The assembled server, started with the start script on a test copy of conf/: every port of
 * pkuas.xml is replaced by a free one, the runtime folders lie under target/it/NAME, and Kernel
 * properties that name folders of conf/ name those of the copy. The JDK's remote JMX agent listens
 * on a free port of its own, so that tests reach the MBeans as a management client does.
 */
public class PkuasServer {

	public static final File ROOT = new File(System.getProperty("pkuas.root", "..")).getAbsoluteFile();

	public final File home;

	public final File conf;

	private final Map<String, Integer> ports = new HashMap<String, Integer>();

	private final File log;

	private final int jmxPort = freePort();

	private Process process;

	private JMXConnector jmx;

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
		xml = sb.toString().replace("value=\"run", "value=\"" + home.getPath())
				.replace("value=\"conf/", "value=\"" + conf.getPath() + "/")
				.replace("Value=\"jdbc:h2:./run/", "Value=\"jdbc:h2:" + home.getPath() + "/");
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

	/**
	 * A client JVM's context on the server's naming service.
	 */
	public Context context() throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "pku.as.naming.SmartCtxFactory");
		env.put(Context.PROVIDER_URL, providerUrl());
		return new InitialContext(env);
	}

	/**
	 * The names bound in a context of the server's naming service (the test JVM need not have the
	 * classes of what is bound).
	 */
	public List<String> names(String context) throws NamingException {
		List<String> names = new ArrayList<String>();
		for (NamingEnumeration<NameClassPair> e = context().list(context); e.hasMore();) {
			names.add(e.next().getName());
		}
		return names;
	}

	/**
	 * Looks a name up through a client context, waiting until something in the server binds it.
	 */
	public Object lookup(String name, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			try {
				return context().lookup(name);
			} catch (NamingException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	/**
	 * Adds a bundle that the test server starts with its own: the test classes whose names begin
	 * with the probe's simple name, and a metadata.xml holding the given components and instances,
	 * so that the server runs the probe's code as one of its components.
	 */
	public void addProbe(Class<?> probe, String metadata) throws Exception {
		String name = probe.getSimpleName();
		File jar = new File(home, name + ".jar");
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", "pku.as.it." + name);
		a.putValue("Bundle-Version", "1.0.0");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
		out.putNextEntry(new JarEntry("metadata.xml"));
		out.write(("<ipojo>" + metadata + "</ipojo>").getBytes(StandardCharsets.UTF_8));
		for (File f : new File(probe.getResource(name + ".class").toURI()).getParentFile().listFiles()) {
			if (f.getName().startsWith(name)) {
				out.putNextEntry(new JarEntry("pku/as/it/" + f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
			}
		}
		out.close();
		File props = new File(conf, "config.properties");
		write(props, read(props) + "felix.auto.start.1=" + jar.toURI() + "\n");
	}

	/**
	 * Adds a Kernel property to the test copy of pkuas.xml.
	 */
	public void addProperty(String name, String value) throws IOException {
		File xml = new File(conf, "pkuas.xml");
		write(xml, read(xml).replace("</properties>",
				"<Property name=\"" + name + "\" value=\"" + value + "\"/></properties>"));
	}

	public void start() throws Exception {
		ProcessBuilder pb = new ProcessBuilder("sh", new File(ROOT, "pkuas.sh").getPath());
		pb.environment().put("PKUAS_CONF", conf.getPath());
		pb.environment().put("JAVA_OPTS", "-Dcom.sun.management.jmxremote.port=" + jmxPort
				+ " -Dcom.sun.management.jmxremote.authenticate=false -Dcom.sun.management.jmxremote.ssl=false");
		jmx = null;
		pb.redirectErrorStream(true).redirectOutput(log);
		process = pb.start();
		waitFor("started!", 120);
	}

	/**
	 * The server's MBeans, through a JMX connection to the remote agent.
	 */
	public MBeanServerConnection mbeans() throws IOException {
		if (jmx == null) {
			jmx = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/jmxrmi"));
		}
		return jmx.getMBeanServerConnection();
	}

	/**
	 * Invokes an MBean operation whose parameters are all strings.
	 */
	public Object invoke(String mbean, String operation, String... args) throws Exception {
		String[] signature = new String[args.length];
		Arrays.fill(signature, String.class.getName());
		return mbeans().invoke(new ObjectName(mbean), operation, args, signature);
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
	 * The folder that the application manager scans, made if missing.
	 */
	public File applications() {
		File apps = new File(home, "applications");
		apps.mkdirs();
		return apps;
	}

	/**
	 * Drops examples/target/examples.ear into the applications folder (copied beside it, then
	 * moved, so that the scanner never sees half an archive), waits until it is deployed, and
	 * returns the dropped archive.
	 */
	public File deployExamples() throws Exception {
		File tmp = new File(home, "examples.ear.tmp");
		Files.copy(new File(ROOT, "examples/target/examples.ear").toPath(), tmp.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		File ear = new File(applications(), "examples.ear");
		Files.move(tmp.toPath(), ear.toPath(), StandardCopyOption.ATOMIC_MOVE);
		waitFor("### The app [examples.ear] deployed ###", 60);
		return ear;
	}

	/**
	 * Runs a client of the examples (pku.as.examples.client.NAME) on this server: its arguments
	 * are the naming host and port, then the given ones.
	 */
	public String runExample(String name, String... more) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList("localhost", String.valueOf(port(2001))));
		args.addAll(Arrays.asList(more));
		return runClient("pku.as.examples.client." + name, args.toArray(new String[0]));
	}

	/**
	 * Runs a main class in a JVM of its own (class path: the server's lib/ jars, the examples'
	 * classes and the test classes) and returns its output once it has ended with status 0.
	 */
	public String runClient(String mainClass, String... args) throws Exception {
		String cp = new File(ROOT, "dist/target/pkuas/lib/*") + File.pathSeparator
				+ new File(ROOT, "examples/target/classes") + File.pathSeparator
				+ new File(PkuasServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", cp, mainClass));
		command.addAll(Arrays.asList(args));
		File out = new File(home, mainClass.substring(mainClass.lastIndexOf('.') + 1) + ".out");
		Process client = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		if (!client.waitFor(60, TimeUnit.SECONDS)) {
			client.destroyForcibly();
			throw new IllegalStateException(mainClass + " still running after 60 s:\n" + read(out));
		}
		if (client.exitValue() != 0) {
			throw new IllegalStateException(mainClass + " ended with status " + client.exitValue() + ":\n" + read(out));
		}
		return read(out);
	}

	/**
	 * Asserts that text (a server's or a client's output) holds each of the parts.
	 */
	public static void assertContains(String text, String... parts) {
		for (String part : parts) {
			Assert.assertTrue("no \"" + part + "\" in:\n" + text, text.contains(part));
		}
	}

	/**
	 * A request for path on localhost:port, as user "name:password" when given, on a connection
	 * that is not kept alive (none outlives the connector that accepted it).
	 */
	public static HttpURLConnection http(int port, String path, String user) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(30000);
		c.setRequestProperty("Connection", "close");
		if (user != null) {
			c.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		return c;
	}

	/**
	 * The body of the answer, that of the error stream for a status of 400 or more.
	 */
	public static String body(HttpURLConnection c) throws IOException {
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		if (in == null) {
			return "";
		}
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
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
