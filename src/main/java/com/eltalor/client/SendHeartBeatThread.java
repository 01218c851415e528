/*
 * Heartbeat loop: while the task flag is set and the client is online, it queues a heartbeat
 * through a fresh ASClient, then waits HEART_BEAT_SLEEPTIME (20000 ms by default); it exits at the
 * next flag check.
 */
package com.eltalor.client;

import com.eltalor.client.util.CJLog;

/**
 * 发送心跳线程
 */
public class SendHeartBeatThread extends Thread {

	

	public void run() {
		while (true) {
			
		if (!ClientServer.getServerInfo().isAvailableTask){
				return;
		}
		 
		try {
			if(ClientServer.isOnline()){
				ASClient client = new ASClient();
				if(!client.sendHeartBeat()){
					CJLog.print(" == 心跳发送异常 == errorMsg["+client.getErrorMsg()+"]");					 
				 }
				 client.freePack();
				}
		} catch (Exception e) {
			CJLog.print(" == 心跳异常 == e.getMsg()["+e.getMessage()+"]");				
		}
		if (ClientServer.getServerInfo().isAvailableTask)
				 try {
					sleep(ClientServer.HEART_BEAT_SLEEPTIME);	
				} catch (Exception e) {			
				}
		  }
	}	
}
