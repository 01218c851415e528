package fenlerex.secu;

/**
 * MD5 digest of a string as upper-case hex text.
 */
public class MD5 {

	public static String getMD5ofStr(String value) {
		byte[] digest = SecurityHelper.getMD5(value);
		StringBuilder builder = new StringBuilder();
		for (byte b : digest) {
			builder.append(String.format("%02X", b & 0xff));
		}
		return builder.toString();
	}
}
