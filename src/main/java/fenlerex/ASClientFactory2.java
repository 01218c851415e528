/*
 * Hands out ASClient2 instances and takes them back, choosing on each call between the shared pool
 * and a fresh direct connection by the pool.poolSwitch setting. Class initialisation reads three
 * health-check intervals, where a zero value also keeps the default, and can start the status
 * monitor. Callers pair each getASClient with freeASClient, which rereads the same switch to
 * decide between releasing the client to the pool or closing it.
 */
package fenlerex;

import fenlerex.pool.ClientPoolManager;
import fenlerex.pool.ClientPoolStatusMonitor;

import org.apache.log4j.Logger;

/**
 * AsClient2对象工厂
 */
public class ASClientFactory2 {
    private static Logger logger = Logger.getLogger(ASClientFactory2.class);

    private static int serverCheckTime = 5000;      //到服务器的链接存活监测间隔
    private static int freeListCheckTime = 5000;    //空闲链接存活监测间隔
    private static int busyListCheckTime = 3600000; //繁忙链接存活监测间隔
    public static long clientId  = 0;

    static {
        // Configuration.info holds error text once any load or lookup has failed, so null means
        // nothing has failed yet. The getInt calls below can themselves set it.
        if (Configuration.info==null){//判断初始化配置文件是否成功，不成功不加载连接池
           // A missing or non-numeric key keeps the default.
           serverCheckTime = Configuration.getInt("pool.serverCheckTime", serverCheckTime);
           freeListCheckTime = Configuration.getInt("pool.freeListCheckTime", freeListCheckTime);
           busyListCheckTime  =Configuration.getInt("pool.busyListCheckTime", busyListCheckTime);
            // 启动监控端口
            if (Configuration.getInt("pool.monitorSwitch") == 1) {
                int port = Configuration.getInt("pool.monitorPort");
                new ClientPoolStatusMonitor(port).start();
                logger.info("启动连接池监控端口[" + port + "]，监控页面：http://127.0.0.1:" + port + "/status");
            } else {
                logger.info("未启动连接池监控");
            }
        }
    }

    private ASClientFactory2() {
    }

    /**
     * 获得连接对象的方法
     */

    public static ASClient2 getASClient() {

        // Never returns null. When the pool has nothing to give, a new client marked as pool-owned
        // is returned, carrying code -1 and a message passed to sendError.
        if (Configuration.getInt("pool.poolSwitch") == 1) {
            ASClient2 client = null;
            // 从连接池中获得连接对象
            client = ClientPoolManager.getConnection();
            if (client == null) {
                // Fewer than one server pool means the pool never came up, so the message carries
                // the configuration error text.
                if (ClientPoolManager.getSmallPoolNum() < 1) {// 如果服务器连接不够
                    client = new ASClient2(true);// 新建一个连接对象，并标示从连接池获取
                    String errorInfo = "连接池初始化失败,检查配置文件" + Configuration.info;
                    client.sendError(-1, errorInfo);
                } else { // 如果服务器连接足够，暂无空闲
                    client = new ASClient2(true);
                    String errorInfo = "无空闲连接";
                    client.sendError(-1, errorInfo);
                }

            }

            return client;
        } else {

            ASClient2 client = new ASClient2();

            return client;
        }

    }

    /**
     * 回收连接到连接池
     */
    public static void freeASClient(ASClient2 client) {
        if (client != null) {         
                if (Configuration.getInt("pool.poolSwitch") == 1) {
                    client.freePack();   //清空字节流
                    client.close3();     //释放连接标识
                } else {
                    client.freePack();
                    client.close();      //直接关闭连接
                }
            }
        }
    

    public static int getServerCheckTime() {
        return serverCheckTime;
    }

    public static int getFreeListCheckTime() {
        return freeListCheckTime;
    }

    public static int getBusyListCheckTime() {
        return busyListCheckTime;
    }

}
