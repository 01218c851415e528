/*
 * Sends an ARRequest through a pooled ASClient2 and turns the reply into an ARResponse. post
 * borrows a client from ASClientFactory2, writes the header, the field names and then the values,
 * and calls sendReceive. It then copies the field names and every returned record into lists. The
 * finally block frees the client's pack and hands the client back to the factory whether the call
 * succeeded or threw. A rejected request, a missing client or an exception yields a fresh
 * ARResponse that keeps its default error state.
 */
package fenlerex.bean;

import fenlerex.ASClient2;
import fenlerex.ASClientFactory2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * 响应业务请求
 */
public class ARCorrespond {
	/**
	 * On success the result holds the client's error number and message, the list of field names,
	 * and one list of string values per record, in field order.
	 */
	public static ARResponse post(ARRequest request) {
		ARResponse response = new ARResponse();
		ASClient2 client = null;
		// A null request, or a function number of zero or less, never reaches a client.
		if (inValid(request)) {
			return response;
		}

		try {
			client = ASClientFactory2.getASClient();
			if (client == null) {
				return response;
			}
			client.setHead(request.getBranchNo(), request.getFunctionNo());
			client.setRange(request.getParam().size());
			// Keys and values go out in two separate passes. They still pair up by position
			// because both views come from the same unmodified HashMap, which iterates them in the
			// same order.
			Set keySet = request.getParam().keySet();
			Collection valueSet = request.getParam().values();
			Iterator keyIt = keySet.iterator();
			while (keyIt.hasNext()) {
				client.setField((String) keyIt.next());
			}
			Iterator valueIt = valueSet.iterator();
			while (valueIt.hasNext()) {
				client.setValue((String) valueIt.next());
			}
			client.sendReceive();
			ArrayList fieldObj = new ArrayList();
			for (short i = 0; i < client.getFieldNum(); i++) {
				fieldObj.add(i, client.getFieldName(i));
			}
			ArrayList valueObj = new ArrayList();
			int j = 0;
			// Each true next() moves the client to another record, and j counts records, so record
			// j is stored at index j.
			for (; client.next(); j++) {
				ArrayList recordObj = new ArrayList();
				for (short i = 0; i < client.getFieldNum(); i++) {
					String fieldValue = client.fieldByName(client.getFieldName(i));
					recordObj.add(i, fieldValue);
				}
				valueObj.add(j, recordObj);
			}
			response.setResponse(client.getErrorNo(), client.getErrorMsg(), fieldObj, valueObj);
			return response;
		} catch (Exception e) {
			// The exception is only printed, so the caller gets the default response and no sign
			// of the cause.
			e.printStackTrace();
			return response;
		} finally {
			// client stays null if the factory call threw, and in that case nothing is released.
			if (client != null) {
				client.freePack();
				ASClientFactory2.freeASClient(client);
			}
		}
	}

	private static boolean inValid(ARRequest request) {
		if ((request == null) || (request.getFunctionNo() <= 0))
			return true;
		return false;
	}

	/**
	 * Debug dump of the request to standard output; post does not call it.
	 */
	private static void printRequest(ARRequest request) {
		System.out.println("\n\n===============================================================");
		System.out.println("\tfunctionNo=" + request.getFunctionNo() + " branchN=" + request.getBranchNo());
		Set<String> keySet = request.getParam().keySet();
		for (String key : keySet) {
			System.out.println("\t" + key + "\t:" + request.getParam().get(key));
		}
		System.out.println("===============================================================");
	}

}
