/*
 * Starts ClientServer with nothing listening on its port, then brings up stub servers on that port
 * and on a second one, checking in name order that the client recovers. The first test sees -5,
 * reconnection lets the next request through, resetConnection moves traffic to the second stub,
 * and heartbeats keep arriving until a restart, after which they resume.
 */
package com.eltalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.StubServer;

/** Starting without a server, reconnecting, switching servers and heartbeats across a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientServerConnectionTest {

	private static int port;
	private static StubServer first;
	private static StubServer second;

	@BeforeClass
	public static void connectToNothing() throws Exception {
		// A port the tests expect to be unused, so the first connection attempt fails.
		port = StubServer.freePort();
		ServerInfo.hosts = "127.0.0.1";
		ServerInfo.port = port;
		ClientServer.SLEEPTIME = 20;
		ClientServer.REQUEST_TIME_OUT = 5000;
		// Heartbeats every 200 ms, so several fall inside test4's one-second wait.
		ClientServer.HEART_BEAT_SLEEPTIME = 200;
	}

	@AfterClass
	public static void stopStubs() throws Exception {
		for (StubServer stub : new StubServer[] { first, second }) {
			if (stub != null) {
				stub.stop();
			}
		}
	}

	/**
	 * Sends one single-field request for function 304305 and returns the client so its error code
	 * can be read.
	 */
	private static ASClient call(String userId) {
		ASClient client = new ASClient();
		client.setHead(10, 304305);
		client.setRange(1);
		client.setField("i_user_id");
		client.setValue(userId);
		client.sendReceive();
		return client;
	}

	@Test
	public void test1NoServerAnswersMinusFive() {
		// No server listens yet, so the request answers -5.
		assertEquals(-5, call("1").getErrorNo());
	}

	@Test
	public void test2ReconnectionCarriesTheNextRequest() throws Exception {
		first = StubServer.start(port);
		// The first stub now listens on the port configured at the start.
		assertTrue(ClientServer.reconnection());
		assertEquals(0, call("2").getErrorNo());
		assertTrue(first.waitFor("i_user_id=2", 1000));
	}

	@Test
	public void test3ResetConnectionSwitchesServer() throws Exception {
		second = StubServer.start();
		assertTrue(ClientServer.resetConnection("127.0.0.1", second.port));
		ASClient client = call("3");
		assertEquals(client.getErrorMsg(), 0, client.getErrorNo());
		assertTrue(second.waitFor("i_user_id=3", 1000));
		// The first stub never sees user 3, which shows the switch took effect.
		assertEquals(0, first.count("i_user_id=3"));
	}

	@Test
	public void test4HeartBeatsAndReconnectAfterRestart() throws Exception {
		// Frames of type 1 are heartbeats; their count must grow while the connection stays idle.
		int beats = second.count("frame type=1 ");
		Thread.sleep(1000);
		assertTrue(second.count("frame type=1 ") > beats);

		second.stop();
		// Restarts on the same port, so the client can only recover by reconnecting.
		second = StubServer.start(second.port);
		// The first heartbeat that fails to send reconnects; the next reaches the new server.
		assertTrue(second.waitFor("frame type=1 ", 30000));
		assertEquals(0, call("4").getErrorNo());
		assertTrue(second.waitFor("i_user_id=4", 1000));
	}
}
