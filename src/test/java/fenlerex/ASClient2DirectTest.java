/*
 * Drives ASClient2 on its own sockets against a stub server, with the configuration pointed at
 * that stub and the pool turned off. The tests cover the default server and a given address,
 * deflated and encrypted replies, sendOnly, heartbeats against a stopped server, error codes for a
 * value count that doesn't match and for a port with no listener, the factory when the pool is
 * off, and the short-connection program's printed output.
 */
package fenlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fenlerex.pool.ClientPoolManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import support.StubServer;

/** ASClient2 on its own sockets, pool.poolSwitch 0. */
public class ASClient2DirectTest {

	private static StubServer stub;

	@BeforeClass
	public static void startStub() throws Exception {
		stub = StubServer.start();
		// Points the configuration at this stub's port.
		StubServer.useConfig(stub.port);
	}

	@AfterClass
	public static void stopStub() throws Exception {
		stub.stop();
	}

	/**
	 * Fills a request with two fields, sends it and returns the same client for the assertions.
	 */
	private static ASClient2 call(ASClient2 client) {
		client.setHead(10, 304305);
		client.put("i_user_id", "1936");
		client.put("i_name", "张三");
		client.sendReceive();
		return client;
	}

	/**
	 * The stub is expected to answer with exactly one row that echoes the two request fields, in
	 * the order they were put.
	 */
	private static void assertRow(ASClient2 client) {
		assertEquals(client.getErrorMsg(), 0, client.getErrorNo());
		assertEquals(2, client.getFieldNum());
		assertEquals("i_user_id", client.getFieldName((short) 0));
		assertTrue(client.next());
		assertEquals("1936", client.fieldByName("i_user_id"));
		assertEquals("张三", client.fieldByName("i_name"));
		assertFalse(client.next());
	}

	@Test
	public void firstConfiguredServerAndGivenAddressBothAnswer() {
		ASClient2 client = call(new ASClient2());
		assertRow(client);
		client.close();
		client = call(new ASClient2("127.0.0.1", stub.port));
		assertRow(client);
		client.close();
	}

	@Test
	public void deflatedAndEncryptedRepliesGiveTheSameRows() throws Exception {
		// Each mode starts its own stub that encodes its replies that way, and the client must
		// decode each to the same row.
		String[][] modes = { { "deflate" }, { "encrypt=packetkey" }, { "deflate", "encrypt=packetkey" } };
		for (String[] mode : modes) {
			StubServer encoded = StubServer.start(mode);
			try {
				ASClient2 client = call(new ASClient2("127.0.0.1", encoded.port));
				assertRow(client);
				client.close();
			} finally {
				encoded.stop();
			}
		}
	}

	@Test
	public void sendOnlyFrameReachesTheServerWhole() throws Exception {
		ASClient2 client = new ASClient2("127.0.0.1", stub.port);
		client.setHead(10, 304306);
		client.put("i_user_id", "5150");
		client.sendOnly();
		// Waiting for both the function number and the field shows that the head and the body both
		// arrived.
		assertTrue(stub.waitFor("func=304306 ", 2000));
		assertTrue(stub.waitFor("i_user_id=5150", 1000));
		client.close();
	}

	@Test
	public void heartBeatFailsOnceTheServerIsGone() throws Exception {
		StubServer own = StubServer.start();
		ASClient2 client = new ASClient2("127.0.0.1", own.port);
		assertTrue(client.sendHeartBeat());
		own.stop();
		// Once the stub is stopped, the heartbeat is expected to report false.
		assertFalse(client.sendHeartBeat());
		client.close();
	}

	@Test
	public void countMismatchAndMissingServerAreReported() throws Exception {
		ASClient2 client = new ASClient2("127.0.0.1", stub.port);
		client.setHead(10, 304305);
		// A field with no value is expected to be refused with -3 and the message "请求值数量不足".
		client.setField("i_user_id");
		client.sendReceive();
		assertEquals(-3, client.getErrorNo());
		assertEquals("请求值数量不足", client.getErrorMsg());
		client.close();

		// Nothing listens on this port, so the constructor already leaves -1 with a message that
		// starts "创建socket连接失败", and a later call keeps -1.
		client = new ASClient2("127.0.0.1", StubServer.freePort());
		assertEquals(-1, client.getErrorNo());
		assertTrue(client.getErrorMsg(), client.getErrorMsg().startsWith("创建socket连接失败"));
		call(client);
		assertEquals(-1, client.getErrorNo());
	}

	@Test
	public void factoryHandsOutDirectClientsWhenThePoolIsOff() {
		ASClient2 client = call(ASClientFactory2.getASClient());
		assertRow(client);
		ASClientFactory2.freeASClient(client);
		// With the pool off, freeing the client leaves the pool size at 0.
		assertEquals(0, ClientPoolManager.getSmallPoolNum());
	}

	@Test
	public void shortConnectionProgramPrintsTheReply() throws Exception {
		// Captures what the program prints, then checks its first line and one echoed row line.
		String text = StubServer.printed(new Runnable() {
			public void run() {
				new ASClient2ShortConnectionTheadStump().shortConnectionCall();
			}
		});
		assertTrue(text, text.startsWith("errorNo=0 errorIno=ok content="));
		assertTrue(text, text.contains("\ni_user_id=1936 "));
	}
}
