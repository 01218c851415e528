package fenlerex;

/**
 * 字符串工具
 */
public class StringHelper {

    /**
     * True for null and for a string of no characters.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
