/*
 * Turns certificate.switch on with the right store password and expects the handshake to pass at
 * the stub. The handshake is expected to send exactly one frame each of functions 10 and 11.
 */
package fenlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.StubServer;

/** certificate.switch 1 with the right password of src/test/resources/client.p12. */
public class CertificateTest {

	@Test
	public void handshakeChecksOutAtTheServer() throws Exception {
		StubServer stub = StubServer.start();
		try {
			StubServer.useConfig(stub.port, "certificate.switch=1");
			ASClient2 client = new ASClient2();
			// Status 1 means the client finished the handshake and is usable.
			assertEquals(client.getErrorMsg(), 1, client.status);
			assertTrue(stub.waitFor("certificate check passed", 5000));
			assertTrue(stub.count("func=10 ") == 1 && stub.count("func=11 ") == 1);
			client.close();
		} finally {
			stub.stop();
		}
	}
}
