// Stand-in for the host server's work queue of auto-tuned pools: a java.util.concurrent.LinkedBlockingQueue.
package jeus.util.pool.auto;

public class LinkedBlockingQueue<E> extends java.util.concurrent.LinkedBlockingQueue<E> {
	private static final long serialVersionUID = 1L;

	public LinkedBlockingQueue() {
	}

	public LinkedBlockingQueue(int capacity) {
		super(capacity);
	}
}
