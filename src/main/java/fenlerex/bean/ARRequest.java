/*
 * Holds one client request: a function number (default -1, which ARCorrespond.post rejects), a
 * branch number (default 10) and a map of string parameters.
 */
package fenlerex.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * 客户端请求
 * 
 */
public class ARRequest {
	private int functionNo = -1;
	private int branchNo = 10;
	private Map<String, String> paramMap = new HashMap();

	public int getFunctionNo() {
		return this.functionNo;
	}

	public void setFunctionNo(int functionNo) {
		this.functionNo = functionNo;
	}

	public int getBranchNo() {
		return this.branchNo;
	}

	public void setBranchNo(int branchNo) {
		this.branchNo = branchNo;
	}

	/**
	 * Keys are trimmed, so " a" and "a" overwrite the same entry, and a null key throws.
	 */
	public void setParam(String key, String value) {
		key = key.trim();
		this.paramMap.put(key, value);
	}

	/**
	 * The numeric overloads store decimal text; for example, 5 becomes "5".
	 */
	public void setParam(String key, int value) {
		setParam(key, value + "");
	}

	public void setParam(String key, long value) {
		setParam(key, value + "");
	}

	public void setParam(String key, float value) {
		setParam(key, value + "");
	}

	public Map<String, String> getParam() {
		return this.paramMap;
	}
}
