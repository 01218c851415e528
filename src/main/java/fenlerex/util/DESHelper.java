package fenlerex.util;

import fenlerex.Configuration;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES (ECB, PKCS5 padding) for packet bodies. The key is the first 8 bytes of packet.key in
 * UTF-8, padded with zero bytes when the setting is shorter.
 */
public class DESHelper {

	public static byte[] encrypt(byte[] data) throws Exception {
		return crypt(Cipher.ENCRYPT_MODE, data);
	}

	public static byte[] decrypt(byte[] data) throws Exception {
		return crypt(Cipher.DECRYPT_MODE, data);
	}

	private static byte[] crypt(int mode, byte[] data) throws Exception {
		byte[] key = Arrays.copyOf(Configuration.getString("packet.key").getBytes("UTF-8"), 8);
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "DES"));
		return cipher.doFinal(data);
	}
}
