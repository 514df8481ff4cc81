// Stand-in for the host server's callback of an asynchronous operation.
package jeus.util.handler;

public interface CompletionHandler<V> {
	void completed(V result);

	void failed(Throwable reason);
}
