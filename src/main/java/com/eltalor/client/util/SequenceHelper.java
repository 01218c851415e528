package com.eltalor.client.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out the sequence ids that match replies to requests: increasing, positive and safe to call
 * from any thread. After Integer.MAX_VALUE the ids start again at 1.
 */
public class SequenceHelper {

	private static final AtomicInteger sequence = new AtomicInteger(0);

	public static int nextval() {
		int current;
		int next;
		do {
			current = sequence.get();
			next = current == Integer.MAX_VALUE ? 1 : current + 1;
		} while (!sequence.compareAndSet(current, next));
		return next;
	}
}
