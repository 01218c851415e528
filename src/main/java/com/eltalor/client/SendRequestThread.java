/*
 * Sender loop: takes the next request from ServerInfo, writes it by packet type and logs it, then
 * sleeps SLEEPTIME, so at the 500 ms default at most two requests leave per second.
 */
package com.eltalor.client;

import com.eltalor.client.util.CJLog;

/**
 * 发送请求线程
 */
public class SendRequestThread extends Thread {

	public void run() {
		while (true) {

		if (!ClientServer.getServerInfo().isAvailableTask) {
			return;
		}

		ASClientRequest request = new ASClientRequest();

		try {
			request = ClientServer.getServerInfo().getRequest();

			process(request);

		} catch (Exception e) {
			// Any failure, whether in taking or sending, prints the trace and tries a reconnect,
			// which rebinds and re-pushes on success.
			e.printStackTrace();
			long ct=System.currentTimeMillis();
			if (ClientServer.reconnection()) {
				CJLog.print(" == 断续连接耗时 == "
						+ (System.currentTimeMillis() - ct) + "毫秒");
			}

		}

		sleep(ClientServer.SLEEPTIME);
		}
	}

	private void sleep(int speed) {
		try {
			Thread.sleep(speed);
		} catch (Exception e) {

		}

	}

	private void process(ASClientRequest request) throws Exception {

		if (request.getpacketType() == 1) {
			ServerInfo.socketPoster
					.sendHeartBeat(request);
		} else if (request.getpacketType() == 2) {
			ServerInfo.socketPoster
					.sendOnly(request);
		} else {
			CJLog.print(" == 异常请求类型 == request.getpacketType["
					+ request.getpacketType() + "]");
		}
		
		ClientServer.getServerInfo().println(request);
		
	}

}
