package fenlerex.secu;

import java.security.PrivateKey;

import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 v1.5 padding) through javax.crypto; encrypting with the private key lets the holder
 * of the certificate's public key decrypt and check the text.
 */
public class RSAEncrypt {

	public static byte[] encrypt(PrivateKey privateKey, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, privateKey);
		return cipher.doFinal(data);
	}
}
