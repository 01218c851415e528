/*
 * Keeps one shared client connection to a server picked at random from a host list, plus the
 * queues that carry requests out and responses back. getInstance chooses a host and returns the
 * single instance, and connect opens the socket, passes it to the shared SocketPoster and sets
 * validSocket. startTask, stopTask and resumeTask start, interrupt and recreate the three worker
 * threads, toggling isAvailableTask. Requests wait in a blocking queue, responses are stored by
 * sequence id in a map guarded by synchronized methods, and the stamp and re-push calls run only
 * while online, with a user id and a valid socket.
 */
package com.eltalor.client;

import com.eltalor.client.util.CJLog;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class ServerInfo {

    /**
     * Unbounded blocking queue, so adding never blocks and getRequest waits until an entry
     * arrives.
     */
    public LinkedBlockingQueue<ASClientRequest> requestQueue = new LinkedBlockingQueue<ASClientRequest>();
    /**
     * A plain HashMap and not a queue: it is only reached through the synchronized methods below,
     * apart from size() in the log lines and direct access to this public field.
     */
    public Map<Integer, ASClientResponse> responseQueue = new HashMap<Integer, ASClientResponse>();
    private LinkedBlockingQueue<ASClientResponse> pushQueue = new LinkedBlockingQueue<ASClientResponse>();
    public Socket socket = null;

    /**
     * Matched to hosts by position: getRandomHosts uses one index for both lists.
     */
    public static String hostnames = "服务器01,服务器02";
    public static String hostname = "服务器01";
    /**
     * Set only by connect and disConnect; disConnect and the bind and re-push methods check it
     * first.
     */
    public static boolean validSocket = false;
    // 可以使用多个服务器，随机选择
    public static String hosts = "203.0.113.10,203.0.113.11";
    public static String host = "203.0.113.10";
    public static int port = 10010;
    public static SocketPoster socketPoster = new SocketPoster();

    private static ServerInfo serverInfo;

    /**
     * Shared by every instance: true after startTask or resumeTask, false after stopTask.
     */
    protected static boolean isAvailableTask = true;

    private ServerInfo() {
    }

    /**
     * A new random host is chosen on every call, even when the instance already exists, so the
     * next connect() may reach a different server.
     */
    public static ServerInfo getInstance() {
        String[] hostsis = hosts.split(",");
        host = getRandomHosts(hostsis);
        if (serverInfo == null) {
            serverInfo = new ServerInfo();
        }
        return serverInfo;
    }

    public static String getRandomHosts(String[] hosts) {
        // Math.random() is below 1, so the index is in 0..length-1; with two hosts, 0.73 gives
        // 1.46, cast to 1, the second host.
        int index = (int) (Math.random() * hosts.length);
        String rand = hosts[index];
        // Side effect: keeps the static display name aligned with the chosen host.
        hostname = hostnames.split(",")[index];
        return rand;
    }

    /**
     * Overwrites the static host and port, so a later reconnection() uses these values rather than
     * a random pick.
     */
    public boolean connect(String host, int port) {
        ServerInfo.host = host;
        ServerInfo.port = port;
        if (ClientServer.isOnline()) {
            return connect();
        }
        return false;
    }

    public static int seq = 0;
    SendRequestThread requestThread = new SendRequestThread();
    GetResponseThread responseThread = new GetResponseThread();
    SendHeartBeatThread heartBeatThread = new SendHeartBeatThread();

    public boolean connect() {
        // Random session number 0..999, used only to tell connections apart in the logs.
        seq = (int) (Math.random() * 1000);
        CallBack callBack = ClientServer.getCallBack();
        int userId = callBack == null ? -1 : callBack.getUserId();// 用户ID，用以确定用户，无用户默认为-1
        try {
            // Any failure here, such as an unknown host or a refused connection, ends in the
            // catch: validSocket becomes false and the method returns false.
            socket = new Socket(host, port);
            socket.setSoTimeout(ClientServer.SOCKET_TIME_OUT);
            socketPoster.setSocket(socket);
            CJLog.print(" == 创建连接成功 == ip[" + host + "] port[" + port + "] uId=" + userId + " session=" + seq + " socketID=" + socket);
            validSocket = true;
            return true;
        } catch (Exception e) {
            CJLog.print(" == 创建连接失败 == ip[" + host + "] port[" + port + "] uId=" + userId + " session=" + seq);
            validSocket = false;
            return false;
        }
    }

    /**
     * Does nothing and returns false unless a socket is marked valid; validSocket stays true if
     * closing throws.
     */
    private static boolean disConnect() {
        if (validSocket) {
            try {
                CJLog.print("关闭前socketId=" + serverInfo.socket);
                socketPoster.closeSocket();
                CallBack callBack = ClientServer.getCallBack();
                int userId = callBack == null ? -1 : callBack.getUserId();// 用户ID，用以确定用户，无用户默认为-1
                CJLog.print(" == 关  闭连接 == ip[" + host + "] port[" + port + "] uId=" + userId + " session=" + seq);
                validSocket = false;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                CJLog.print(" == 关闭连接失败 == ip[" + host + "] port[" + port + "]");
                return false;
            }
        } else {
            return false;
        }
    }

    public void addRequest(ASClientRequest request) {
        this.requestQueue.add(request);
    }

    public void removeRequest(ASClientRequest request) {
        this.requestQueue.remove(request);
    }

    /**
     * Blocks until a request is queued; if the thread is interrupted while waiting, it returns
     * null, so callers must accept null.
     */
    public ASClientRequest getRequest() {
        ASClientRequest request = null;
        try {
            request = requestQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return request;
    }

    public synchronized void addResponse(ASClientResponse response) {
        // A second response with the same sequence id replaces the first.
        this.responseQueue.put(response.getSequenceId(), response);
    }

    public synchronized ASClientResponse getResponseById(int sequence_id) {
        return this.responseQueue.get(sequence_id);
    }

    public synchronized void removeResponseById(int sequenceId) {
        responseQueue.remove(sequenceId);
    }

    /**
     * Drops responses whose id is at or below sequenceId - 50. For sequenceId 120, ids up to 70
     * go, wherever they fall in the set's iteration order.
     */
    public synchronized void removeResponseLowerId(int sequenceId) {
        // Ids are gathered first and removed afterwards, because removing from the map while
        // iterating its key set would throw ConcurrentModificationException; the array is sized to
        // the key count, so j cannot run past it.
        int[] invalid = new int[responseQueue.keySet().size()];
        int j = 0;
        for (int i : responseQueue.keySet()) {
            if (i > sequenceId - 50) {
                continue;
            }
            invalid[j++] = i;
        }
        for (int k = 0; k < j; k++) {
            responseQueue.remove(invalid[k]);
        }
    }

    private void addPush(ASClientResponse response) {
        this.pushQueue.add(response);
    }

    private void removePush(ASClientResponse response) {
        this.pushQueue.remove(response);
    }

    /**
     * Starts the thread objects made at construction; Thread.start on an already started thread
     * throws IllegalThreadStateException, so a second start must go through resumeTask.
     */
    public void startTask() {
        this.requestThread.start();
        this.responseThread.start();
        this.heartBeatThread.start();
        isAvailableTask = true;
    }

    /**
     * Fresh thread objects are needed because a stopped Thread cannot be started again. Both
     * branches leave the flag true, so the result is true.
     */
    public boolean resumeTask() {
        CallBack callBack = ClientServer.getCallBack();
        int userId = callBack == null ? -1 : callBack.getUserId();// 用户ID，用以确定用户，无用户默认为-1
        if (!isAvailableTask) {// 线程已停用时重新创建并启动
            requestThread = new SendRequestThread();
            responseThread = new GetResponseThread();
            heartBeatThread = new SendHeartBeatThread();
            // Set before the start: a worker that still saw false would return at once.
            isAvailableTask = true;
            this.requestThread.start();
            this.responseThread.start();
            this.heartBeatThread.start();
        }
        CJLog.print(" == 启用所有短信线程 == id[" + userId + "]");
        return isAvailableTask;
    }

    /**
     * The flag is false once this method ends, so the returned value is false in both branches.
     */
    public boolean stopTask() {
        CallBack callBack = ClientServer.getCallBack();
        int userId = callBack == null ? -1 : callBack.getUserId();// 用户ID，用以确定用户，无用户默认为-1
        int stampId = callBack == null ? -1 : callBack.getStampId();
        if (isAvailableTask) {
            // Cleared first, so each interrupted worker returns at its next check.
            isAvailableTask = false;
            requestThread.interrupt();
            responseThread.interrupt();
            heartBeatThread.interrupt();
        }
        CJLog.print(" == 停用所有短信线程 == id[" + userId + "] stamp[" + stampId + "]");
        return isAvailableTask;
    }

    /**
     * pushQueue is not cleared here.
     */
    public synchronized void clear() {
        this.requestQueue.clear();
        this.responseQueue.clear();
    }

    /**
     * disConnect's result is ignored. If online, connect()'s result is returned without the wait
     * message; if offline or an exception occurs, the wait message is logged and false is
     * returned.
     */
    public boolean reconnection() {
        try {
            disConnect();
            if (ClientServer.isOnline()) {
                return this.connect();
            }
        } catch (Exception e) {
        }
        CJLog.print(" == 等待下次重连 == ");
        return false;
    }

    protected boolean bindStamp() {
        CallBack callBack = ClientServer.getCallBack();
        int userId = callBack == null ? -1 : callBack.getUserId();// 用户ID，用以确定用户，无用户默认为-1
        int stampId = callBack == null ? -1 : callBack.getStampId();
        // userId > -1 also implies a callback exists, since a missing callback gives -1.
        if (ClientServer.isOnline() && userId > -1 && validSocket) {
            ASClient client = new ASClient();
            client.bindStamp(stampId, 1);// 0表示解绑,1表示绑定
            CJLog.print(" == 重新绑定stamp == userId[" + userId + "] stampId[" + stampId + "]");
            return true;
        } else {
            CJLog.print(" == 重新绑定stamp失败 == userId[" + userId + "] stampId[" + stampId + "]");
            return false;
        }
    }

    public static boolean unBindStamp() {
        CallBack callBack = ClientServer.getCallBack();
        int userId = callBack == null ? -1 : callBack.getUserId();// 用户ID，用以确定用户，无用户默认为-1
        int stampId = callBack == null ? -1 : callBack.getStampId();
        if (ClientServer.isOnline() && userId > -1 && validSocket) {
            ASClient client = new ASClient();
            client.bindStamp(stampId, 0);// 0表示解绑,1表示绑定
            // Only the unbind path calls freePack after bindStamp.
            client.freePack();
            CJLog.print(" == 退出绑定stamp == userId[" + userId + "] stampId[" + stampId + "]");
            return true;
        } else {
            CJLog.print(" == 退出绑定stamp失败 == userId[" + userId + "] stampId[" + stampId + "]");
            return false;
        }
    }

    /**
     * Any exception from the call is swallowed and ends in the failure log and false.
     */
    protected boolean bindUserStamp() {
        CallBack callBack = ClientServer.getCallBack();
        int userId = callBack == null ? -1 : callBack.getUserId();// 用户ID，用以确定用户，无用户默认为-1
        int stampId = callBack == null ? -1 : callBack.getStampId();
        try {
            if (ClientServer.isOnline() && userId > -1 && validSocket) {
                ASClient client = new ASClient();
                client.bindUserStamp(userId, stampId);
                CJLog.print(" == 重新绑定user_stamp == userId[" + userId + "] stampId[" + stampId + "]");
                return true;
            }
        } catch (Exception e) {
        }
        CJLog.print(" == 绑定user_stamp失败 == userId[" + userId + "] stampId[" + stampId + "]");
        return false;
    }

    protected boolean rePush() {
        return rePush(null);
    }

    /**
     * An empty or null maxMsgId is replaced by the callback's value, or "-1" without a callback;
     * in that case userId is -1 and the request is not sent.
     */
    protected boolean rePush(String maxMsgId) {
        CallBack callBack = ClientServer.getCallBack();
        int userId = callBack == null ? -1 : callBack.getUserId();// 用户ID，用以确定用户，无用户默认为-1
        int stampId = callBack == null ? -1 : callBack.getStampId();
        if (maxMsgId == null || maxMsgId.equals("")) {
            maxMsgId = callBack == null ? "-1" : callBack.getMaxMsgId();
        }
        boolean isServer = callBack == null ? false : callBack.isServer();
        try {
            // Also requires the callback to report isServer(). When a condition fails, false is
            // returned without a log line; only an exception logs the failure.
            if (isServer && ClientServer.isOnline() && userId > -1 && validSocket) {
                ASClient client = new ASClient();
                client.rePush(userId, maxMsgId);
                CJLog.print(" == 请求补推 == userId[" + userId + "] i_maxSerial[" + maxMsgId + "]");
                return true;
            }
        } catch (Exception e) {
            CJLog.print(" == 申请补推失败 == userId[" + userId + "] i_maxSerial[" + maxMsgId + "]");
            return false;
        }
        return false;
    }

    /**
     * Log line for one response, including both queue sizes and the response's error fields and
     * buffer.
     */
    public void println(ASClientResponse response) {
        CallBack callBack = ClientServer.getCallBack();
        int userId = callBack == null ? -1 : callBack.getUserId();
        CJLog.print("应答包： userId=" + userId + " sessionId=" + seq + " pkgType=" + response.getpacketType() + " reqQueueSize=" + requestQueue.size()
                + " rspQueueSize=" + responseQueue.size() + " sequenceId=" + response.getSequenceId() + " funNo=" + response.getFuncNo() + "  eno:"
                + response.getErrorNo() + " msg:" + response.getErrorMsg() + " datas:" + response.getBuffer());
    }

    /**
     * Log line for one request; the first size printed is the request queue, the second the
     * response map.
     */
    public void println(ASClientRequest request) {
        CallBack callBack = ClientServer.getCallBack();
        int userId = callBack == null ? -1 : callBack.getUserId();
        CJLog.print("请求包： userId=" + userId + " appType" + request.getApptype() + " sessionId=" + seq + " pkgType=" + request.getpacketType()
                + " rspQueueSize=" + requestQueue.size() + " rspQueueSize=" + responseQueue.size() + " sequenceId=" + request.getSequenceId()
                + " funNo=" + request.getFuncNo());
    }

}
