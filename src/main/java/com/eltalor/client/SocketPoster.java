package com.eltalor.client;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes requests as CJ frames and reads replies from the shared connection or from a socket the
 * caller gives. All numbers are little-endian and the body is GBK text.
 */
public class SocketPoster {

	private static final int REQUEST_HEAD_LENGTH = 53;
	private static final int RESPONSE_HEAD_LENGTH = 45;
	private static final String SOH = "\u0001";
	private static final String STX = "\u0002";

	private volatile Socket socket = null;

	/**
	 * The poster holds one shared connection: a new socket replaces the old one, which is closed
	 * so that a reader blocked on it moves on to the new one.
	 */
	public void setSocket(Socket socket) {
		Socket old = this.socket;
		this.socket = socket;
		if (old != null && old != socket) {
			try {
				old.close();
			} catch (IOException e) {
			}
		}
	}

	public void closeSocket() throws IOException {
		if (socket != null) {
			socket.close();
		}
	}

	public void sendHeartBeat(ASClientRequest request) throws Exception {
		write(request, socket);
	}

	public void sendHeartBeat(ASClientRequest request, Socket socket) throws Exception {
		write(request, socket);
	}

	public void sendOnly(ASClientRequest request) throws Exception {
		write(request, socket);
	}

	public void sendOnly(ASClientRequest request, Socket socket) throws Exception {
		write(request, socket);
	}

	public ASClientResponse getResponse() throws Exception {
		return getResponse(socket);
	}

	/**
	 * Blocks until one whole frame is read, or the socket's timeout passes. At the end of the
	 * stream the socket is closed, so the next send fails and the callers reconnect.
	 */
	public ASClientResponse getResponse(Socket socket) throws Exception {
		if (socket == null || socket.isClosed()) {
			throw new IOException("socket is not connected");
		}
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] head = new byte[RESPONSE_HEAD_LENGTH];
		try {
			in.readFully(head);
		} catch (EOFException e) {
			socket.close();
			throw e;
		}
		ByteBuffer buffer = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
		ASClientResponse response = new ASClientResponse();
		response.setpacketType(buffer.get(12));
		int length = buffer.getInt(13);
		response.setSequenceId(buffer.getInt(17));
		response.setFuncNo(buffer.getInt(21));
		byte[] body = new byte[length];
		in.readFully(body);
		parse(response, new String(body, "GBK"));
		return response;
	}

	/**
	 * The body is "errorNo SOH errorMsg", then STX, the field names, STX, and one STX-ended row of
	 * values per record.
	 */
	private void parse(ASClientResponse response, String data) {
		response.setStrAnsData(data);
		String[] rowArray = data.split(STX);
		String[] colArray = rowArray[0].split(SOH);
		if (colArray.length == 2) {
			response.setErrorNo(Integer.parseInt(colArray[0]));
			response.setErrorMsg(colArray[1]);
		}
		if (rowArray.length >= 3) {
			String[] fieldArray = rowArray[1].split(SOH);
			List<String> fieldList = response.getFieldList();
			for (int i = 0; i < fieldArray.length; i++) {
				fieldList.add(fieldArray[i]);
			}
			for (int i = 2; i < rowArray.length; i++) {
				Map<String, String> valueMap = new HashMap<String, String>();
				String[] valueArray = rowArray[i].split(SOH);
				for (int n = 0; n < valueArray.length; n++) {
					valueMap.put(fieldArray[n], valueArray[n]);
				}
				response.getValueList().add(valueMap);
			}
		}
	}

	private void write(ASClientRequest request, Socket socket) throws Exception {
		if (socket == null || socket.isClosed()) {
			throw new IOException("socket is not connected");
		}
		StringBuilder builder = new StringBuilder();
		if (request.getRange() > 0) {
			for (Object field : request.getReqFieldList()) {
				builder.append(field).append(SOH);
			}
			builder.append(STX);
			for (Object value : request.getReqValueList()) {
				builder.append(value).append(SOH);
			}
			builder.append(STX);
		}
		byte[] data = builder.toString().getBytes("GBK");

		ByteBuffer buffer = ByteBuffer.allocate(REQUEST_HEAD_LENGTH + data.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte) 'C').put((byte) 'J');
		buffer.putInt(0); // version
		buffer.putInt(0);
		buffer.put((byte) 0); // encrypt
		buffer.put((byte) 0); // deflate
		buffer.put((byte) request.getpacketType());
		buffer.putInt(request.getFuncNo());
		buffer.putInt(request.getBranch());
		buffer.putInt(data.length);
		buffer.putInt(request.getSequenceId());
		buffer.putInt(request.getClientId());
		buffer.putInt(request.getLoginStatus());
		buffer.putInt(0); // plain length, used only when encrypted
		buffer.putInt(request.getApptype());
		buffer.putInt(123);
		buffer.putInt(123);
		buffer.put(data);

		OutputStream out = socket.getOutputStream();
		out.write(buffer.array());
		out.flush();
	}
}
