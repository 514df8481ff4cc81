// Stand-in for the host's handler of entries added to or removed from a configuration list (made an Observer by ObserverFactory).
package jeus.server.config.observer;

import jeus.server.config.Observable;

public interface ListHandler<T> {
	/** Path of the list from the configuration root; null for the web connections lists. */
	String getQuery();

	/** Field that tells the entries apart. */
	String getId();

	void add(Observable observable, String id, T target);

	void remove(Observable observable, String id, T target);
}
