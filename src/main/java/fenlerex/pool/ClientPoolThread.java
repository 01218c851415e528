/*
 * Runs one background loop per ClientPool to keep its connections in line with its server's
 * reachability. While the server can be reached, the loop tops the idle list up to the pool's
 * minimum size under syncObj, then sleeps for the factory's server-check interval. When the server
 * becomes unreachable, it polls once a second until the server is back. It then closes and clears
 * every idle and used client, recreates the minimum count, and wakes all threads waiting on
 * syncObj.
 */
package fenlerex.pool;

import fenlerex.ASClient2;
import fenlerex.ASClientFactory2;

import org.apache.log4j.Logger;

/**
 * @Description:连接池中维护sever提供服务状态,并开关相应的传送器连接
 */
public class ClientPoolThread extends Thread {

	private static Logger logger = Logger.getLogger(ClientPoolThread.class);
	
	/**
	 * The pool this thread maintains. Both the top-up and the rebuild lock its syncObj before
	 * touching its lists.
	 */
	ClientPool clientPool = null;

	ClientPoolThread(ClientPool smallPool) {
		clientPool = smallPool;
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				while (true) {					
					// 主机正常
					if (clientPool.isServerCanConnect()) {						
						// 查看空闲连接和活动连接,如果连接数不够，则创建
						synchronized (clientPool.syncObj) {
							// The pool's size counts idle plus used clients. For example, 2 idle +
							// 1 used = 3 against a minimum of 5 creates 2 more.
							int currentPoolSize = clientPool.getUnsedSocketList()
									.size()
									+ clientPool.getUsedSocketList().size();
							int minsize = clientPool.getMinPoolSize();
							for (int i = currentPoolSize; i < minsize; i++) {
								ASClient2 client = clientPool.createASClient(
														clientPool.getServername()
														, clientPool.getHost()
														, clientPool.getPort());
								// A null from createASClient stops this top-up round. The
								// shortfall is retried after the next sleep.
								if (client == null){
									break;
								}
								// 将创建的连接加入未使用线程池
								clientPool.getUnsedSocketList().add(client);
							}
						}
						// The interval between health checks comes from ASClientFactory2.
						sleep(ASClientFactory2.getServerCheckTime());
					} else {						
						// 主机不正常,记录断线开始时间
						long sTime = System.currentTimeMillis();					
						while (true) {
							if (clientPool.isServerCanConnect()) {
								break;
							}
							// 只在断线后的第一秒内记录日志,避免重复记录
							if (System.currentTimeMillis() - sTime < 1000) {
								logger.error(clientPool.getServername()+"["+clientPool.getHost()+":"+clientPool.getPort()+"] 服务不可连接");
							}							
							sleep(1000);
						}
						logger.error(clientPool.getServername()+"["+clientPool.getHost()+":"+clientPool.getPort()+"] 恢复连接，断线时间"+(System.currentTimeMillis() -sTime));						
						/*
						 * 连接恢复，进行连接数据一致性操作 原则是：将所有的Socket全部删除，重新创建最小Socket数目，期他继续正常创建
						 */
						synchronized (clientPool.syncObj) {
							// 关闭所有的Socket

							for (int i = 0; i < clientPool.getUnsedSocketList().size(); i++) {
								ASClient2 client = clientPool
										.getUnsedSocketList().get(i);
								client.close();
							}
							clientPool.getUnsedSocketList().clear();

							for (int i = 0; i < clientPool.getUsedSocketList()
									.size(); i++) {
								ASClient2 client = clientPool
										.getUsedSocketList().get(i);
								client.close();
							}
							clientPool.getUsedSocketList().clear();
							
							// 重新创建最小Socket数目
							for (int i = 0; i < clientPool.getMinPoolSize(); i++) {
								ASClient2 client = clientPool.createASClient(
														clientPool.getServername()
														, clientPool.getHost()
														, clientPool.getPort());
								if (client == null) {
									continue;
								}
								clientPool.getUnsedSocketList().add(client);

							}
							// Wakes every thread waiting on syncObj now that the idle list has
							// been refilled.
							clientPool.syncObj.notifyAll();
						}
					}					
				}
			} catch (Exception ex) {
				// Any exception, including an InterruptedException from sleep, is logged, and the
				// outer loop restarts the cycle, so the thread keeps running.
				logger.error("",ex);
			}
		}
	}

}
