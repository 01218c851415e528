/*
 * Each instance owns a child JVM that runs a single source file with a port and options. A daemon
 * thread copies the child's merged output into a synchronized list of lines, and the constructor
 * returns only after a line containing "listening" appears there. waitFor and count poll that
 * list. useConfig and printed change process-wide state (user.dir and System.out), so every thread
 * in the test JVM sees their effect.
 */
package support;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs stubs/ASServerStub.java in its own process on a loopback port, as the README starts it,
 * and keeps the lines it prints. Also writes the asclient.xml a test needs.
 */
public class StubServer {

	/**
	 * Resolved once against user.dir when the class initializes, so later changes to user.dir
	 * don't move it.
	 */
	private static final String SOURCE = new File("stubs/ASServerStub.java").getAbsolutePath();

	public final int port;
	private final Process process;
	/**
	 * Synchronized because the pump thread appends while test threads read; iterating still needs
	 * the list's own lock, which count takes.
	 */
	private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

	private StubServer(int port, String... options) throws Exception {
		this.port = port;
		List<String> command = new ArrayList<String>();
		// Uses the same JVM as the tests to launch the source file directly, which needs a JDK
		// that runs single-file programs.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add(SOURCE);
		command.add(String.valueOf(port));
		Collections.addAll(command, options);
		// Merging stderr into stdout lets one reader drain both, so the child never blocks on a
		// full pipe and its errors land in the lines.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		Thread pump = new Thread() {
			public void run() {
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						lines.add(line);
					}
				} catch (Exception e) {
				}
			}
		};
		// A daemon thread, so a pump blocked in readLine never keeps the test JVM alive.
		pump.setDaemon(true);
		pump.start();
		// After 30 seconds without "listening" the process is killed, and the lines printed so far
		// go into the exception.
		if (!waitFor("listening", 30000)) {
			process.destroyForcibly();
			throw new IllegalStateException("stub did not start: " + lines);
		}
	}

	public static StubServer start(String... options) throws Exception {
		return new StubServer(freePort(), options);
	}

	public static StubServer start(int port, String... options) throws Exception {
		return new StubServer(port, options);
	}

	/**
	 * Port 0 makes the OS choose a free port; the socket is closed before returning, so another
	 * process could take the port before the server binds it.
	 */
	public static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	/** Waits until a printed line contains the text. */
	public boolean waitFor(String text, long millis) throws InterruptedException {
		// Polls every 20 ms; a line printed before the call also counts, since the list is never
		// cleared.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (count(text) > 0) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	public int count(String text) {
		int count = 0;
		synchronized (lines) {
			for (String line : lines) {
				if (line.contains(text)) {
					count++;
				}
			}
		}
		return count;
	}

	public void stop() throws InterruptedException {
		// Waiting for exit means the old process is gone before a restart on the same port.
		process.destroyForcibly();
		process.waitFor();
	}

	/**
	 * Writes asclient.xml into a new directory and makes it the working directory that
	 * Configuration reads first. Settings are "category.item=value"; "Server.item=value" sets the
	 * one configured server, which points at the given port.
	 */
	public static void useConfig(int port, String... settings) throws Exception {
		// A LinkedHashMap lets a setting replace a default in place, keeping its position:
		// "pool.poolSwitch=1" takes the slot of the default 0, so categories stay together.
		Map<String, String> items = new LinkedHashMap<String, String>();
		String[] defaults = { "pool.poolSwitch=0", "pool.socketTimeout=5000", "pool.serverCheckTime=5000",
				"pool.freeListCheckTime=600000", "pool.busyListCheckTime=3600000", "pool.monitorSwitch=0",
				"pool.monitorPort=9000", "certificate.switch=0", "certificate.cerFile=client.p12",
				"certificate.key=changeit", "packet.key=packetkey", "packet.type=0", "pfxinfo.filepath=client.p12",
				"server.host=127.0.0.1", "server.port=" + port, "Server.ip=127.0.0.1", "Server.port=" + port,
				"Server.minNum=2", "Server.maxNum=10" };
		for (String[] group : new String[][] { defaults, settings }) {
			for (String setting : group) {
				// Limit 2 keeps any further '=' inside the value.
				String[] pair = setting.split("=", 2);
				items.put(pair[0], pair[1]);
			}
		}
		StringBuilder categories = new StringBuilder();
		StringBuilder server = new StringBuilder();
		String open = null;
		for (Map.Entry<String, String> item : items.entrySet()) {
			// Every key needs a dot; "Server" keys go into the single Server element, and any
			// other prefix opens a new category when it differs from the one still open.
			String[] name = item.getKey().split("\\.", 2);
			String line = "    <item name=\"" + name[1] + "\" value=\"" + item.getValue() + "\"/>\n";
			if (name[0].equals("Server")) {
				server.append(line);
				continue;
			}
			if (!name[0].equals(open)) {
				categories.append(open == null ? "" : "  </category>\n").append("  <category name=\"").append(name[0]).append("\">\n");
				open = name[0];
			}
			categories.append(line);
		}
		File dir = Files.createTempDirectory("asclient").toFile();
		Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, "asclient.xml")), "UTF-8");
		// The fixed closing tag ends the last category opened; the defaults ensure at least one is
		// open.
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n" + categories + "  </category>\n"
				+ "  <Servers><Server name=\"server01\">\n" + server + "  </Server></Servers>\n</config>\n");
		writer.close();
		System.setProperty("user.dir", dir.getAbsolutePath());
	}

	/** What the action prints to System.out. */
	public static String printed(Runnable action) throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Autoflush is on, and bytes are written in UTF-8 so the same charset below decodes them
		// exactly.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			action.run();
		} finally {
			// Restored in finally, so an action that throws doesn't leave System.out captured.
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}
}
