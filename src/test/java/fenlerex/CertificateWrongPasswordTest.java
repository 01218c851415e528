/*
 * Turns certificate.switch on with a wrong store password, so the client can't read client.p12. It
 * must report -1 with a message that names the file, and send no frame.
 */
package fenlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.StubServer;

/** certificate.switch 1 with a wrong password: the store can't be read and nothing is sent. */
public class CertificateWrongPasswordTest {

	@Test
	public void clientReportsTheFailedCertificate() throws Exception {
		StubServer stub = StubServer.start();
		try {
			StubServer.useConfig(stub.port, "certificate.switch=1", "certificate.key=wrong");
			ASClient2 client = new ASClient2("127.0.0.1", stub.port);
			assertEquals(-1, client.status);
			assertEquals(-1, client.getErrorNo());
			assertTrue(client.getErrorMsg(), client.getErrorMsg().startsWith("读取证书client.p12失败"));
			// No function 10 frame reached the stub, because the failure comes before anything is
			// sent.
			assertEquals(0, stub.count("func=10 "));
			client.close();
		} finally {
			stub.stop();
		}
	}
}
