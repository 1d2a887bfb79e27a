/*
 * Serves files under a root folder over HTTP/1.0 GET and HEAD. run accepts connections until
 * shutdown closes the server socket, then hands each socket to a fixed pool. Each worker reads one
 * request line, skips the headers, and answers 404 or 200 with the file's bytes. The connection is
 * closed after every response.
 */
package pku.as.codebase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Minimal HTTP server of the CodeBase service: answers GET for the files under webRoot, so that
 * RMI clients can load the classes named by java.rmi.server.codebase. Requests are handled by a
 * fixed pool of worker threads.
 */
public class HttpServer extends Thread {

	private static final Log logger = LogFactory.getLog(HttpServer.class);

	private final File webRoot;

	private final ServerSocket serverSocket;

	private final ExecutorService workers;

	public HttpServer(String name, String host, int port, String webRoot, int workers)
			throws IOException {
		super(name);
		// A daemon thread does not keep the JVM alive.
		setDaemon(true);
		// The root is made canonical so the prefix test in serve compares it with canonical file
		// paths.
		this.webRoot = new File(webRoot).getCanonicalFile();
		// Backlog is 50. A null host gives a null bind address, so the socket listens on every
		// local address.
		this.serverSocket = new ServerSocket(port, 50, host == null ? null : InetAddress.getByName(host));
		this.workers = Executors.newFixedThreadPool(workers);
	}

	public void run() {
		// shutdown closes the socket, accept then throws, and the check at 716 keeps that expected
		// failure out of the warnings.
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				workers.execute(new Runnable() {
					public void run() {
						serve(socket);
					}
				});
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					logger.warn("CodeBase accept failed", e);
				}
			}
		}
		// shutdown lets tasks already handed over finish but takes no new ones.
		workers.shutdown();
	}

	public void shutdown() throws IOException {
		serverSocket.close();
	}

	private void serve(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			OutputStream out = socket.getOutputStream();
			// At end of stream readLine returns null, String.valueOf turns it into "null", and the
			// resulting one-element array leads to a 404.
			String[] request = String.valueOf(in.readLine()).split(" ");
			String line;
			while ((line = in.readLine()) != null && line.length() > 0) {
				// skip the headers
			}
			File file = null;
			if (request.length > 1 && (request[0].equals("GET") || request[0].equals("HEAD"))) {
				// The query is removed before decoding, so "/a%20b.class?x=1" becomes "/a
				// b.class".
				String path = URLDecoder.decode(request[1].split("\\?")[0], "UTF-8");
				file = new File(webRoot, path).getCanonicalFile();
				// A file is served only if its canonical path begins with the root's path and it
				// is a regular file; any other case gets 404.
				if (!file.getPath().startsWith(webRoot.getPath()) || !file.isFile()) {
					file = null;
				}
			}
			if (file == null) {
				out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
			} else {
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
						+ file.length() + "\r\n\r\n").getBytes("ISO-8859-1"));
				// HEAD receives the same headers, including Content-Length, but no body.
				if (request[0].equals("GET")) {
					Files.copy(file.toPath(), out);
				}
			}
			out.flush();
		} catch (IOException e) {
			logger.debug("CodeBase request failed", e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}
}
