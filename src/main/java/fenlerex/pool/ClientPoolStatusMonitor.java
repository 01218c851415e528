/*
 * Serves a small HTTP status page about the client pools and the JVM on a local port. The outer
 * thread binds a server socket in run and hands each accepted connection to its own
 * BigPoolMonitorThread. That thread reads only the request line and pulls the path out of it. Only
 * a GET for /status (any letter case) gets an answer: an HTML page built from static
 * ClientPoolManager accessors and Runtime figures, sent behind minimal HTTP headers in GBK. Every
 * other request gets no reply, and its socket is closed.
 */
package fenlerex.pool;

import fenlerex.ASClient2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * @Description:ClientPool状态监控类;线程启动端口设置,单独监控线程;针对bigpool状态监控
 */
public class ClientPoolStatusMonitor extends Thread{

	private static Logger logger = Logger.getLogger(ClientPoolStatusMonitor.class);
	
	/**
	 * Set only by the constructor. Any value below 1 is replaced by 9000, so run never binds port
	 * 0.
	 */
	private int port = 0;
	/**
	 * Created in run rather than the constructor, so the bind happens on the monitor thread and a
	 * failed bind only ends that thread.
	 */
	private ServerSocket svrSocket = null;
	
	public ClientPoolStatusMonitor(int port){
		// For example, 0 or -5 becomes 9000, while 8080 is kept as given.
		if(port<1){
			port = 9000;
		}
		this.port = port;
	}
	
	@Override
	public void run() {
		try {
			svrSocket = new ServerSocket(port);
			// Each loop pass blocks in accept and starts a new handler thread, so a slow client
			// never holds up the next accept.
			while(true){
				Socket clientSocket = svrSocket.accept();											
				new BigPoolMonitorThread(clientSocket).start();
			}
		} catch (Exception ex) {
			// Reached when the bind fails or accept throws. The loop and the thread then end after
			// this one log line, and the port is not retried.
			logger.error("监控端口"+port+"被占用："+ex.getMessage());
		}
	}
	
	/**
	 * @Description:线程类,用于处理每个单独的监控请求
	 */
	public class BigPoolMonitorThread extends Thread {

		private Socket clientSocket;

		public BigPoolMonitorThread(Socket socket) {
			clientSocket = socket;
		}		

		@Override
		public void run() {
			BufferedReader bis = null;
			PrintWriter out = null;
			try {
				bis = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
				// Autoflush is on and the encoding is GBK, matching the charset that printHTML
				// declares in its Content-Type header.
				out = new PrintWriter(new OutputStreamWriter(clientSocket.getOutputStream(), "GBK"), true);
				// Only the HTTP request line is read. Headers and any body are left unread before
				// the socket is closed.
				String line = bis.readLine();								
				String url = getURL(line);
				// Any other path, or a request that is not a GET (getURL returns ""), falls
				// through with nothing written.
				if ("/status".equalsIgnoreCase(url)) {
					// 状态监控
					showServerStatus(out);
				}
			} catch (Exception ex) {
				ClientPoolStatusMonitor.logger.error("", ex);
			}finally{
				// Each resource is closed separately if it was created. An exception from any
				// close is swallowed, so the handler thread always ends quietly.
				try {
					if(bis!=null){
						bis.close();
					}
					if(out != null){
						out.close();
					}
					if(clientSocket != null){
						clientSocket.close();
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}

		/**
		 * @Description:根据get请求获取url正式数据
		 * @Parm:
		 * 		<line> get请求
		 * @return:解析后得到的url
		 */
		private String getURL(String line) {
			// Any request line not starting with GET yields an empty path, which the /status check
			// in run rejects.
			if (!line.startsWith("GET")) {
				return "";
			}
			// Drops the four characters "GET ". For example, "GET /status HTTP/1.1" becomes
			// "/status HTTP/1.1".
			line = line.substring(4);
			int pos = line.indexOf(" ");
			// Cuts at the first space, so the example gives "/status". A line with no space after
			// the path keeps the whole remainder.
			if (pos > 0) {
				line = line.substring(0, pos);
			}
			return line;
		}

		/**
		 * @Description:得到连接池状态并生成HTML页面
		 * @Parm:
		 * 		<out> 用于向网络输出流写出HTML代码
		 */
		private void showServerStatus(PrintWriter out) {
			// A local formatter per request, so handler threads never share one SimpleDateFormat
			// instance.
			SimpleDateFormat spdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			StringBuffer sb = new StringBuffer();
			sb.append("<html>\n");
			sb.append("<head>\n");
			sb.append("  <meta http-equiv='Content-Language' content='zh-cn'>\n");
			sb.append("  <meta http-equiv='Content-Type' content='text/html; charset=gb2312'>\n");
			sb.append("  <title>状态监控</title>\n");
			sb.append("</head>\n");
			sb.append("<body>\n");
			sb.append("  <br>\n");
			sb.append("  <br>\n");
			sb.append("  <br>\n");
			Runtime rt = Runtime.getRuntime();
			sb.append("  <table width='465'  align='center' cellpadding='2' cellspacing='1' bgcolor='#969696' height='66'>\n");
			sb.append("    <tr bgcolor='#ffffff'>\n");
			sb.append("      <td width='121'>总内存数:</td>\n");
			// Runtime reports bytes, and integer division by 1024*1024 truncates to whole
			// megabytes. For example, 268435456 bytes shows as 256M and 1048575 bytes as 0M.
			sb.append("      <td width='103'>" + (int) (rt.totalMemory() / (1024 * 1024))
					+ "M</td>\n");			
			sb.append("      <td width='133'>可用最大内存数：</td>\n");
			sb.append("      <td width='87'>" + (int) (rt.maxMemory() / (1024 * 1024))
					+ "M</td>\n");
			sb.append("    </tr>\n");
			sb.append("    <tr bgcolor='#ffffff'>\n");
			sb.append("      <td width='121'>空闲内存数:</td>\n");
			sb.append("      <td width='103'>" + (int) (rt.freeMemory() / (1024 * 1024))
					+ "M</td>\n");			
			sb.append("      <td width='133'>处理器个数：</td>\n");
			sb.append("      <td width='87'>" + rt.availableProcessors()
					+ "</td>\n");
			sb.append("    </tr>\n");
			sb.append("  </table>\n");
			sb.append("  <br>\n");
			sb.append("  <br>\n");
			// 基本信息
			sb.append("  <table width='465'  align='center' cellpadding='2' cellspacing='1' bgcolor='#969696' height='66'>\n");
			sb.append("    <tr bgcolor='#ffffff'>\n");
			sb.append("      <td width='121'>连接池数量:</td>\n");
			sb.append("      <td width='103'>" + ClientPoolManager.getSmallPoolNum()
					+ "</td>\n");
			sb.append("    </tr>\n");
			sb.append("  </table>\n");
			// 主机状态基本信息	
			for (int i = 0; i < ClientPoolManager.getSmallPoolNum(); i++) {
				String spstatus = "";
				// The status text comes from isServerCanConnect on each pool. Both states are
				// drawn in red and differ only in wording.
				if (ClientPoolManager.getSmallPool(i).isServerCanConnect()) {
					spstatus = "<font color='red'>主机正常</font>";
				} else {
					spstatus = "<font color='red'>主机异常!请检查!</font>";
				}
				sb.append("  <br>\n");
				sb.append("  <table width='465'  align='center' cellpadding='2' cellspacing='1' bgcolor='#969696' height='66'>\n");				
				sb.append("    <tr height='29' bgcolor='#ffffff'>\n");
				sb.append("      <td width='121'>连接池IP:</td>\n");
				sb.append("      <td width='103'>"
						+ ClientPoolManager.getSmallPoolHost(i) + "</td>\n");
				sb.append("      <td width='133'>连接池端口：</td>\n");
				sb.append("      <td width='87'>"
						+ ClientPoolManager.getSmallPoolPort(i) + "</td>\n");
				sb.append("    </tr>\n");
				sb.append("    <tr height='29' bgcolor='#ffffff'>\n");
				sb.append("      <td width='121'>最小连接数:</td>\n");
				sb.append("      <td width='103'>"
						+ ClientPoolManager.getMinPoolSize(i) + "</td>\n");
				sb.append("      <td width='133'>最大连接数：</td>\n");
				sb.append("      <td width='87'>"
						+ ClientPoolManager.getMaxPoolSize(i) + "</td>\n");
				sb.append("    </tr>\n");		
				sb.append("    <tr height='29' bgcolor='#ffffff'>\n");
				sb.append("      <td width='121'>当前连接数:</td>\n");
				sb.append("      <td width='103'>"
						+ ClientPoolManager.getCurrentPoolSize(i) + "</td>\n");
				sb.append("      <td width='133'>最大ID：</td>\n");
				sb.append("      <td width='87'>"
						+ ClientPoolManager.getMaxClientID(i) + "</td>\n");
				sb.append("    </tr>\n");
				sb.append("    <tr height='29' bgcolor='#ffffff'>\n");
				sb.append("      <td width='121'>已使用连接数:</td>\n");
				sb.append("      <td width='103'>"
						+ ClientPoolManager.getSmallPoolUsedSocketListSize(i) + "</td>\n");
				sb.append("      <td width='133'>未使用连接数：</td>\n");
				sb.append("      <td width='87'>"
						+ ClientPoolManager.getSmallPoolUnsedSocketListSize(i) + "</td>\n");
				sb.append("    </tr>\n");
				
				sb.append("    <tr height='29' bgcolor='#ffffff'>\n");
				sb.append("      <td width='121'>当前连接池状态:</td>\n");
				sb.append("      <td width='103'>" + spstatus + "</td>\n");
				sb.append("      <td width='133'>检测时间：</td>\n");
				// The time shown is when the page was built, not when the pool last checked its
				// server.
				sb.append("      <td width='87'>" + spdf.format(new Date())
						+ "</td>\n");
				sb.append("    </tr>\n");
								
				sb.append("  </table>\n");
			}
			sb.append("  <br>\n");
			sb.append("  <br>\n");
			for (int i = 0; i < ClientPoolManager.getSmallPoolNum(); i++) {
				// Holds the pool's getSyncObj lock for the whole listing, so the size checks and
				// get(j) calls see the idle and used lists in one consistent state.
				synchronized(ClientPoolManager.getSmallPool(i).getSyncObj()){
					sb.append("  <br>\n");
					sb.append("<table width='800'  align='center' cellpadding='2' cellspacing='1' bgcolor='#969696' height='66'>\n");
					sb.append("    <tr height='29' bgcolor='#ffffff'>\n");
					sb.append("    <td width='100' align='center'>IP地址</td>\n");
					sb.append("    <td width='100' align='center'>端口</td>\n");
					sb.append("    <td width='100' align='center'>ID</td>\n");
					sb.append("    <td width='100' align='center'>首次访问时间</td>\n");
					sb.append("    <td width='100' align='center'>最后访问时间</td>\n");
					sb.append("    <td width='100' align='center'>连接时间(秒)</td>\n");
					sb.append("    <td width='100' align='center'>总访问次数</td>\n");
					sb.append("    <td width='100' align='center'>状态</td>\n");
					sb.append("    \t\t\t</tr>\n");
					// 未使用连接池
					for (int j = 0; j < ClientPoolManager.getSmallPool(i).getUnsedSocketList().size(); j++) {
						ASClient2 client = ClientPoolManager.getSmallPool(
								i).getUnsedSocketList().get(j);
						String host = client.getHost();
						int port = client.getPort();
						Long clientID = client.getClientID();	
						long connTime = client.getConnectedTime();
						long lastAccessTime = client.getHandedOutSince();
						long count = client.getHandedOutCount();	
						sb.append("      <tr height='29' bgcolor='#ffffff'>\n");
						sb.append("    <td width='100' align='center'>" + host
								+ "</td>\n");
						sb.append("    <td width='100' align='center'>" + port
								+ "</td>\n");
						sb.append("    <td width='100' align='center'>" + clientID
								+ "</td>\n");
						sb.append("    <td width='100' align='center'>" + spdf.format(new Date(connTime))
								+ "</td>\n");
						sb.append("    <td width='100' align='center'>" + spdf.format(new Date(lastAccessTime))
								+ "</td>\n");
						// Idle clients are not in use, so their in-use seconds are shown as a
						// fixed 0.
						sb.append("    <td width='100' align='center'>0</td>\n");
						sb.append("    <td width='100' align='center'>" + count
								+ "</td>\n");
						sb.append("    <td width='100' align='center'>未使用</td>\n");
						sb.append("    \t\t\t</tr>\n");
					}
					// 使用连接池
					for (int j = 0; j < ClientPoolManager.getSmallPool(i).getUsedSocketList().size(); j++) {
						ASClient2 client = ClientPoolManager.getSmallPool(
								i).getUsedSocketList().get(j);
						String host = client.getHost();
						int port = client.getPort();
						Long clientID = client.getClientID();	
						long connTime = client.getConnectedTime();
						long lastAccessTime = client.getHandedOutSince();
						long count = client.getHandedOutCount();
						sb.append("<tr height='29' bgcolor='#ffffff'>\n");
						sb.append("    <td width='100' align='center'>" + host
								+ "</td>\n");
						sb.append("    <td width='100' align='center'>" + port
								+ "</td>\n");
						
						sb.append("    <td width='100' align='center'>" + clientID
								+ "</td>\n");
						sb.append("    <td width='100' align='center'>" + spdf.format(new Date(connTime))
								+ "</td>\n");
						sb.append("    <td width='100' align='center'>" + spdf.format(new Date(lastAccessTime))
								+ "</td>\n");
						// Seconds since the client was handed out, as a double. For example,
						// handed out 2500 ms ago shows 2.5.
						sb.append("    <td width='100' align='center'>" + (System.currentTimeMillis()-lastAccessTime)*1.0/1000.0
								+ "</td>\n");
						sb.append("    <td width='100' align='center'>" + count
								+ "</td>\n");
						sb.append("    <td width='100' align='center'>已使用</td>\n");
						sb.append("</tr>\n");
					}
					sb.append("</table>\n");
				}
			}
			sb.append("  <br>\n");
			sb.append("  <br>\n");
			sb.append("</body>\n");
			sb.append("</html>");
			printHTML(out, sb.toString());
		}

		private void printHTML(PrintWriter out, String html) {
			// A minimal response: status line, Server and Content-Type headers, then the CRLF
			// blank line at 294 that separates headers from the HTML body.
			out.print("HTTP/1.1 200 OK\r\n");
			out.print("Server: Think AppServer\r\n");
			out.print("Content-Type: text/html; charset=GBK\r\n");
			out.print("\r\n");
			out.print(html);
			out.flush();
		}
	}
}
