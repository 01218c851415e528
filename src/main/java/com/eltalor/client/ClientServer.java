/*
 * Static entry point to the shared ServerInfo: loading the class connects and starts the
 * background tasks once. It keeps the callback whose isOnline() decides online state, and it runs
 * the bind and re-push steps after a reconnect. It also builds the local error replies that
 * ASClient loads when no server reply arrives. Each of these replies has sequence id -1, packet
 * type 1, an empty buffer and its own error number.
 */
package com.eltalor.client;

import com.eltalor.client.util.CJLog;

/* 
 * CJSC客户端服务类  
 *     
 */
public class ClientServer {

	// default 500
	public static int SLEEPTIME = 500; 
	
	// default 20000
	public static int HEART_BEAT_SLEEPTIME = 20000;
	
	// default 15000
	public static int REQUEST_TIME_OUT = 15000; 
	
	// default 60000
	public static int SOCKET_TIME_OUT = 60000;  
	
	/**
	 * Assigned before the static block runs, since static initializers execute in textual order.
	 */
	private static ServerInfo serverInfo = ServerInfo.getInstance();
	private static CallBack callBack;
	
 
	static{ 
		serverInfo.connect();
		serverInfo.startTask(); 
	}
	 
	public static void setCallBack(CallBack callBack){
		CJLog.print(" == 注入回调方法 == "
				+ "userId="+callBack.getUserId()
				+ " stampId="+callBack.getStampId() );
		
		ClientServer.callBack=callBack;
	}
	
	/**
	 * bindStamp and rePush run only when the reconnect succeeds, whereas resetConnection runs them
	 * whatever connect returns.
	 */
	public static boolean reconnection(){
		
		boolean isConn =  serverInfo.reconnection();
		if(isConn){	
			ClientServer.bindStamp();
			ClientServer.serverInfo.rePush();
		}
		return isConn;
	}

	public static boolean resetConnection(String address,int port){
		
		boolean isConn =  serverInfo.connect(address,port);
			ClientServer.bindStamp();
			ClientServer.serverInfo.rePush();
		return isConn;
	}
	
	
	/**
	 * bindStamp is tried only after bindUserStamp succeeds; the result is true only when both
	 * succeed.
	 */
	public static boolean binder(){
		if(ClientServer.bindUserStamp()){
			if(ClientServer.bindStamp()){
					return true;
			}
		}
		return false;
	}
	
	public static boolean rePush(String maxMsgId){
		 
			return serverInfo.rePush(maxMsgId);
	}
	
	public static boolean bindStamp(){
		return serverInfo.bindStamp();
	}
	
	public static boolean unBindStamp(){
		return ServerInfo.unBindStamp();
	}
	
	public static boolean bindUserStamp(){
		return serverInfo.bindUserStamp();
	}
	
	public static ServerInfo getServerInfo() {
		return serverInfo;
	}

	public static CallBack getCallBack() {
		return callBack;
	}
	
	/**
	 * With no callback set, the client counts as online.
	 */
	public static boolean isOnline(){
		if(ClientServer.callBack!=null){
			return ClientServer.callBack.isOnline();
		}
		return true;
	}
	
	/**
	 * Error numbers: -3 here for a field and value count mismatch, -4 timeout, -5 offline, -6
	 * exception, -7 when the tasks have stopped.
	 */
	public static ASClientResponse paramErrResponse(){
		ASClientResponse response =new ASClientResponse();
		response.setpacketType(1);
		response.setSequenceId(-1);
		response.setStrAnsData("");
		response.setErrorNo(-3);
		response.setErrorMsg("请求值数量不足。");
			
			ClientServer.getServerInfo()
					 .println(response);
			
		return response;
	}
	
	/**
	 * When the task flag is off, ServerInfo is cleared and -7 is returned instead of -4.
	 */
	public static ASClientResponse timeOutResponse(){
	
		if(!ClientServer.getServerInfo().isAvailableTask)
			{
				ClientServer.getServerInfo().clear();
				return unavailableResponse();
			}
		
		ASClientResponse response =new ASClientResponse();
		response.setpacketType(1);
		response.setSequenceId(-1);
		response.setStrAnsData("");
		response.setErrorNo(-4);
		response.setErrorMsg("网络超时，请稍后再试。");
		
				ClientServer.getServerInfo()
						 .println(response);			
		return response;
	}
	
	public static ASClientResponse offLineResponse(){
		ASClientResponse response =new ASClientResponse();
		response.setpacketType(1);
		response.setSequenceId(-1);
		response.setStrAnsData("");
		response.setErrorNo(-5);
		response.setErrorMsg("网络连接不可用，请稍后重试。");
			
			ClientServer.getServerInfo()
					 .println(response);
		
		return response;
	}
	
	
	public static ASClientResponse exceErrResponse(){
		ASClientResponse response =new ASClientResponse();
		response.setpacketType(1);
		response.setSequenceId(-1);
		response.setStrAnsData("");
		response.setErrorNo(-6);
		response.setErrorMsg("调用导常，请重新请求。");
			
			ClientServer.getServerInfo()
					 .println(response);
		
		return response;
	}
	
	public static ASClientResponse unavailableResponse(){
		ASClientResponse response =new ASClientResponse();
		response.setpacketType(1);
		response.setSequenceId(-1);
		response.setStrAnsData("");
		response.setErrorNo(-7);
		response.setErrorMsg("线程内部异常，请重新登录。");
			
			ClientServer.getServerInfo()
					 .println(response);
		
		return response;
	}
	
}
