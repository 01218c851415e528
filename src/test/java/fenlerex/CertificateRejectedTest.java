package fenlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.StubServer;

/**
 * certificate.switch 1 with src/test/resources/mismatched.p12, whose private key is not the one
 * of its certificate: the store reads, but the server refuses the signed session.
 */
public class CertificateRejectedTest {

	@Test
	public void refusedHandshakeLeavesNoUsableClient() throws Exception {
		StubServer stub = StubServer.start();
		try {
			StubServer.useConfig(stub.port, "certificate.switch=1", "certificate.cerFile=mismatched.p12", "pool.poolSwitch=1");
			ASClient2 client = new ASClient2();
			assertEquals(-1, client.status);
			assertTrue(client.getErrorMsg(), client.getErrorMsg().endsWith("certificate check failed"));
			assertTrue(stub.waitFor("certificate check failed", 2000));
			client.close();
			client = new ASClient2("127.0.0.1", stub.port, 0, "server01");
			assertEquals(-1, client.status);
			client.close();

			client = ASClientFactory2.getASClient();
			assertEquals(-1, client.getErrorNo());
			assertEquals("无空闲连接", client.getErrorMsg());
		} finally {
			stub.stop();
		}
	}
}
