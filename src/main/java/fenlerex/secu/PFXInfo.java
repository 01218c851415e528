/*
 * Result holder for a loaded PKCS12 certificate: the certificate, the private and public key, and
 * the status text PFXTool sets on success or failure.
 */
package fenlerex.secu;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

public class PFXInfo {
	public Certificate cert = null;
	public PrivateKey prikey = null;
	public PublicKey pubkey = null;
	public String errorInfo;
	
	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	/**
	 * Returns the certificate's encoded bytes after Base64.encode as a String, or an empty string
	 * if encoding fails.
	 */
	public String getCert() {
		try {
			return new String(Base64.encode(cert.getEncoded()));
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public void setCert(Certificate cert) {
		this.cert = cert;
	}

	public PrivateKey getPrikey() {
		return prikey;
	}

	public void setPrikey(PrivateKey prikey) {
		this.prikey = prikey;
	}

	public PublicKey getPubkey() {
		return pubkey;
	}

	public void setPubkey(PublicKey pubkey) {
		this.pubkey = pubkey;
	}
	
}
