package com.eltalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import support.StubServer;

/** Requests through the shared queue and on the caller's own socket. */
public class ASClientTest {

	private static StubServer stub;

	@BeforeClass
	public static void connect() throws Exception {
		stub = StubServer.start();
		ServerInfo.hosts = "127.0.0.1";
		ServerInfo.port = stub.port;
		ClientServer.SLEEPTIME = 20;
		ClientServer.REQUEST_TIME_OUT = 3000;
	}

	@AfterClass
	public static void stopStub() throws Exception {
		stub.stop();
	}

	private static ASClient prepare(ASClient client, String userId) {
		client.setHead(10, 304305);
		client.setRange(2);
		client.setField("i_user_id");
		client.setValue(userId);
		client.setField("i_name");
		client.setValue("张三");
		return client;
	}

	@Test
	public void queuedRequestReadsItsReplyAndTheClientCanBeReused() {
		ASClient client = prepare(new ASClient(), "1936");
		client.sendReceive();
		assertEquals(client.getErrorMsg(), 0, client.getErrorNo());
		assertTrue(client.getBuffer().startsWith("0\u0001ok"));
		assertTrue(client.next());
		assertEquals("1936", client.fieldByName("i_user_id"));
		assertEquals("张三", client.fieldByName("i_name"));
		assertFalse(client.next());

		client.freePack();
		prepare(client, "2048").sendReceive();
		assertEquals(0, client.getErrorNo());
		assertTrue(client.next());
		assertEquals("2048", client.fieldByName("i_user_id"));
	}

	@Test
	public void countMismatchIsRefusedWithoutSendingAndTheFixedRequestGetsItsReply() throws Exception {
		int sent = stub.count("func=304305 ");
		ASClient client = prepare(new ASClient(), "1936");
		client.setRange(3);
		client.sendReceive();
		assertEquals(-3, client.getErrorNo());
		Thread.sleep(200);
		assertEquals(sent, stub.count("func=304305 "));

		client.setRange(2);
		client.sendReceive();
		assertEquals(client.getErrorMsg(), 0, client.getErrorNo());
		assertTrue(client.next());
		assertEquals("1936", client.fieldByName("i_user_id"));
	}

	@Test
	public void requestOnTheCallersOwnSocket() throws Exception {
		Socket socket = new Socket("127.0.0.1", stub.port);
		try {
			ASClient client = prepare(new ASClient(), "4096");
			client.setRange(3);
			assertEquals(-3, client.sendReceive(socket).getErrorNo());
			client.setRange(2);
			ASClientResponse response = client.sendReceive(socket);
			assertEquals(0, response.getErrorNo());
			assertTrue(client.next());
			assertEquals("4096", client.fieldByName("i_user_id"));
		} finally {
			socket.close();
		}
	}

	@Test
	public void stoppedTasksAnswerMinusSevenUntilResumed() throws Exception {
		ClientServer.getServerInfo().stopTask();
		// A sender stopped inside take() may still reconnect once on its way out.
		Thread.sleep(300);
		ASClient client = prepare(new ASClient(), "1936");
		client.sendReceive();
		assertEquals(-7, client.getErrorNo());

		ClientServer.getServerInfo().resumeTask();
		client = prepare(new ASClient(), "8192");
		client.sendReceive();
		assertEquals(client.getErrorMsg(), 0, client.getErrorNo());
		assertTrue(client.next());
		assertEquals("8192", client.fieldByName("i_user_id"));
	}
}
