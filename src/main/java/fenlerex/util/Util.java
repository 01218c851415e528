package fenlerex.util;

/**
 * 通用工具
 */
public class Util {

	/**
	 * Reads a decimal number, ignoring surrounding blanks; anything else gives 0.
	 */
	public static int strToInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
