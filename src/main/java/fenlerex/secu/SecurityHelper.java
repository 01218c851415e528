package fenlerex.secu;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest helpers over java.security.MessageDigest.
 */
public class SecurityHelper {

	/**
	 * The 16 bytes of the MD5 digest of the string's UTF-8 bytes.
	 */
	public static byte[] getMD5(String value) {
		try {
			return MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
