package fenlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fenlerex.pool.ServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationTest {

	@BeforeClass
	public static void emptyWorkingDirectory() throws Exception {
		// No asclient.xml in the working directory: the one on the classpath is read.
		System.setProperty("user.dir", Files.createTempDirectory("noconfig").toString());
	}

	@Test
	public void mainPrintsTheConfigurationFromTheClasspath() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Configuration.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString("UTF-8");
		assertTrue(text, text.startsWith("127.0.0.1"));
		assertTrue(text, text.contains("packetkey"));
		ServerInfo server = Configuration.getSeverInfos().get(0);
		assertEquals(10010, server.getPort());
		assertEquals(2, server.getMinNum());
		assertEquals(10, server.getMaxNum());
	}

	@Test
	public void aValueThatIsNotANumberGivesZeroAndSetsInfo() {
		assertEquals(1, Configuration.getInt("pool.poolSwitch"));
		assertEquals(0, Configuration.getInt("packet.key"));
		assertNotNull(Configuration.info);
		assertTrue(Configuration.info, Configuration.info.contains("packet.key=packetkey"));
		assertEquals(0, Configuration.getInt("pool.missing"));
		assertTrue(Configuration.info, Configuration.info.startsWith("pool.missing"));
	}
}
