/*
 * Drives the pooled client path against a StubServer process: borrowing and freeing through
 * ASClientFactory2, the cap at maxNum, recovery after the server restarts, the monitor's status
 * page, ARCorrespond requests and two sample programs. Setup starts the server, writes a config
 * that points at it and does one borrow-and-free round before any test runs. Every test shares the
 * one pool and the one server process, so each test hands back the clients it borrows, and the
 * restart test replaces the static stub.
 */
package fenlerex.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fenlerex.ASClient2;
import fenlerex.ASClient2LongConnectionTheadStump;
import fenlerex.ASClient2Test;
import fenlerex.ASClientFactory2;
import fenlerex.bean.ARCorrespond;
import fenlerex.bean.ARRequest;
import fenlerex.bean.ARResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import support.StubServer;

/** pool.poolSwitch 1, one server with minNum = maxNum = 2, status page on. */
public class ClientPoolTest {

	/**
	 * Reassigned by the restart test, so later tests and stopStub act on the new process.
	 */
	private static StubServer stub;
	private static int monitorPort;

	@BeforeClass
	public static void startPool() throws Exception {
		stub = StubServer.start();
		// The probe socket is closed before the port is returned, so the port is only likely to be
		// free when the monitor binds it.
		monitorPort = StubServer.freePort();
		StubServer.useConfig(stub.port, "pool.poolSwitch=1", "pool.serverCheckTime=200", "pool.monitorSwitch=1",
				"pool.monitorPort=" + monitorPort, "Server.maxNum=2");
		ASClientFactory2.freeASClient(ASClientFactory2.getASClient());
		// Let the idle-list check's first pass, which borrows every idle client once, finish.
		Thread.sleep(1000);
	}

	@AfterClass
	public static void stopStub() throws Exception {
		stub.stop();
	}

	private static ClientPool pool() {
		return ClientPoolManager.getSmallPool(0);
	}

	/**
	 * Function 304305 on branch 10 with one field; the server echoes every field back as one row,
	 * which next and fieldByName then read.
	 */
	private static ASClient2 call(ASClient2 client) {
		client.setHead(10, 304305);
		client.put("i_user_id", "1936");
		client.sendReceive();
		return client;
	}


	@Test
	public void borrowersBeyondMaxNumGetTheErrorClient() {
		ASClient2 first = ASClientFactory2.getASClient();
		ASClient2 second = ASClientFactory2.getASClient();
		assertEquals(2, pool().getUsedSocketList().size());
		assertEquals(0, pool().getUnsedSocketList().size());
		// With maxNum 2 and both clients out, a third borrow returns at once with a client
		// carrying errorNo -1 and an error message instead of waiting.
		ASClient2 third = ASClientFactory2.getASClient();
		assertEquals(-1, third.getErrorNo());
		assertEquals("无空闲连接", third.getErrorMsg());

		call(first);
		assertEquals(0, first.getErrorNo());
		assertTrue(first.next());
		assertEquals("1936", first.fieldByName("i_user_id"));
		ASClientFactory2.freeASClient(first);
		ASClientFactory2.freeASClient(second);
		assertEquals(0, pool().getUsedSocketList().size());
		assertEquals(2, pool().getUnsedSocketList().size());
	}

	@Test
	public void poolServesAgainAfterTheServerComesBack() throws Exception {
		// Client ids only grow, so a rise of two over this value shows that both connections were
		// created anew after the restart.
		long maxId = pool().getMaxClientID();
		// Killing the process breaks the pooled sockets; starting again on the same port lets the
		// pool, checked every 200 ms, reconnect.
		stub.stop();
		Thread.sleep(1000);
		stub = StubServer.start(stub.port);
		// Waits up to 15 seconds; if the rebuild is never seen, the borrow below still runs and
		// the assertion reports the client's error message.
		long end = System.currentTimeMillis() + 15000;
		while (pool().getMaxClientID() < maxId + 2 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// The rebuild holds the pool's lock, so this borrow waits for it to end.
		ASClient2 client = call(ASClientFactory2.getASClient());
		assertEquals(client.getErrorMsg(), 0, client.getErrorNo());
		ASClientFactory2.freeASClient(client);
		assertEquals(2, pool().getUnsedSocketList().size());
	}

	@Test
	public void statusPageShowsThePool() throws Exception {
		Socket socket = new Socket("127.0.0.1", monitorPort);
		OutputStream out = socket.getOutputStream();
		// Sends a raw HTTP request and reads until the monitor closes the connection, so the whole
		// page is collected.
		out.write("GET /status HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes("US-ASCII"));
		out.flush();
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			page.write(buffer, 0, n);
		}
		socket.close();
		String text = page.toString("GBK");
		assertTrue(text, text.startsWith("HTTP/1.1 200 OK"));
		assertTrue(text, text.contains("<td width='87'>" + stub.port + "</td>"));
		// The count below splits with limit -1 so trailing empty pieces are kept: two matching
		// cells give three pieces, and subtracting one gives 2.
		assertTrue(text, text.contains("连接池IP:"));
		// One row per client, each naming its host.
		assertEquals(2, text.split("align='center'>127.0.0.1</td>", -1).length - 1);
	}

	@Test
	public void arCorrespondReturnsTheReplyRows() {
		ARRequest request = new ARRequest();
		request.setFunctionNo(304305);
		request.setParam("i_user_id", 1936);
		ARResponse response = ARCorrespond.post(request);
		assertEquals(0, response.getErroNo());
		assertEquals(1, response.getRowNum());
		assertEquals("i_user_id", response.getFieldName(0));
		assertTrue(response.next());
		assertEquals("1936", response.getValue("i_user_id"));
		// A field that is not in the echoed row gives null, not an empty string.
		assertNull(response.getValue("i_name"));
		response.goLast();
		assertEquals("1936", response.getValue(0));
		// post hands its client back, so none is left in use.
		assertEquals(0, pool().getUsedSocketList().size());

		request.setFunctionNo(0);
		response = ARCorrespond.post(request);
		assertEquals(-2, response.getErroNo());
		assertEquals(0, response.getRowNum());
	}

	@Test
	public void longConnectionProgramCallsThroughThePool() throws Exception {
		String text = StubServer.printed(new Runnable() {
			public void run() {
				new ASClient2LongConnectionTheadStump().longConnectionCall();
			}
		});
		assertTrue(text, text.contains("调用304305耗时") && text.contains("调用409009耗时"));
		// waitFor scans the lines the server printed, one per frame received, for the function,
		// the branch and the fields that were sent.
		assertTrue(stub.waitFor("func=409009 branch=10", 2000));
		assertTrue(stub.waitFor("i_user_id=234 i_ip=qwe i_app_id=6", 2000));
		assertEquals(2, pool().getUnsedSocketList().size());
	}

	@Test
	public void asClient2TestPrintsARealReply() throws Exception {
		// A one-element array lets the anonymous Runnable pass its result back out.
		final boolean[] passed = new boolean[1];
		String text = StubServer.printed(new Runnable() {
			public void run() {
				// Runs the JUnit 3 suite through the text runner inside printed, so its console
				// output is captured.
				passed[0] = junit.textui.TestRunner.run(new junit.framework.TestSuite(ASClient2Test.class)).wasSuccessful();
			}
		});
		assertTrue(text, passed[0]);
		// The server echoes i_oa_name, and counting pieces as above shows that two printed rows
		// carried it.
		assertEquals(text, 2, text.split("i_oa_name=testuser ", -1).length - 1);
	}
}
