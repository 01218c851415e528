/*
 * Builds one request to the server from a head (branch, function number), a range and paired field
 * and value lists, sends it, and exposes the reply row by row. sendReceive() puts the request in
 * the shared ServerInfo queue. SendRequestThread takes it from there and writes it,
 * GetResponseThread files replies by sequence id, and getResponse() polls for this request's id.
 * sendReceive(Socket) writes and reads on a given socket instead. Every outcome of the send
 * methods, whether a server reply or a local error, passes through load(), which fills the state
 * read by next(), fieldByName(), getBuffer() and the error getters.
 */
package com.eltalor.client;

import com.eltalor.client.util.CJLog;
import com.eltalor.client.util.SequenceHelper;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ASClient {

	private int DEFAULT_ERRORNO = -3;
	/**
	 * Id of the last request, used by getResponse() to find and remove its reply; the bind,
	 * re-push and heartbeat methods set fixed negative ids here.
	 */
	private int sequenceId;
	private int branch = 0;
	private int funcNo = 0;
	private int range = 0;
	/**
	 * Paired by index; both sizes must equal range or sendReceive answers -3.
	 */
	private List reqFieldList = new ArrayList();
	private List reqValueList = new ArrayList();

	/**
	 * Filled by load(); valueList holds one Map per reply row.
	 */
	private List fieldList = new ArrayList();
	private List valueList = new ArrayList();
	private int position = -1;
	private String strAnsData;
	private int errorNo = 0;
	private String errorMsg = "";

	private ASClientRequest request;

	private ASClientResponse response;

	public ASClientRequest getRequest() {
		return request;
	}

	public void setRequest(ASClientRequest request) {
		this.request = request;
	}

	public int getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(int sequenceId) {
		this.sequenceId = sequenceId;
	}

	public void setResponse(ASClientResponse response) {
		this.response = response;
	}

	public void setField(String field) {
		reqFieldList.add(field);
	}

	public void setHead(int branch, int funcNo) {
		this.branch = branch;
		this.funcNo = funcNo;
	}

	public void setRange(int range) {
		this.range = range;
	}

	public void setValue(String value) {
		reqValueList.add(value);
	}

	/**
	 * Resets request and reply state for reuse, the stored response included, so the next
	 * sendReceive() waits for its own reply. The sequenceId is not reset.
	 */
	public void freePack() {
		response = null;
		branch = 0;
		funcNo = 0;
		range = 0;
		strAnsData = "";
		reqFieldList.clear();
		reqValueList.clear();
		errorNo = 0;
		errorMsg = "";

		fieldList.clear();
		valueList.clear();
		position = -1;
	}

	/**
	 * Moves to the next row and reports whether it exists. With two rows, position goes -1, 0, 1,
	 * 2 and the calls return true, true, false; an empty list returns false without moving.
	 */
	public boolean next() {

		if (valueList.size() == 0) {
			return false;
		}

		position++;

		if (position >= valueList.size()) {
			return false;
		}

		return true;
	}

	/**
	 * Out of range gives an empty string; a row without the key gives null from Map.get.
	 */
	public String fieldByName(String name) {
		if (position >= 0 && position < valueList.size()) {
			Map valueMap = (Map) valueList.get(position);
			return (String) valueMap.get(name);
		}
		return "";
	}

	public String getBuffer() {
		return strAnsData;
	}

	public int getErrorNo() {
		return errorNo;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * A count mismatch answers -3 and an invalid shared socket answers -5, both without queuing;
	 * otherwise the caller blocks until getResponse() ends.
	 */
	public void sendReceive() {

		if (range != reqFieldList.size() || range != reqValueList.size()) {
			response=ClientServer.paramErrResponse();

			load();
			return;
		}
		if (!ServerInfo.validSocket) {
			response=ClientServer.offLineResponse();
			load();
			return;
		}
		// The request gets copies of the lists, so clearing or refilling them while the request
		// still waits in the queue leaves it as it was.
		ASClientRequest request = new ASClientRequest();

		request.setRange(range);
		request.setBranch(branch);
		request.setFuncNo(funcNo);
		request.setReqFieldList(new ArrayList(reqFieldList));
		request.setReqValueList(new ArrayList(reqValueList));
		request.setpacketType(2);

		int sequenceId = SequenceHelper.nextval();
		request.setSequenceId(sequenceId);

		setSequenceId(sequenceId);

		ClientServer.getServerInfo().addRequest(request);

		// A reply stored by an earlier call is not this request's.
		response=null;
		response=getResponse();
		
	}

	/**
	 * Polls every 10 ms and counts only sleep time, so with REQUEST_TIME_OUT at 15000 it gives up
	 * after about 1500 polls; the offline check comes before the timeout check and wins when both
	 * hold. A response already stored is returned as is, without load().
	 */
	public ASClientResponse getResponse() {
		int time = 0;
		int sleepTime = 10;

		try {
			if(response!=null){
				return response;
			}			
			while (true) {

				response = ClientServer.getServerInfo().getResponseById(
						getSequenceId());

				if (response != null) {
					ClientServer.getServerInfo().removeResponseById(getSequenceId());
					ClientServer.getServerInfo().println(response);
					load();
					return response;
				}


				if (!ClientServer.isOnline()) {
					ClientServer.getServerInfo().removeResponseLowerId(getSequenceId());
					
					response=ClientServer.offLineResponse();
					load();
					return response;
				}

				if (time >= ClientServer.REQUEST_TIME_OUT) {
					ClientServer.getServerInfo().removeResponseLowerId(getSequenceId());
					
					response=ClientServer.timeOutResponse();
					load();
					return response;
				}
				Thread.sleep(sleepTime);
				time = time + sleepTime;
			}
			
		} catch (Exception e) {
		}
		// Reached only when the loop throws, such as on an interrupted sleep; answers -6.
		response=ClientServer.exceErrResponse();
		load();
		return response;
	}

	/**
	 * Same checks as sendReceive(), except the connection test is socket.isConnected(). The
	 * request carries this client's own lists rather than copies, and it is written and read on
	 * the given socket instead of going through the queue.
	 */
	public ASClientResponse sendReceive(Socket socket) {

		if (range != reqFieldList.size() || range != reqValueList.size()) {
			response=ClientServer.paramErrResponse();
			load();
			return response;
		}
		if (!socket.isConnected()) {
			response=ClientServer.offLineResponse();
			load();
			return response;
		}

		ASClientRequest request = new ASClientRequest();

		request.setRange(range);
		request.setBranch(branch);
		request.setFuncNo(funcNo);
		request.setReqFieldList(reqFieldList);
		request.setReqValueList(reqValueList);
		request.setpacketType(2);	

		int sequenceId = SequenceHelper.nextval();
		request.setSequenceId(sequenceId);

		setSequenceId(sequenceId);

		// A send failure triggers a reconnect and answers -6 without reading the passed socket.
		try {
			process(request,socket);
		} catch (Exception e) {
			long ct=System.currentTimeMillis();
			if (ClientServer.reconnection()) {
				CJLog.print(" == 断续连接耗时 == "
						+ (System.currentTimeMillis() - ct) + "毫秒");
			}
			response=ClientServer.exceErrResponse();
			load();
			return response;
		}

		// A reply stored by an earlier call is not this request's.
		response=null;
		response=getResponse(socket);
		
		return response;
		
	}

	/**
	 * Type 1 goes out as a heartbeat and type 2 as a plain send; any other type is only logged,
	 * and println logs the request in every case.
	 */
	private void process(ASClientRequest request,Socket socket) throws Exception {

		if (request.getpacketType() == 1) {
			ServerInfo.socketPoster.sendHeartBeat(request,socket);
			
		} else if (request.getpacketType() == 2) {
			ServerInfo.socketPoster.sendOnly(request,socket);
			
		} else {
			CJLog.print(" == 异常请求类型 == request.getpacketType["
					+ request.getpacketType() + "]");
		}	
		
		ClientServer.getServerInfo().println(request);
	}

	/**
	 * Reads through a new SocketPoster on each poll and takes the first non-null reply without
	 * comparing sequence ids; timing and the offline check follow getResponse().
	 */
	public ASClientResponse getResponse(Socket socket) {
		int time = 0;
		int sleepTime = 10;

		try {
			if(response!=null){
				return response;
			}			
			while (true) {
				
				SocketPoster s=new SocketPoster();
				response=s.getResponse(socket);
				
				if (response != null) {
					ClientServer.getServerInfo().removeResponseById(getSequenceId());
					ClientServer.getServerInfo().println(response);
					load();
					return response;
				}


				if (!ClientServer.isOnline()) {
					ClientServer.getServerInfo().removeResponseLowerId(getSequenceId());
					
					response=ClientServer.offLineResponse();
					load();
					return response;
				}

				if (time >= ClientServer.REQUEST_TIME_OUT) {
					ClientServer.getServerInfo().removeResponseLowerId(getSequenceId());
					
					response=ClientServer.timeOutResponse();
					load();
					return response;
				}
				Thread.sleep(sleepTime);
				time = time + sleepTime;
			}
			
		} catch (Exception e) {
			response=ClientServer.exceErrResponse();
			load();
			CJLog.e("getResponse","=======>"+e.getMessage());
			return response;
		}
	}
	
	/**
	 * Queues a type-1 packet with id -1 and returns true without waiting; GetResponseThread drops
	 * replies with negative ids unless they are type 3.
	 */
	public boolean sendHeartBeat() {

		ASClientRequest request = new ASClientRequest();
		request.setRange(0);
		request.setBranch(0);
		request.setFuncNo(0);
		request.setpacketType(1);		
		request.setApptype(4);

		int sequence_id = -1;

		request.setSequenceId(sequence_id);
		this.setSequenceId(sequence_id);

		ClientServer.getServerInfo().addRequest(request);

		return true;

	}

	/**
	 * The id is -2 - status, so status 0 gives -2 and status 1 gives -3.
	 */
	public boolean bindStamp(int stampId, int status) {
		ASClientRequest request = new ASClientRequest();
		request.setpacketType(2);
		request.setFuncNo(7000);
		request.setLoginStatus(status);
		request.setClientId(stampId);
		request.setApptype(4);
		int sequence_id = -2 - status;
		request.setSequenceId(sequence_id);
		this.setSequenceId(sequence_id);
		ClientServer.getServerInfo().addRequest(request);
		return true;

	}

	/**
	 * Appends four pairs to this client's own lists and queues a request holding those same list
	 * objects, so changing the lists before SendRequestThread takes the request changes what is
	 * sent.
	 */
	public boolean rePush(int userId, String maxMsgId) {
		ASClientRequest request = new ASClientRequest();
		this.range = 4;
		this.funcNo = 7030;
		this.branch = 10;
		this.reqFieldList.add("i_clientid");
		this.reqFieldList.add("i_maxSerial");
		this.reqFieldList.add("i_maxnum");
		this.reqFieldList.add("i_apptype");
		this.reqValueList.add(String.valueOf(userId));
		this.reqValueList.add(maxMsgId);
		this.reqValueList.add("10");
		this.reqValueList.add("4");
		request.setRange(this.range);
		request.setBranch(this.branch);
		request.setFuncNo(this.funcNo);
		request.setReqFieldList(this.reqFieldList);
		request.setReqValueList(this.reqValueList);
		request.setpacketType(2);
		int sequenceId = -4;
		request.setSequenceId(sequenceId);
		this.setSequenceId(sequenceId);
		ClientServer.getServerInfo().addRequest(request);
		return true;
	}

	/**
	 * Like rePush(), with three pairs, id -5 and the same list sharing.
	 */
	protected boolean bindUserStamp(int userId, int stampId) {
		ASClientRequest request = new ASClientRequest();
		this.range = 3;
		this.funcNo = 540015;
		this.branch = 10;
		this.reqFieldList.add("i_user_id");
		this.reqFieldList.add("i_stamp");
		this.reqFieldList.add("i_appid");
		this.reqValueList.add(String.valueOf(userId));
		this.reqValueList.add(String.valueOf(stampId));
		this.reqValueList.add("4");	
		request.setRange(this.range);
		request.setBranch(this.branch);
		request.setFuncNo(this.funcNo);
		request.setReqFieldList(this.reqFieldList);
		request.setReqValueList(this.reqValueList);
		request.setpacketType(2);
		int sequenceId = -5;
		request.setSequenceId(sequenceId);
		this.setSequenceId(sequenceId);
		ClientServer.getServerInfo().addRequest(request);
		return true;
	}

	
	/**
	 * Needs response to be set; every caller assigns it just before.
	 */
	private void load() {
		this.fieldList = response.getFieldList();
		this.valueList = response.getValueList();
		this.position=response.getPosition();
		this.strAnsData=response.getStrAnsData();
		this.errorNo=response.getErrorNo();		
		this.errorMsg=response.getErrorMsg();
	}

	
}
