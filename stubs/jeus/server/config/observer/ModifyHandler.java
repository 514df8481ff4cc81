// Stand-in for the host's handler of changed fields of one configuration element (made an Observer by ObserverFactory).
package jeus.server.config.observer;

import java.util.Map;

import jeus.server.config.Observable;

public interface ModifyHandler {
	/** Path of the element from the configuration root. */
	String getQuery();

	/** Fields of the element that are compared. */
	String[] getQueries();

	/** Called with the compared fields that changed, by field name. */
	void applyChanges(Observable observable, Map<String, Modify> changes);
}
