package com.eltalor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Describes one incoming packet: its head, the raw body and the rows parsed from it. Each row in
 * valueList is a Map from field name to value.
 */
public class ASClientResponse {

	private int sequenceId; // 请求序列号
	private int funcNo = 0; // 功能号
	/**
	 * 1 heartbeat reply, 2 reply, 3 push.
	 */
	private int packetType = 0; // 应答数据类型
	private String strAnsData = "";
	private int errorNo = 0; // 错误码
	private String errorMsg = ""; // 错误信息
	private List<String> fieldList = new ArrayList<String>(); // 应答字段集合
	private List<Map<String, String>> valueList = new ArrayList<Map<String, String>>(); // 应答记录集合
	private int position = -1;

	public int getpacketType() {
		return packetType;
	}

	public void setpacketType(int packetType) {
		this.packetType = packetType;
	}

	public int getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(int sequenceId) {
		this.sequenceId = sequenceId;
	}

	public int getFuncNo() {
		return funcNo;
	}

	public void setFuncNo(int funcNo) {
		this.funcNo = funcNo;
	}

	public String getStrAnsData() {
		return strAnsData;
	}

	public void setStrAnsData(String strAnsData) {
		this.strAnsData = strAnsData;
	}

	public String getBuffer() {
		return strAnsData;
	}

	public int getErrorNo() {
		return errorNo;
	}

	public void setErrorNo(int errorNo) {
		this.errorNo = errorNo;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public List<String> getFieldList() {
		return fieldList;
	}

	public List<Map<String, String>> getValueList() {
		return valueList;
	}

	public int getPosition() {
		return position;
	}
}
