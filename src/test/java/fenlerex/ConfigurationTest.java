/*
 * Checks Configuration against the asclient.xml on the classpath: what main prints, the first
 * server's port and pool bounds, and how getInt treats values that are not numbers and keys that
 * are absent.
 */
package fenlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fenlerex.pool.ServerInfo;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import support.StubServer;

public class ConfigurationTest {

	@BeforeClass
	public static void emptyWorkingDirectory() throws Exception {
		// No asclient.xml in the working directory: the one on the classpath is read.
		System.setProperty("user.dir", Files.createTempDirectory("noconfig").toString());
	}

	@Test
	public void mainPrintsTheConfigurationFromTheClasspath() throws Exception {
		String text = StubServer.printed(new Runnable() {
			public void run() {
				Configuration.main(new String[0]);
			}
		});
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
		// The value "packetkey" is not a number, so getInt gives 0 and leaves the key and its
		// value in info.
		assertEquals(0, Configuration.getInt("packet.key"));
		assertNotNull(Configuration.info);
		assertTrue(Configuration.info, Configuration.info.contains("packet.key=packetkey"));
		// An absent key also gives 0, and info is then overwritten so that it starts with that
		// key's name.
		assertEquals(0, Configuration.getInt("pool.missing"));
		assertTrue(Configuration.info, Configuration.info.startsWith("pool.missing"));
	}
}
