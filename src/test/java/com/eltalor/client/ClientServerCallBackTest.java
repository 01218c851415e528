/*
 * Runs ClientServer against a stub server in name order, because each test builds on the state the
 * one before left behind: first no CallBack at all, then a CallBack whose server and online
 * answers later tests change through the static flags. The stub's logged lines are counted or
 * awaited to show which frames reached it, and pushes handed to callBack are gathered in a list
 * that the test thread reads.
 */
package com.eltalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.StubServer;

/** Binding, pushes and the online state, before and after a CallBack is handed in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientServerCallBackTest {

	private static StubServer stub;
	/**
	 * A copy-on-write list, because callBack may be called on a thread other than the test's while
	 * the test polls the list.
	 */
	private static final List<ASClientResponse> pushes = new CopyOnWriteArrayList<ASClientResponse>();
	/**
	 * Volatile, so that the CallBack handed in by test2 sees the values that test3 and test4 set
	 * later; server starts false so test3 can first see rePush refused.
	 */
	private static volatile boolean online = true;
	private static volatile boolean server = false;

	@BeforeClass
	public static void connect() throws Exception {
		stub = StubServer.start();
		ServerInfo.hosts = "127.0.0.1";
		ServerInfo.port = stub.port;
		// Short pauses and a bounded timeout keep the queued requests and their waits quick.
		ClientServer.SLEEPTIME = 20;
		ClientServer.REQUEST_TIME_OUT = 3000;
	}

	@AfterClass
	public static void stopStub() throws Exception {
		stub.stop();
	}

	@Test
	public void test1WithoutCallBackNothingIsBound() throws Exception {
		// With no CallBack handed in, binder, bindStamp, unBindStamp and rePush are each expected
		// to answer false.
		assertFalse(ClientServer.binder());
		assertFalse(ClientServer.bindStamp());
		assertFalse(ClientServer.unBindStamp());
		assertFalse(ClientServer.rePush("5"));
		// Gives any frame that was queued anyway time to reach the stub before the count is
		// checked as zero.
		Thread.sleep(300);
		assertEquals(0, stub.count("func=540015") + stub.count("func=7000") + stub.count("func=7030"));
	}

	@Test
	public void test2BindingReachesTheServer() throws Exception {
		ClientServer.setCallBack(new CallBack() {
			public int getUserId() {
				return 1001;
			}

			public int getStampId() {
				return 77;
			}

			public String getMaxMsgId() {
				return "0";
			}

			public boolean isServer() {
				return server;
			}

			public boolean isOnline() {
				return online;
			}

			public void callBack(ASClientResponse response) {
				pushes.add(response);
			}
		});
		assertTrue(ClientServer.binder());
		// The user id 1001 and stamp 77 in the expected line are the ones this CallBack returns.
		assertTrue(stub.waitFor("func=540015 branch=10 seq=-5 client=0 login=1 app=2 i_user_id=1001 i_stamp=77 i_appid=4", 3000));
		// The stamp 77 is expected to travel as the client id of this frame.
		assertTrue(stub.waitFor("func=7000 branch=0 seq=-3 client=77 login=1 app=4", 3000));
		assertTrue(ClientServer.unBindStamp());
		assertTrue(stub.waitFor("stamp binding client=77 status=0", 3000));
	}

	@Test
	public void test3PushesReachTheCallBack() throws Exception {
		// server is still false here, so the re-push is expected to be refused.
		assertFalse(ClientServer.rePush("5"));
		server = true;
		assertTrue(ClientServer.rePush("5"));
		long end = System.currentTimeMillis() + 3000;
		// Polls for up to 3 seconds, since the push arrives asynchronously.
		while (pushes.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(1, pushes.size());
		ASClientResponse push = pushes.get(0);
		// Packet type 3 marks a push.
		assertEquals(3, push.getpacketType());
		Map<String, String> row = push.getValueList().get(0);
		// The stub's push row is expected to carry the user id and the serial "5" that rePush
		// asked for.
		assertEquals("1001", row.get("i_clientid"));
		assertEquals("5", row.get("i_maxSerial"));
	}

	@Test
	public void test4OfflineCallBackAnswersMinusFive() {
		// While isOnline answers false, requests answer -5 and binding fails.
		online = false;
		ASClient client = new ASClient();
		client.setHead(10, 304305);
		client.setRange(1);
		client.setField("i_user_id");
		client.setValue("1936");
		client.sendReceive();
		assertEquals(-5, client.getErrorNo());
		assertFalse(ClientServer.bindStamp());
	}
}
