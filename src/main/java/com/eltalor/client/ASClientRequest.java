/*
 * Plain holder for one outgoing packet: the head (branch, function number), range, paired field
 * and value lists, sequence id and packet type, plus the client id, login status and app type that
 * the bind requests use. The list setters keep the passed lists themselves, so the caller's later
 * changes show through.
 */
package com.eltalor.client;

import java.util.ArrayList;
import java.util.List;

public class ASClientRequest {

	private int sequenceId; // 请求序列号
	private int branch = 0;
	private int funcNo = 0; // 功能号
	private int range = 0;
	private List reqFieldList = new ArrayList(); // 请求字段集合
	private List reqValueList = new ArrayList(); // 请求字段值集合

	private int errorNo = 0; // 错误码
	private String errorMsg = ""; // 错误信息

	/**
	 * Values 1 and 2 select the heartbeat and plain send paths in the senders; the default 0 is
	 * only logged there.
	 */
	private int packetType = 0; // 请求数据类型
	private int clientId = 0;
	private int apptype = 2; // 应用类型

	public int getApptype() {
		return apptype;
	}

	public void setApptype(int apptype) {
		this.apptype = apptype;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	private int loginStatus = 1;

	public int getLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(int loginStatus) {
		this.loginStatus = loginStatus;
	}

	/**
	 * getpacketType and getPacketType read the same field, and both setters write it.
	 */
	public int getpacketType() {
		return this.packetType;
	}

	public void setRange(int range) {
		this.range = range;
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

	public int getBranch() {
		return branch;
	}

	public void setBranch(int branch) {
		this.branch = branch;
	}

	public int getFuncNo() {
		return funcNo;
	}

	public void setFuncNo(int funcNo) {
		this.funcNo = funcNo;
	}

	public List getReqFieldList() {
		return reqFieldList;
	}

	public void setReqFieldList(List reqFieldList) {
		this.reqFieldList = reqFieldList;
	}

	public List getReqValueList() {
		return reqValueList;
	}

	public void setReqValueList(List reqValueList) {
		this.reqValueList = reqValueList;
	}

	public int getPacketType() {
		return packetType;
	}

	public void setPacketType(int packetType) {
		this.packetType = packetType;
	}

	public int getRange() {
		return range;
	}
}
