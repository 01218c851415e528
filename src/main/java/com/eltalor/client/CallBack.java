package com.eltalor.client;

/**
 * Handed in by the caller through ClientServer.setCallBack: tells the client who is logged in and
 * whether it may go online, and receives the pushes (packet type 3).
 */
public interface CallBack {

	/**
	 * -1 when no user is logged in; binding and re-pushing need a user.
	 */
	int getUserId();

	int getStampId();

	/**
	 * The highest message id already received, used when a re-push is asked without one.
	 */
	String getMaxMsgId();

	/**
	 * Re-pushes are asked for only when this is true.
	 */
	boolean isServer();

	/**
	 * While false, requests answer -5 and no connection is opened.
	 */
	boolean isOnline();

	void callBack(ASClientResponse response);
}
