/*
 * Checks one ClientPool's used list in the background. Every getBusyListCheckTime() milliseconds
 * it locks syncObj and looks for clients handed out more than 1800000 ms (30 minutes) ago. Each
 * such client gets freePack and a heartbeat. If the heartbeat fails, the used list is logged and
 * the client goes through closeAndRemove2; if it succeeds, the client goes through
 * closeInCheckUsedSocketListThread. Exceptions are logged and the loop goes on forever.
 */
package fenlerex.pool;

import fenlerex.ASClient2;
import fenlerex.ASClientFactory2;

import org.apache.log4j.Logger;

class ClientPoolBusyThread extends Thread {
	static Logger logger = Logger.getLogger(ClientPoolBusyThread.class);
	ClientPool smallPool = null;

	ClientPoolBusyThread(ClientPool smallPool) {
		this.smallPool = smallPool;
	}

	public void run() {
		for (;;) {
			try {
				Thread.sleep(ASClientFactory2.getBusyListCheckTime());
				// Ensures the full used list is dumped at most once per pass, even when several
				// clients fail.
				int display = 0;
				synchronized (this.smallPool.syncObj) {
					for (int i = 0; i < this.smallPool.getUsedSocketList().size(); i++) {
						ASClient2 client = this.smallPool.getUsedSocketList().get(i);
						long lastAccessTime = client.getHandedOutSince();
						// For example, a client handed out at time t and checked at t + 1800001 ms
						// is processed; one checked at t + 1800000 ms is not.
						if (System.currentTimeMillis() - lastAccessTime > 1800000L) {
							logger.debug("检查已使用：连接" + client.getHost() + ":" + client.getPort() + ":"
									+ client.getClientID() + "长时间未活动");
							client.freePack();
							// The heartbeat decides whether the stale client is dropped or closed
							// normally.
							if (!client.sendHeartBeat()) {
								if (display == 0) {
									logger.info("检测连接池：" + this.smallPool.getServername() + "，已使用大小："
											+ this.smallPool.getUsedSocketList().size());
									for (int j = 0; j < this.smallPool.getUsedSocketList().size(); j++) {
										ASClient2 c = this.smallPool.getUsedSocketList().get(j);
										logger.error("检测已使用[" + c.getHost() + ":" + c.getPort() + "] clientId:"
												+ c.getClientID());
									}
									display = 1;
								}
								logger.debug("检查连接:" + this.smallPool.getServername() + "[" + client.getHost() + "："
										+ client.getPort() + "] clientId" + client.getClientID() + "侦测失败，从已使用连接池中删除");
								client.closeAndRemove2();
								logger.info("检测已使用：" + this.smallPool.getServername() + "已使用连接池的大小："
										+ this.smallPool.getUsedSocketList().size());
								for (int j = 0; j < this.smallPool.getUsedSocketList().size(); j++) {
									ASClient2 c = this.smallPool.getUsedSocketList().get(j);
									logger.info("检测已使用：" + this.smallPool.getServername() + "[" + c.getHost() + ":"
											+ c.getPort() + "] clientId" + c.getClientID());
								}
							} else {
								client.closeInCheckUsedSocketListThread();
							}
							// Either way the client left the used list, so the next one now sits at i.
							i--;
						}
					}
				}
			} catch (Exception ex) {
				logger.error("", ex);
			}
		}
	}
}
