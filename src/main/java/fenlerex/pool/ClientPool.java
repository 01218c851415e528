/*
 * Keeps a pool of ASClient2 connections to one server. The clients sit in an unused list and a
 * used list, and compound steps across the two lists lock syncObj. The constructor fills the
 * unused list up to minPoolSize, then starts ClientPoolThread, ClientPoolFreeThread and
 * ClientPoolBusyThread. getConnection moves a client from the unused list to the used list and,
 * when none is free, first grows the pool toward maxPoolSize. createASClient links each new client
 * back to this pool through setSmallpool. shutdown and removeAllASClient close every client and
 * empty both lists.
 */
package fenlerex.pool;

import fenlerex.ASClient2;

import java.net.Socket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class ClientPool {
	private static Logger logger = Logger.getLogger(ClientPool.class);
	/**
	 * Starts at -1, so the first client created gets ID 0.
	 */
	private Long maxClientID = -1L;
	private String host = "127.0.0.1";
	private int port = 9000;
	private String servername = "";
	private int minPoolSize = 1;
	private int maxPoolSize = 1;
	private List<ASClient2> usedSocketList = Collections.synchronizedList(new LinkedList());

	private List<ASClient2> unUsedSocketList = Collections.synchronizedList(new LinkedList());
	/**
	 * Public, so the checker threads lock the same monitor as getConnection.
	 */
	public Object syncObj = new Object();

	public ClientPool(String servername, String host, int port, int minPoolSize, int maxPoolSize) {
		this.servername = servername;
		this.host = host;
		this.port = port;
		this.minPoolSize = minPoolSize;
		this.maxPoolSize = maxPoolSize;
		initPool();
		// The threads start at the end of the constructor, after initPool has filled the unused
		// list.
		new ClientPoolThread(this).start();
		new ClientPoolFreeThread(this).start();
		new ClientPoolBusyThread(this).start();
	}

	public void initPool() {
		try {
			for (int i = 0; i < this.minPoolSize; i++) {
				ASClient2 client = createASClient(this.servername, this.host, this.port);
				// A client that fails to connect is skipped, so the pool can start with fewer than
				// minPoolSize clients.
				if (client != null)
					this.unUsedSocketList.add(client);
			}
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	public ASClient2 getConnection() {
		synchronized (this.syncObj) {
			if (this.unUsedSocketList.size() == 0) {
				int currentPoolSize = this.unUsedSocketList.size() + this.usedSocketList.size();
				// Growth happens only when no client is free. For example, with max 5, 2 used and
				// 0 unused, it tries to create 3 clients and keeps those that pass isNormal.
				for (int i = 0; i < this.maxPoolSize - currentPoolSize; i++) {
					ASClient2 client = createASClient(this.servername, this.host, this.port);
					if (client != null)
						this.unUsedSocketList.add(client);
				}
			}
			if (this.unUsedSocketList.size() > 0) {
				// Takes the client at the head of the list, marks it handed out, then records it
				// as used.
				ASClient2 client = this.unUsedSocketList.remove(0);
				client.setHandedOut(true);
				this.usedSocketList.add(client);
				return client;
			}
			logger.debug("连接池中，无空闲的链接");
			// null when growth also produced nothing, for example when all maxPoolSize clients are
			// in use.
			return null;
		}
	}

	public int getCurrentPoolSize() {
		synchronized (this.syncObj) {
			return this.unUsedSocketList.size() + this.usedSocketList.size();
		}
	}

	/**
	 * Takes the client out of the unused list only, then frees its pack and disconnects it.
	 */
	public void removeConnectionFromUnsedSocketList(ASClient2 client) {
		synchronized (this.syncObj) {
			this.unUsedSocketList.remove(client);
			client.freePack();
			client.disConnect();
		}
	}

	public void shutdown() {
		synchronized (this.syncObj) {
			for (ASClient2 client : this.unUsedSocketList)
				client.close();
			for (ASClient2 client : this.usedSocketList)
				client.close();
			this.unUsedSocketList.clear();
			this.usedSocketList.clear();
		}
	}

	public List<ASClient2> getUnsedSocketList() {
		return this.unUsedSocketList;
	}

	public List<ASClient2> getUsedSocketList() {
		return this.usedSocketList;
	}

	public Object getSyncObj() {
		return this.syncObj;
	}

	/**
	 * Locks this object, not syncObj. The ID is taken before the health check, so a failed client
	 * still uses up an ID.
	 */
	public synchronized ASClient2 createASClient(String serverName, String host, int port) {
		this.maxClientID = this.maxClientID + 1L;
		ASClient2 client = new ASClient2(host, port, getMaxClientID(), serverName);
		if (isNormal(client)) {
			client.setSmallpool(this);
			logger.info("创建连接成功[" + client.getHost() + ":" + client.getPort() + "]" + " servername=" + serverName
					+ " clientId=" + client.getClientID());
			return client;
		}
		logger.info("创建连接失败[" + client.getHost() + ":" + client.getPort() + "]" + " servername=" + serverName
				+ " clientId=" + client.getClientID());
		return null;
	}

	/**
	 * A client counts as usable only if it did not fail to connect or pass its certificate check,
	 * and a heartbeat round trip succeeds.
	 */
	public boolean isNormal(ASClient2 client) {
		if (client != null) {
			return client.status != -1 && client.sendHeartBeat();
		}
		return false;
	}

	public int getMaxPoolSize() {
		return this.maxPoolSize;
	}

	public int getMinPoolSize() {
		return this.minPoolSize;
	}

	public String getHost() {
		return this.host;
	}

	public int getPort() {
		return this.port;
	}

	public synchronized long getMaxClientID() {
		return this.maxClientID;
	}

	/**
	 * Unlike shutdown, closes clients from array snapshots of the lists, and it wakes any threads
	 * waiting on syncObj.
	 */
	public void removeAllASClient() {
		synchronized (this.syncObj) {
			Object[] unsedSocketArray = this.unUsedSocketList.toArray();
			Object[] usedSocketArray = this.usedSocketList.toArray();
			for (int i = 0; i < unsedSocketArray.length; i++) {
				ASClient2 client = (ASClient2) unsedSocketArray[i];
				client.close();
			}
			for (int i = 0; i < usedSocketArray.length; i++) {
				ASClient2 client = (ASClient2) usedSocketArray[i];
				client.close();
			}
			this.unUsedSocketList.clear();
			this.usedSocketList.clear();
			this.syncObj.notifyAll();
		}
	}

	/**
	 * Opens and immediately closes a plain TCP socket to host:port; returns true only if the
	 * connection succeeded.
	 */
	public boolean isServerCanConnect() {
		Socket socket = null;
		try {
			socket = new Socket(this.host, this.port);
		} catch (Exception e) {
			return false;
		} finally {
			if (socket != null)
				try {
					socket.close();
				} catch (Exception ex) {
				}
		}
		return true;
	}

	public String getServername() {
		return this.servername;
	}

	public void setServername(String servername) {
		this.servername = servername;
	}
}
