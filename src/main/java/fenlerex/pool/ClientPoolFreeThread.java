/*
 * Checks a pool's idle clients in the background. In each pass it borrows a client through
 * getConnection as many times as there were unused clients when the pass began. Each borrowed
 * client gets a heartbeat: closeAndRemove on failure, close3 on success. The thread then sleeps
 * getFreeListCheckTime() milliseconds. Because getConnection grows the pool when the unused list
 * is empty, a pass can also create clients.
 */
package fenlerex.pool;

import fenlerex.ASClient2;
import fenlerex.ASClientFactory2;

import org.apache.log4j.Logger;

public class ClientPoolFreeThread extends Thread {
	static Logger logger = Logger.getLogger(ClientPoolFreeThread.class);
	ClientPool smallPool = null;

	ClientPoolFreeThread(ClientPool smallPool) {
		this.smallPool = smallPool;
	}

	public void run() {
		for (;;) {
			int display = 0;
			logger.debug("检测连接池" + this.smallPool.getServername() + "未使用数" + this.smallPool.getUnsedSocketList().size() + "繁忙数"
					+ this.smallPool.getUsedSocketList().size());
			try {
				// The count is read once at the start, so the number of loop steps stays fixed
				// while clients move between the lists.
				for (int i = 0, size = this.smallPool.getUnsedSocketList().size(); i < size; i++) {
					ASClient2 client = this.smallPool.getConnection();
					if (client != null) {
						if (!client.sendHeartBeat()) {
							// Ensures the unused list is dumped at most once per pass.
							if (display == 0) {
								logger.debug("检测未使用连接池" + this.smallPool.getServername() + "存在无效连接：");
								for (int j = 0; j < this.smallPool.getUnsedSocketList().size(); j++) {
									ASClient2 c = this.smallPool.getUnsedSocketList().get(j);
									logger.error("检测未使用[" + c.getHost() + ":" + c.getPort() + "] clientId:" + c.getClientID());
								}
								display = 1;
							}
							logger.error("检测未使用连接池中[" + client.getHost() + "：" + client.getPort() + "] clientId" + client.getClientID()
									+ "发侦测包失败，从池中删除该ASClient对象");
							client.closeAndRemove();
						}else{
							client.close3();
						}
					} else {
						logger.error("检测未使用连接池[" + this.smallPool.getHost() + "：" + this.smallPool.getPort() + "],无可用连接");
					}
				}
			} catch (Exception ex) {
				// Logged, so the next pass still runs.
				logger.error("", ex);
			}
			// An interrupt is swallowed and the loop keeps running.
			try {
				sleep(ASClientFactory2.getFreeListCheckTime());
			}catch (InterruptedException e) {
			}
		}
	}
}
