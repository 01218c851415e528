/*
 * Receiver loop: while ServerInfo's task flag is set, it reads one packet, dispatches it and
 * sleeps SLEEPTIME; any exception is swallowed and the loop goes on.
 */
package com.eltalor.client;

import com.eltalor.client.util.CJLog;

/**
 * 获取响应线程
 */
public class GetResponseThread extends Thread {

	public void run() {
		while (true) {

			if (!ClientServer
					.getServerInfo().isAvailableTask){
				return;
			}
			try {
				process(ClientServer
						.getServerInfo()
						.socketPoster
						.getResponse());
			} catch (Exception e) {

			}
			try {
				sleep(ClientServer.SLEEPTIME);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Negative sequence ids are dropped unless the packet is type 3. Types 1 and 2 are stored for
	 * ASClient to poll, and type 3 goes to the callback if one is set.
	 */
	private void process(ASClientResponse response) {

		if (response.getSequenceId() < 0 && (response.getpacketType() != 3)) {
			return;
		}

		if (response.getpacketType() == 2) {
			CJLog.print("进来处理请求包中-------->");
			ClientServer.getServerInfo().addResponse(response);
		} else if (response.getpacketType() == 3) {
			CJLog.d("LMJ","进来推送包中------------>");
			if (ClientServer.getCallBack() != null) {
				ClientServer.getCallBack().callBack(response);
			}
		} else if (response.getpacketType() == 1) {
			ClientServer.getServerInfo().addResponse(response);
		} else {
			invalid(response);
		}
	}

	private void invalid(ASClientResponse response) {
		CJLog.print(" == 接收到异常包 == data["+response.getStrAnsData()+"]");
	}

}
