package fenlerex.secu;

/**
 * Standard Base64 (RFC 4648, no line breaks) through java.util.Base64.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
