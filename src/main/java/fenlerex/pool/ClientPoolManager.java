/*
 * Static registry of ClientPool instances, keyed 0 to n-1. When the class loads and
 * Configuration.info is null, pools are built from Configuration.getSeverInfos() if
 * pool.poolSwitch is 1; otherwise info is logged as an error. getConnection picks a random
 * starting pool and walks round the pools to find one with a free client. initOldPool builds the
 * pools from colon-separated server.* settings, with init doing the construction.
 */
package fenlerex.pool;

import fenlerex.ASClient2;
import fenlerex.Configuration;
import fenlerex.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

public class ClientPoolManager {
	private static Logger logger = Logger.getLogger(ClientPoolManager.class);

	/**
	 * Keys run from 0 with no gaps, which the modulo walk in getConnection depends on.
	 */
	private static Map<Integer, ClientPool> bigPool = new HashMap();

	static {
		// When info is set, no pools are created, so getConnection returns null.
		if (Configuration.info == null) {
			if (Configuration.getInt("pool.poolSwitch") == 1)
				initNewPool();
		} else
			logger.error(Configuration.info);
	}

	protected static void initNewPool() {
		int i = 0;
		for (ServerInfo server : Configuration.getSeverInfos()) {
			ClientPool smallPool = new ClientPool(server.getName(), server.getIp(), server.getPort(), server.getMinNum(), server.getMaxNum());
			bigPool.put(i, smallPool);
			i++;
		}
	}

	protected static void initOldPool() {
		String hostString = Configuration.getString("server.host");
		String portString = Configuration.getString("server.port");
		String maxnumString = Configuration.getString("server.maxnum");
		String minnumString = Configuration.getString("server.minnum");
		String servernameString = Configuration.getString("server.servername");
		// Entry i of each split array describes server i. For example, host "a:b" with port
		// "9000:9001" gives two pools.
		String[] hosts = hostString.split(":");
		String[] ports = portString.split(":");
		String[] maxnums = maxnumString.split(":");
		String[] minnums = minnumString.split(":");
		String[] servernames = servernameString.split(":");
		// The four checks together force all five counts to be equal. The first mismatch found is
		// logged and no pools are built; only the ports/maxnums mismatch also exits the JVM.
		if (hosts.length != ports.length)
			logger.error("asclient.xml配置错误：server.host=" + hostString + " server.port=" + portString + ",冒号分隔个数不配置.无法正常工作。");
		else if (maxnums.length != minnums.length)
			logger.error("asclient.xml配置错误：server.maxnum=" + maxnumString + " server.minnum=" + minnumString + ",冒号分隔个数不配置.无法正常工作。");
		else if (ports.length != maxnums.length) {
			logger.error("asclient.xml配置错误：server.host=" + hostString + " server.maxnum=" + maxnumString + ",冒号分隔个数不配置.无法正常工作。");
			System.exit(0);
		} else if (servernames.length != hosts.length) {
			logger.error("asclient.xml配置错误：server.host=" + hostString + " server.servername=" + servernameString + ",冒号分隔个数不配置.无法正常工作。");
		} else {
			init(servernames, hosts, ports, minnums, maxnums);
		}
	}

	protected static void init(String[] servernames, String[] hosts, String[] ports, String[] minnums, String[] maxnums) {
		for (int i = 0; i < hosts.length; i++) {
			// Each numeric field is parsed with Util.strToInt.
			ClientPool smallPool = new ClientPool(servernames[i], hosts[i], Util.strToInt(ports[i]), Util.strToInt(minnums[i]),
					Util.strToInt(maxnums[i]));
			bigPool.put(i, smallPool);
		}
	}

	public static ASClient2 getConnection() {
		Random rd = new Random();
		int num = getSmallPoolNum();
		if (num < 1) {
			return null;
		}
		// For example, with 3 pools and seak 2, the pools are checked in the order 2, 0, 1, and
		// the first one with an unused client is used.
		int seak = rd.nextInt(num);

		for (int i = 0; i < num; i++) {
			if (getSmallPoolUnsedSocketListSize((seak + i) % num) > 0) {
				return getConnection((seak + i) % num);
			}
		}
		// When no pool has a free client, the random one is asked anyway; it may grow or return
		// null.
		return getConnection(seak);
	}

	protected static ClientPool getSmallPool(int i) {
		return bigPool.get(i);
	}

	/**
	 * Throws NullPointerException if no pool is stored under i.
	 */
	protected static ASClient2 getConnection(int i) {
		ClientPool smallPool = bigPool.get(i);
		ASClient2 client = smallPool.getConnection();
		return client;
	}

	public static int getSmallPoolNum() {
		return bigPool.size();
	}

	protected static int getSmallPoolSize(int i) {
		return bigPool.get(i).getCurrentPoolSize();
	}

	protected static String getSmallPoolHost(int i) {
		return bigPool.get(i).getHost();
	}

	protected static int getSmallPoolPort(int i) {
		return bigPool.get(i).getPort();
	}

	protected static int getSmallPoolUsedSocketListSize(int i) {
		return bigPool.get(i).getUsedSocketList().size();
	}

	protected static int getSmallPoolUnsedSocketListSize(int i) {
		return bigPool.get(i).getUnsedSocketList().size();
	}

	protected static int getMinPoolSize(int i) {
		return bigPool.get(i).getMinPoolSize();
	}

	protected static int getMaxPoolSize(int i) {
		return bigPool.get(i).getMaxPoolSize();
	}

	protected static int getCurrentPoolSize(int i) {
		return bigPool.get(i).getCurrentPoolSize();
	}

	/**
	 * Locks the ClientPoolManager class, and the pool's own getMaxClientID also locks that pool.
	 */
	protected static synchronized Long getMaxClientID(int i) {
		return bigPool.get(i).getMaxClientID();
	}
}
